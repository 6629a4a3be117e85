/*
 * Maps named input fields onto a PutPublicAccessBlockRequest builder. The bucket name and content
 * MD5 are cast to strings, checked for non-blank content and set. The public access block settings
 * come as a nested map, which is filled into a PublicAccessBlockConfiguration builder and built
 * before being attached. Unlike its sibling consumers it has a public constructor, so each new
 * instance registers its own entries.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;
import software.amazon.awssdk.services.s3.model.PutPublicAccessBlockRequest;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class PutPublicAccessBlockRequestConsumer extends ConsumerMap<PutPublicAccessBlockRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public PutPublicAccessBlockRequestConsumer() {
        put(BUCKET, new ConsumerValidator<>(
                (builder, value) -> {
                    // Trimmed before the check, so a name of only spaces is rejected and padding
                    // never reaches the request.
                    String input = cast.getStringProperty(value).trim();
                    ValidationUtil.validNonBlankString(input, BUCKET);
                    builder.bucket(input);
                },
                Collections.EMPTY_LIST
        ));

        put(CONTENT_MD5, new ConsumerValidator<>(
                (builder, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, CONTENT_MD5);
                    builder.contentMD5(input);
                },
                Collections.EMPTY_LIST
        ));

        // Only this entry carries NotNullValidator; the bucket and MD5 entries have empty
        // validator lists.
        put(PUBLIC_ACCESS_BLOCK, new ConsumerValidator<>(
                (builder, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);

                    PublicAccessBlockConfiguration.Builder publicAccessBuilder = PublicAccessBlockConfiguration.builder();
                    // A fresh PublicAccessBlockConfigurationConsumer is created on every call
                    // instead of a shared instance.
                    ValidatorFiller.INSTANCE.fillObject(publicAccessBuilder, map, new PublicAccessBlockConfigurationConsumer());
                    builder.publicAccessBlockConfiguration(publicAccessBuilder.build());
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));
    }
}
