/*
 * Fills a Grantee builder from a struct of string fields, and is used by GrantConsumer for each
 * grant's grantee. Every key follows one path: the value is cast to a string, passed to
 * ValidationUtil.validNonBlankString with the key's own name, then set on the builder. No key
 * carries a validator in its list, so any of them may be left out.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.Grantee;

public class GranteeConsumer extends ConsumerMap<Grantee.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public GranteeConsumer() {
        put("displayName", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"displayName");
            builder.displayName(input);
        }, Collections.emptyList()));
        put("emailAddress", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"emailAddress");
            builder.emailAddress(input);
        }, Collections.emptyList()));
        put("id", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"id");
            builder.id(input);
        }, Collections.emptyList()));
        put("type", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"type");
            // type is handed to the builder as a plain string, not converted through an enum's
            // valueOf the way GrantConsumer converts permission.
            builder.type(input);
        }, Collections.emptyList()));
        put("uri", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"uri");
            builder.uri(input);
        }, Collections.emptyList()));
    }
}
