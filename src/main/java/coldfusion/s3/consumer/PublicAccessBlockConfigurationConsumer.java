/*
 * Fills a PublicAccessBlockConfiguration.Builder from a struct with four boolean keys, one per
 * public-access setting. Each value is cast with getBooleanProperty and set directly, with no
 * validators. A public constructor gives every instance its own handler table.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;

public class PublicAccessBlockConfigurationConsumer extends ConsumerMap<PublicAccessBlockConfiguration.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public PublicAccessBlockConfigurationConsumer() {
        super();
        // Each key drives exactly one builder flag, so a struct may set any subset of the four,
        // and the remaining flags keep whatever the builder already held.
        put("blockPublicAcls", new ConsumerValidator<>(
                ((builder, value) -> {
                    builder.blockPublicAcls(cast.getBooleanProperty(value));
                }), Collections.emptyList()));
        put("ignorePublicAcls", new ConsumerValidator<>(
                ((builder, value) -> {
                    builder.ignorePublicAcls(cast.getBooleanProperty(value));
                }), Collections.emptyList()));
        put("blockPublicPolicy", new ConsumerValidator<>(
                ((builder, value) -> {
                    builder.blockPublicPolicy(cast.getBooleanProperty(value));
                }), Collections.emptyList()));
        put("restrictPublicBuckets", new ConsumerValidator<>(
                ((builder, value) -> {
                    builder.restrictPublicBuckets(cast.getBooleanProperty(value));
                }), Collections.emptyList()));
    }

}
