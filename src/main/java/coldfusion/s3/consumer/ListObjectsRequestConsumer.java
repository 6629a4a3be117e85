/*
 * Maps struct keys onto a ListObjectsRequest builder, following the same per-key pattern as
 * ListObjectVersionsRequestConsumer, except that marker sets the request's own marker and
 * requestPayer takes the place of keyMarker. Every key has an empty validator list, so each is
 * optional.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.EncodingType;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class ListObjectsRequestConsumer extends ConsumerMap<ListObjectsRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public ListObjectsRequestConsumer() {
        put("delimiter", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"delimiter");
            builder.delimiter(input);
        }, Collections.emptyList()));

        put("encodingType",  new ConsumerValidator<>((builder, value) -> {
            // Converted straight through EncodingType.valueOf with no blank check, so a value that
            // is not an exact constant name throws IllegalArgumentException.
            builder.encodingType(EncodingType.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));

        put("marker",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"marker");
            builder.marker(input);
        }, Collections.emptyList()));

        put("maxKeys",  new ConsumerValidator<>((builder, value) -> {
            builder.maxKeys(cast.getIntegerProperty(value));
        }, Collections.emptyList()));

        put("prefix",  new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            // As in the versions listing, prefix is set without the non-blank check.
            builder.prefix(input);
        }, Collections.emptyList()));

        put("requestPayer",  new ConsumerValidator<>((builder, value) -> {
            // RequestPayer.valueOf likewise takes only an exact constant name; REQUESTER is
            // accepted, any other spelling throws.
            builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
    }
}
