/*
 * Fills an ObjectLockRetention.Builder from a struct with two keys, mode and retainUntilDate,
 * through a lazily created singleton. Each handler casts and validates its value before setting
 * the builder field, so rejected input leaves that field untouched.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.BucketReference;
import coldfusion.util.RB;

import java.time.Instant;
import java.util.Collections;
import java.util.Objects;

import software.amazon.awssdk.services.s3.model.ObjectLockRetention;
import software.amazon.awssdk.services.s3.model.ObjectLockRetentionMode;

public class ObjectLockRetentionConsumer extends ConsumerMap<ObjectLockRetention.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile ObjectLockRetentionConsumer instance;
    public static ObjectLockRetentionConsumer getInstance() {
        if (instance == null) {
            synchronized (ObjectLockRetentionConsumer.class) {
                if (instance == null) {
                    instance = new ObjectLockRetentionConsumer();
                }
            }
        }
        return instance;
    }
    private ObjectLockRetentionConsumer() {
        super();
        put("mode", new ConsumerValidator<>(
                (builder, value)-> {
                    // The value is trimmed before both the blank check and the lookup, so "
                    // GOVERNANCE " resolves to GOVERNANCE, though matching stays case-sensitive.
                    String input = cast.getStringProperty(value).trim();
                    ValidationUtil.validNonBlankString(input, "mode");
                    builder.mode(ObjectLockRetentionMode.valueOf(input));
                }, Collections.singletonList(NotNullValidator.INSTANCE)));

        put("retainUntilDate", new ConsumerValidator<>(
                (builder, value) -> {
                    final Instant instant = cast.getInstantProperty(value);
                    // Rejects a missing date and any instant not strictly after the current time:
                    // a value equal to now gives compareTo 0 and fails just as a past date does.
                    if( Objects.isNull(instant) || instant.compareTo(Instant.now()) <= 0 ) {
                        // The message text comes from the BucketReference resource bundle under
                        // futureDateFor, with retainUntilDate as its argument.
                        throw new ValidationException(RB.getString(BucketReference.class, "futureDateFor","retainUntilDate"));
                    }
                    builder.retainUntilDate(cast.getInstantProperty(value));
                }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
