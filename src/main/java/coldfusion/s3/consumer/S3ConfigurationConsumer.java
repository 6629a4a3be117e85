/*
 * Translates a map of boolean switches into settings on an S3Configuration builder. Each entry
 * converts its value with getBooleanProperty and passes it to the matching builder method. No
 * entry has validators, so each value goes straight to the builder once converted.
 * S3ServiceConfigConsumer creates one of these for each nested S3 configuration value it handles.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.S3Configuration;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class S3ConfigurationConsumer extends ConsumerMap<S3Configuration.Builder> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public S3ConfigurationConsumer() {

        put(PATH_STYLED_ACCESS_ENABLED, new ConsumerValidator<>(
                (builder, value) -> builder.pathStyleAccessEnabled(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

        put(ACCELERATED_MODE_ENABLED, new ConsumerValidator<>(
                (builder, value) -> builder.accelerateModeEnabled(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

        put(DUAL_STACK_ENABLED, new ConsumerValidator<>(
                (builder, value) -> builder.dualstackEnabled(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

        put(CHECKSUM_VALIDATION_ENABLED, new ConsumerValidator<>(
                (builder, value) -> builder.checksumValidationEnabled(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

        put(CHUNKED_ENCODING_ENABLED, new ConsumerValidator<>(
                (builder, value) -> builder.chunkedEncodingEnabled(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

    }
}
