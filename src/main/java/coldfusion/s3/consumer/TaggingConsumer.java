/*
 * Fills an ObjectTagging object from named input fields. Key, version id and content MD5 are cast
 * to strings and stored through plain setters. The tags field is converted from a list of maps
 * into S3 Tag objects. Each tag map goes through TagConsumer's shared instance, so the non-blank
 * rules for tag keys and values live there. A single instance is created lazily and shared by all
 * callers.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Cast;
import coldfusion.s3.request.ObjectTagging;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.Tag;

import static coldfusion.s3.consumer.S3FieldNames.*;

public class TaggingConsumer extends ConsumerMap<ObjectTagging> {

    private static volatile TaggingConsumer instance;

    public static TaggingConsumer getInstance() {

        if(instance == null) {
            synchronized (TaggingConsumer.class) {
                if (instance == null) {
                    instance = new TaggingConsumer();
                }
            }
        }

        return instance;
    }

    private TaggingConsumer() {

        // Unlike the request consumers, these string fields are neither trimmed nor checked for
        // blank content.
        put(KEY, new ConsumerValidator<>(
                (objectTagging, value) -> objectTagging.setKey(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                Collections.emptyList()
        ));

        put(VERSION_ID, new ConsumerValidator<>(
                (objectTagging, value) -> objectTagging.setVersionId(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                Collections.emptyList()
        ));

        put(CONTENT_MD5, new ConsumerValidator<>(
                (objectTagging, value) -> objectTagging.setContentMD5(FieldTypecastUtil.INSTANCE.getStringProperty(value)),
                Collections.emptyList()
        ));

        put(TAGS, new ConsumerValidator<>(
                (objectTagging, value) -> objectTagging.setTags(getTagsList(value)),
                Collections.emptyList()
        ));

    }

    /**
     * Each list element must be castable to a map, and elements are processed in order, so [{key:
     * "env", value: "prod"}, {key: "team", value: "ops"}] gives two tags in that same order. An
     * empty list gives an empty tag list.
     */
    List<Tag> getTagsList(Object value) {
        List list = Cast._List(value);
        List<Tag> tags = new LinkedList<>();
        list.forEach(o -> {
            Map map = Cast._Map(o);
            Tag.Builder tagBuilder = Tag.builder();
            // Each element gets its own fresh Tag builder, so values from one tag never carry into
            // the next.
            ValidatorFiller.INSTANCE.fillObject(tagBuilder, map, TagConsumer.getInstance());
            tags.add(tagBuilder.build());
        });
        return tags;
    }
}
