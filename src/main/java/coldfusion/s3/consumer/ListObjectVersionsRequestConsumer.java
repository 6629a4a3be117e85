/*
 * Maps struct keys onto a ListObjectVersionsRequest builder for listing object versions. The class
 * has a public constructor and no shared instance, unlike the lifecycle consumers; each key gets
 * one setter and an empty validator list, so every key is optional.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.EncodingType;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;

public class ListObjectVersionsRequestConsumer extends ConsumerMap<ListObjectVersionsRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public ListObjectVersionsRequestConsumer() {
        put("delimiter", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"delimiter");
            builder.delimiter(input);
        }, Collections.emptyList()));

        put("encodingType",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"encodingType");
            // The string is checked for blank first, then converted with EncodingType.valueOf,
            // which needs the exact constant name and throws IllegalArgumentException otherwise.
            builder.encodingType(EncodingType.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));

        // "marker" is applied as the version id marker
        put("marker",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"marker");
            builder.versionIdMarker(input);
        }, Collections.emptyList()));

        put("maxKeys",  new ConsumerValidator<>((builder, value) -> {
            // maxKeys is taken as an integer through FieldTypecastUtil, with no range check in
            // this class.
            builder.maxKeys(cast.getIntegerProperty(value));
        }, Collections.emptyList()));

        put("prefix",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            // prefix is set without the non-blank check the other string keys get.
            builder.prefix(input);
        }, Collections.emptyList()));

        put("keyMarker",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"keyMarker");
            // keyMarker sets the key to start listing after, apart from the version id marker
            // taken from marker.
            builder.keyMarker(input);
        }, Collections.emptyList()));
    }
}
