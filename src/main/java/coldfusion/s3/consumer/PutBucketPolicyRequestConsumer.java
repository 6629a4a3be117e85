/*
 * Fills a PutBucketPolicyRequest builder from keyed input. contentMD5 is set as a string,
 * confirmRemoveSelfBucketAccess as a boolean, and policy either as given or as serialized JSON.
 * Only the policy handler carries a NotNullValidator.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.JSONUtils;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.PutBucketPolicyRequest;

public class PutBucketPolicyRequestConsumer extends ConsumerMap<PutBucketPolicyRequest.Builder> {
    public PutBucketPolicyRequestConsumer() {
        put("contentMD5", new ConsumerValidator<>((builder, value) -> {
            builder.contentMD5(FieldTypecastUtil.INSTANCE.getStringProperty(value));
        }, Collections.emptyList()));
        put("confirmRemoveSelfBucketAccess", new ConsumerValidator<>((builder, value) -> {
            builder.confirmRemoveSelfBucketAccess(FieldTypecastUtil.INSTANCE.getBooleanProperty(value));
        }, Collections.emptyList()));
        put("policy", new ConsumerValidator<>((builder, value) -> {
            // A String is taken as an already written policy document, while any other value, such
            // as a struct of statements, is serialized by JSONUtils, so the builder always
            // receives a string.
            if(value instanceof String) {
                builder.policy(FieldTypecastUtil.INSTANCE.getStringProperty(value));
            } else {
                builder.policy(JSONUtils.serializeJSON(value));
            }
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
