/*
 * Fills an Owner.Builder from a struct, with one handler each for id and displayName. Each handler
 * casts the value to a string, rejects blank input and sets the field. Unlike most consumers here,
 * a new instance is made on every constructor call.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.Owner;

public class OwnerConsumer extends ConsumerMap<Owner.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public OwnerConsumer() {
        super();
        // Neither key has an entry in its validator list, so the blank check inside the handler is
        // the only check applied.
        put("id", new ConsumerValidator<>((
                (builder, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "id");
                    builder.id(input);
                }), Collections.emptyList()));
        put("displayName", new ConsumerValidator<>((
                (builder, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "displayName");
                    builder.displayName(input);
                }), Collections.emptyList()));
    }

}
