/*
 * Registers a single handler that turns a struct's status value into an ObjectLockLegalHoldStatus
 * on an ObjectLockLegalHold.Builder, shared through a lazily created singleton.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.ObjectLockLegalHold;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;

public class ObjectLockLegalHoldConsumer extends ConsumerMap<ObjectLockLegalHold.Builder> {
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Double-checked lazy singleton; volatile makes the constructed instance visible to other
     * threads.
     */
    private static volatile ObjectLockLegalHoldConsumer instance;

    public static ObjectLockLegalHoldConsumer getInstance() {
        if (instance == null) {
            synchronized (ObjectLockLegalHoldConsumer.class) {
                if (instance == null) {
                    instance = new ObjectLockLegalHoldConsumer();
                }
            }
        }
        return instance;
    }

    private ObjectLockLegalHoldConsumer() {
        super();

        put("status", new ConsumerValidator<>(
                ((builder, value) -> {
                    // Enum.valueOf needs the exact constant name, for example ON or OFF; lowercase
                    // or unknown text throws IllegalArgumentException and nothing is set.
                    builder.status(ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));
    }
}
