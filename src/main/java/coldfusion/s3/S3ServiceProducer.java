/*
 * Supplies S3 services for an AWS credential and config pair. It builds one S3Client per distinct
 * pair and caches the resulting S3ServiceImpl in a static map keyed by a combined hash.
 * getServiceHandle validates the region and returns the cached entry when present. Otherwise
 * getS3ServiceHandle configures the SDK builder from the credential and the config, builds the
 * service, and stores it under that key for later calls.
 */
package coldfusion.s3;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.util.RB;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.utils.StringUtils;

public enum S3ServiceProducer implements CloudServiceProducer<AWSCredential, S3ServiceConfig> {
	INSTANCE;

	private static Map<Integer, CloudService> cloudServiceMap;

	static {
		cloudServiceMap = new HashMap<>();
	}

	@Override
	public synchronized CloudService getServiceHandle(AWSCredential vendorCredential, S3ServiceConfig serviceConfig) {
		// A blank or missing region is rejected with a localized validation message before any
		// client is built.
		if (StringUtils.isBlank(vendorCredential.getRegion())) {
			throw new ValidationException(RB.getString(VendorCredentialService.class, "AWSRegionNotFound"));
		}

		// Combines both hash codes, so a service is reused only when the credential and config
		// hashes both match an earlier call.
		int hashCode = Objects.hash(vendorCredential.hashCode(), serviceConfig.hashCode());
		// Build a new client only when none is cached for this credential/config pair
		CloudService cloudService = cloudServiceMap.get(hashCode);
		if (cloudService == null) {
			cloudService = getS3ServiceHandle(hashCode, vendorCredential, serviceConfig);
		}
		return cloudService;
	}

	private CloudService getS3ServiceHandle(int hashCode, AWSCredential vendorCredential, S3ServiceConfig serviceConfig) {

		S3ClientBuilder s3ClientBuilder = S3Client.builder().region(Region.of(vendorCredential.getRegion()));

		// With no caller-supplied builder, a pooled Apache client is used that keeps at most 50
		// connections and drops connections idle for 60 seconds.
		if (serviceConfig.httpClientBuilder == null) s3ClientBuilder
				.httpClient(ApacheHttpClient.builder()
						.connectionMaxIdleTime(Duration.ofSeconds(60))
						.maxConnections(50)
						.build());

		// Without an access key ID, no provider is set and the SDK falls back to its default
		// credential chain.
		if (StringUtils.isNotBlank(vendorCredential.getAccessKeyId())) {
			s3ClientBuilder.credentialsProvider(S3Utils.getAWSCredential(vendorCredential));
		}
		// A supplied builder replaces any explicit client, which is cleared so the SDK builds the
		// client from the builder.
		Optional.ofNullable(serviceConfig.httpClientBuilder).ifPresent(httpClientBuilder -> {
			s3ClientBuilder.httpClientBuilder(httpClientBuilder);
			s3ClientBuilder.httpClient(null);
		});
		Optional.ofNullable(serviceConfig.clientOverrideConfiguration).ifPresent(s3ClientBuilder::overrideConfiguration);
		Optional.ofNullable(serviceConfig.getS3Configuration()).ifPresent(s3ClientBuilder::serviceConfiguration);
		S3Client s3Client = s3ClientBuilder.build();
		S3Service s3Service = new S3ServiceImpl(s3Client, vendorCredential);

		cloudServiceMap.put(hashCode, s3Service);

		return s3Service;
	}
}
