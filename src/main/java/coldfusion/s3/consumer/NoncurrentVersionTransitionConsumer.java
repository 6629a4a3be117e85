/*
 * Translates between script-side structs and the AWS SDK NoncurrentVersionTransition model in both
 * directions. Inbound, the singleton registers one handler per struct key, and each handler casts
 * the raw value through FieldTypecastUtil and sets the matching field on a
 * NoncurrentVersionTransition.Builder supplied by the caller. Outbound, the getStruct overloads
 * read built transitions back into Struct objects under the same key names.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.NoncurrentVersionTransition;
import software.amazon.awssdk.services.s3.model.TransitionStorageClass;

public class NoncurrentVersionTransitionConsumer extends ConsumerMap<NoncurrentVersionTransition.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Volatile so that a thread seeing a non-null reference also sees the fully built handler map;
     * getInstance checks it once without the lock and again inside it, so at most one instance is
     * constructed.
     */
    private static volatile NoncurrentVersionTransitionConsumer instance;

    public static NoncurrentVersionTransitionConsumer getInstance() {
        if (instance == null) {
            synchronized (NoncurrentVersionTransitionConsumer.class) {
                if (instance == null) {
                    instance = new NoncurrentVersionTransitionConsumer();
                }
            }
        }
        return instance;
    }

    private NoncurrentVersionTransitionConsumer() {
        super();
        put("days", new ConsumerValidator<>(
                ((builder, value) -> {
                    builder.noncurrentDays(cast.getIntegerProperty(value));
                }), Collections.emptyList()));
        put("storageClass", new ConsumerValidator<>(
                ((builder, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "storageClass");
                    // Enum.valueOf matches the constant name exactly and case-sensitively, so
                    // GLACIER resolves while glacier throws IllegalArgumentException.
                    builder.storageClass(TransitionStorageClass.valueOf(input));

                }), Collections.singletonList(NotNullValidator.INSTANCE)));
    }

    public List<Struct> getStruct(final List<NoncurrentVersionTransition> noncurrentVersionTransitions) {
        // A null list is treated as empty and yields an empty result. storageClass is written only
        // when present, so for a transition without one the key is absent rather than null.
        return Optional.ofNullable(noncurrentVersionTransitions).orElse(new LinkedList<>()).stream().map(
                (noncurrentVersionTransition) -> {
                    Struct struct = new Struct();
                    struct.put("days", noncurrentVersionTransition.noncurrentDays());
                    if(Objects.nonNull(noncurrentVersionTransition.storageClass())) {
                        struct.put("storageClass", noncurrentVersionTransition.storageClass().name());
                    }
                    return struct;
                }).collect(Collectors.toList());
    }

    /**
     * Always writes both keys and calls name() directly, so the argument and its storageClass()
     * must be non-null.
     */
    public Struct getStruct(final NoncurrentVersionTransition noncurrentVersionTransition) {
        Struct struct = new Struct();
        struct.put("days", noncurrentVersionTransition.noncurrentDays());
        struct.put("storageClass", noncurrentVersionTransition.storageClass().name());
        return struct;
    }

}
