/*
 * Converts between S3 Tag objects and key/value maps. The registered entries fill a Tag builder
 * from a map with "key" and "value" fields, each cast to a string and checked for non-blank
 * content. getStruct and getStructList turn built tags back into Struct objects with the same two
 * field names. The class is package-private and used through one lazily created shared instance,
 * which TaggingConsumer uses for each element of a tag list.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.Tag;

class TagConsumer extends ConsumerMap<Tag.Builder> {

    private static volatile TagConsumer instance;

    public static TagConsumer getInstance() {

        if (instance == null) {
            synchronized (TagConsumer.class) {
                if (instance == null) {
                    instance = new TagConsumer();
                }
            }
        }

        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private TagConsumer() {

        put("key", new ConsumerValidator<>(
                (tag, value) -> {
                    // Neither key nor value is trimmed, so "  " fails the blank check but " env"
                    // is kept with its leading space.
                    String input = FieldTypecastUtil.INSTANCE.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "key");
                    tag.key(input);
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));

        put("value", new ConsumerValidator<>(
                (tag, value) -> {
                    String input = FieldTypecastUtil.INSTANCE.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "value");
                    tag.value(input);
                },
                Collections.singletonList(NotNullValidator.INSTANCE)
        ));
    }

    /**
     * Copies both fields as they are, so a tag built from {key: "env", value: "prod"} becomes a
     * struct with key "env" and value "prod".
     */
    Struct getStruct(Tag tag) {
        Struct struct = new Struct();
        struct.put("key", tag.key());
        struct.put("value", tag.value());
        return struct;
    }

    /**
     * The input order is kept; an empty list yields an empty list, and a null list throws
     * NullPointerException at stream().
     */
    public List<Struct> getStructList(List<Tag> tags) {
        return tags.stream().map(this::getStruct).collect(Collectors.toList());
    }

}
