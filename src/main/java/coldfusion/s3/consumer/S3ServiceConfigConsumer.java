/*
 * Extends the shared AWS service-config consumer with three S3-specific fields, each taking a
 * nested map and turning it into an SDK object on an S3ServiceConfig. The S3 configuration and
 * client override entries fill a fresh builder from the map and store the built result. The HTTP
 * client entry stores the Apache client builder itself, unbuilt. The nested maps are handled by
 * S3ConfigurationConsumer and by consumer maps taken from the metadata singletons.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.consumer.AbstractAwsServiceConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.s3.S3ServiceConfig;
import coldfusion.s3.consumer.metadata.AWSApacheHttpClientConfigMetadata;
import coldfusion.s3.consumer.metadata.AWSClientOverrideConfigMetadata;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.services.s3.S3Configuration;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class S3ServiceConfigConsumer extends AbstractAwsServiceConfigConsumer<S3ServiceConfig> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final ValidatorFiller filler = ValidatorFiller.INSTANCE;

    public S3ServiceConfigConsumer() {
        // The base constructor runs first, so the entries put below are added after whatever it
        // registers.
        super();

        put(S3_CONFIGURATION, new ConsumerValidator<>(
                (s3ServiceConfig, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);
                    S3Configuration.Builder builder = S3Configuration.builder();
                    // A new S3ConfigurationConsumer is created for each value handled.
                    filler.fillObject(builder, map, new S3ConfigurationConsumer());
                    s3ServiceConfig.setS3Configuration(builder.build());
                },
                Collections.emptyList()
        ));

        put("clientOverrideConfig", new ConsumerValidator<>(
                (awsServiceConfig, val) -> {
                    ClientOverrideConfiguration.Builder clientConfigurationBuilder = ClientOverrideConfiguration.builder();
                    // Here fillObject receives the consumer map held by
                    // AWSClientOverrideConfigMetadata rather than a ConsumerMap subclass from this
                    // package.
                    filler.fillObject(
                            clientConfigurationBuilder,
                            FieldTypecastUtil.INSTANCE.getMapProperty(val),
                            AWSClientOverrideConfigMetadata.getInstance().getConsumerMap()
                    );
                    awsServiceConfig.setClientOverrideConfiguration(clientConfigurationBuilder.build());
                },
                null
        ));

        put("httpClientConfig", new ConsumerValidator<>(
                (awsServiceConfig, val) -> {
                    ApacheHttpClient.Builder apacheClientBuilder = ApacheHttpClient.builder();
                    ValidatorFiller.INSTANCE.fillObject(
                            apacheClientBuilder,
                            FieldTypecastUtil.INSTANCE.getMapProperty(val),
                            AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap()
                    );
                    // The builder is kept rather than built, so the HTTP client is built later
                    // from it.
                    awsServiceConfig.setHttpClientBuilder(apacheClientBuilder);
                },
                null
        ));

    }
}
