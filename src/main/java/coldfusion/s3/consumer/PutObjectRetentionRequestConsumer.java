/*
 * Maps named input fields onto an AWS SDK PutObjectRetentionRequest builder, one entry per field,
 * each pairing a setter lambda with the validators listed for that value. String fields are cast,
 * checked for non-blank content and then set. The retention field is a nested map that is filled
 * into its own ObjectLockRetention builder through the ObjectLockRetentionConsumer singleton, then
 * built and attached. One shared instance is created lazily and reused.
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

import software.amazon.awssdk.services.s3.model.ObjectLockRetention;
import software.amazon.awssdk.services.s3.model.PutObjectRetentionRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class PutObjectRetentionRequestConsumer extends ConsumerMap<PutObjectRetentionRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * volatile so that a thread reading a non-null reference outside the lock sees a fully
     * constructed instance.
     */
    private static volatile PutObjectRetentionRequestConsumer instance;

    public static PutObjectRetentionRequestConsumer getInstance() {

        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops a second construction when two threads pass the outer test together.
        if(instance == null) {
            synchronized (PutObjectRetentionRequestConsumer.class) {
                if (instance == null) {
                    instance = new PutObjectRetentionRequestConsumer();
                }
            }
        }

        return instance;
    }

    /**
     * Private so every caller goes through getInstance; all entries are registered here, once per
     * instance.
     */
    private PutObjectRetentionRequestConsumer() {

        put(KEY, new ConsumerValidator<>(
                (builder, value) -> {
                    // The key is trimmed before the blank check, so "  photo.jpg " is stored as
                    // "photo.jpg" and a key of only spaces fails validation.
                    String input = cast.getStringProperty(value).trim();
                    ValidationUtil.validNonBlankString(input, KEY);
                    builder.key(input);
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));

        put(VERSION_ID, new ConsumerValidator<>(
                (builder, value) -> {
                    String input = cast.getStringProperty(value).trim();
                    ValidationUtil.validNonBlankString(input, VERSION_ID);
                    builder.versionId(input);
                },
                Collections.EMPTY_LIST
        ));

        put(RETENTION, new ConsumerValidator<>(
                (builder, value) -> {
                    // The nested retention settings arrive as a map whose own fields are handled
                    // by ObjectLockRetentionConsumer.
                    Map<String, Object> map = cast.getMapProperty(value);

                    ObjectLockRetention.Builder retentionBuilder = ObjectLockRetention.builder();
                    ValidatorFiller.INSTANCE.fillObject(retentionBuilder, map, ObjectLockRetentionConsumer.getInstance());
                    builder.retention(retentionBuilder.build());
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));

        // Enum valueOf needs the exact constant name, case included, and throws
        // IllegalArgumentException for anything else; the text is not trimmed first.
        put(REQUEST_PAYER, new ConsumerValidator<>(
                (builder, value) -> builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))),
                Collections.EMPTY_LIST
        ));

        put(BYPASS_GOVERNANCE_RETENTION, new ConsumerValidator<>(
                (builder, value) -> builder.bypassGovernanceRetention(cast.getBooleanProperty(value)),
                Collections.EMPTY_LIST
        ));

        put(CONTENT_MD5, new ConsumerValidator<>(
                (builder, value) -> {
                    // Unlike the key and version id, the MD5 text is not trimmed, so surrounding
                    // spaces pass the blank check and reach the request.
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, CONTENT_MD5);
                    builder.contentMD5(input);
                },
                Collections.EMPTY_LIST
        ));
    }
}
