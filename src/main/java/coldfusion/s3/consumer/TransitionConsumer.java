/*
 * Converts between S3 lifecycle Transition objects and maps in both directions. The registered
 * entries fill a Transition builder: days as an integer, date through getMidNightInstant, and
 * storage class as a non-blank string mapped to a TransitionStorageClass constant. getStruct does
 * the reverse for a whole list, writing only the fields that are set and using the same field
 * names the input accepts. One lazily created instance is shared.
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

import software.amazon.awssdk.services.s3.model.Transition;
import software.amazon.awssdk.services.s3.model.TransitionStorageClass;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class TransitionConsumer extends ConsumerMap<Transition.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private static volatile TransitionConsumer instance;

    public static TransitionConsumer getInstance() {

        if (instance == null) {
            synchronized (TransitionConsumer.class) {
                if (instance == null) {
                    instance = new TransitionConsumer();
                }
            }
        }

        return instance;
    }

    private TransitionConsumer() {

        put(DAYS, new ConsumerValidator<>(
                (builder, value) -> builder.days(cast.getIntegerProperty(value)),
                Collections.EMPTY_LIST
        ));

        // The date is converted by getMidNightInstant rather than passed through as given.
        put(DATE, new ConsumerValidator<>(
                (builder, value) -> builder.date(cast.getMidNightInstant(value)),
                Collections.EMPTY_LIST
        ));

        // Only the storage class entry carries NotNullValidator; days and date have empty
        // validator lists.
        put(STORAGE_CLASS, new ConsumerValidator<>(
                (builder, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, STORAGE_CLASS);
                    // valueOf needs the exact enum constant name, case included, and throws
                    // IllegalArgumentException otherwise; the string is not trimmed first.
                    builder.storageClass(TransitionStorageClass.valueOf(input));
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));
    }

    public List<Struct> getStruct(List<Transition> transitions) {
        // A null list is treated as empty, giving an empty result instead of an exception.
        return Optional.ofNullable(transitions).orElse(new LinkedList<>()).stream().map(transition -> {
            Struct struct = new Struct();
            // Fields absent from a transition are left out of its struct rather than written as
            // null, so a transition with only days 30 and storage class GLACIER gives a struct
            // with just those two entries.
            if(Objects.nonNull(transition.days())) {
                struct.put(DAYS, transition.days());
            }
            if(Objects.nonNull(transition.storageClass())) {
                // name() yields the constant name, the same form valueOf accepts on input.
                struct.put(STORAGE_CLASS, transition.storageClass().name());
            }
            if(Objects.nonNull(transition.date())) {
                // Instant.toString writes ISO-8601 in UTC, ending in Z.
                struct.put(DATE, transition.date().toString());
            }
            return struct;
        }).collect(Collectors.toList());
    }
}
