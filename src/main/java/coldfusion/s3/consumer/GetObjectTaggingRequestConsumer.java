/*
 * Maps the string keys of a caller's struct onto a GetObjectTaggingRequest builder, and turns the
 * matching response back into a struct holding versionId and a tags array. One shared instance is
 * built lazily by getInstance, and its constructor registers one validator-wrapped setter per
 * accepted key.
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
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;

public class GetObjectTaggingRequestConsumer extends ConsumerMap<GetObjectTaggingRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Volatile so that a thread passing the unlocked first check in getInstance also sees the
     * fully built map; the second check inside the lock stops two racing threads from each
     * building one.
     */
    private static volatile GetObjectTaggingRequestConsumer instance;

    public static GetObjectTaggingRequestConsumer getInstance() {
        if (instance == null) {
            synchronized(GetObjectTaggingRequestConsumer.class) {
                if (instance == null) {
                    instance = new GetObjectTaggingRequestConsumer();
                }
            }
        }
        return instance;
    }

    private GetObjectTaggingRequestConsumer() {
        // Only key is registered with NotNullValidator; versionId has an empty validator list and
        // may be left out.
        put("key", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"key");
            builder.key(input);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));

        put("versionId", new ConsumerValidator<>((builder, value) -> {
            String input = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(input,"versionId");
            builder.versionId(input);
        }, Collections.emptyList()));
    }

    public Struct getObjectTagging(GetObjectTaggingResponse getObjectTaggingResponse) {
        Struct struct = new Struct();
        struct.put("versionId",getObjectTaggingResponse.versionId());
        // A null tag set becomes an empty list, so tags is always present; a response with two
        // tags gives a two-element list of key/value structs, in the same order.
        struct.put("tags", Optional.ofNullable(getObjectTaggingResponse.tagSet()).orElse(new LinkedList<>()).stream().map(tag -> {
            Struct tagStruct = new Struct();
            tagStruct.put("key",tag.key());
            tagStruct.put("value",tag.value());
            return tagStruct;
        }).collect(Collectors.toList()));
        return struct;
    }
}
