/*
 * Holds the S3-specific settings that the producer applies when it builds an S3 client: an
 * optional HTTP client builder, a client override configuration and an S3 service configuration.
 * Any of them may be left null and is then skipped. Equality and hash code are based on the S3
 * configuration alone.
 */
package coldfusion.s3;

import coldfusion.cloud.aws.config.AWSServiceConfig;

import java.util.Objects;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.services.s3.S3Configuration;

public class S3ServiceConfig extends AWSServiceConfig {

	private S3Configuration s3Configuration;
	/**
	 * Package-private so the producer can read it directly; when it is null, the producer installs
	 * its own Apache HTTP client.
	 */
	ApacheHttpClient.Builder httpClientBuilder;
	ClientOverrideConfiguration clientOverrideConfiguration;

	public ApacheHttpClient.Builder getHttpClientBuilder() {
		return httpClientBuilder;
	}

	public void setHttpClientBuilder(ApacheHttpClient.Builder httpClientBuilder) {
		this.httpClientBuilder = httpClientBuilder;
	}


	public ClientOverrideConfiguration getClientOverrideConfiguration() {
		return clientOverrideConfiguration;
	}

	public void setClientOverrideConfiguration(ClientOverrideConfiguration clientOverrideConfiguration) {
		this.clientOverrideConfiguration = clientOverrideConfiguration;
	}


	public S3Configuration getS3Configuration() {
		return s3Configuration;
	}

	public void setS3Configuration(S3Configuration s3Configuration) {
		this.s3Configuration = s3Configuration;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		S3ServiceConfig that = (S3ServiceConfig) o;
		// Only s3Configuration is compared. Because the producer's cache key includes this hash,
		// the HTTP client builder and override configuration do not change which cached client is
		// reused.
		return Objects.equals(s3Configuration, that.s3Configuration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(s3Configuration);
	}
}
