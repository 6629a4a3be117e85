/*
 * Converts between script-side structs and the SDK ObjectLockConfiguration model. Inbound, the
 * singleton's two handlers set the enabled flag and build a nested ObjectLockRule from a
 * defaultRetention sub-struct, delegating that sub-struct's fields to DefaultRetentionConsumer.
 * Outbound, getStruct reads a configuration back into a Struct and asks DefaultRetentionConsumer
 * to render the nested retention.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.services.s3.model.DefaultRetention;
import software.amazon.awssdk.services.s3.model.ObjectLockConfiguration;
import software.amazon.awssdk.services.s3.model.ObjectLockEnabled;
import software.amazon.awssdk.services.s3.model.ObjectLockRule;

public class ObjectLockConfigurationConsumer extends ConsumerMap<ObjectLockConfiguration.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Volatile, together with the double check in getInstance, ensures that one fully built
     * instance is shared across threads.
     */
    private static volatile ObjectLockConfigurationConsumer instance;

    public static ObjectLockConfigurationConsumer getInstance() {
        if (instance == null) {
            synchronized (ObjectLockConfigurationConsumer.class) {
                if (instance == null) {
                    instance = new ObjectLockConfigurationConsumer();
                }
            }
        }
        return instance;
    }

    private ObjectLockConfigurationConsumer() {
        super();

        put("objectLockEnabled", new ConsumerValidator<>(
                ((builder, value) -> {
                    // Exact constant-name lookup; the SDK constant is ENABLED, so that uppercase
                    // spelling is required.
                    builder.objectLockEnabled(ObjectLockEnabled.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));


        put("defaultRetention", new ConsumerValidator<>(
                ((builder, value) -> {
                    // The value must cast to a map. Its entries are handed to ValidatorFiller
                    // together with DefaultRetentionConsumer, which owns the per-field handling of
                    // the nested struct.
                    Map<String, Object> map = cast.getMapProperty(value);
                    DefaultRetention.Builder defaultRetentionBuilder = DefaultRetention.builder();
                    ValidatorFiller.INSTANCE.fillObject(defaultRetentionBuilder, map, DefaultRetentionConsumer.getInstance());
                    // A fresh ObjectLockRule wraps the built retention and is set through rule(),
                    // replacing any rule set earlier on this builder.
                    builder.rule(ObjectLockRule.builder().defaultRetention(defaultRetentionBuilder.build()).build());
                }), Collections.singletonList(NotNullValidator.INSTANCE)));
    }

    public Struct getStruct(final ObjectLockConfiguration objectLockConfiguration) {
        Struct struct = new Struct();
        if (Objects.isNull(objectLockConfiguration)) {
            return struct;
        }
        // The enum value itself, not its name(), is stored for objectLockEnabled.
        struct.put("objectLockEnabled", objectLockConfiguration.objectLockEnabled());
        // Pre-set to null so the defaultRetention key is always present; it is overwritten only
        // when the configuration carries a rule.
        struct.put("defaultRetention", null);
        Optional.ofNullable(objectLockConfiguration.rule()).ifPresent(objectLockRule ->
                struct.put("defaultRetention", DefaultRetentionConsumer.getInstance().getStruct(objectLockRule.defaultRetention()))
        );
        return struct;
    }

}
