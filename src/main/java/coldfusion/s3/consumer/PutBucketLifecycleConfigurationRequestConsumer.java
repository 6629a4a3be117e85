/*
 * Maps keyed input onto a PutBucketLifecycleConfigurationRequest builder through a single
 * registered handler, for "bucket", which casts the value to a string, rejects a blank name and
 * sets the bucket.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;

public class PutBucketLifecycleConfigurationRequestConsumer extends ConsumerMap<PutBucketLifecycleConfigurationRequest.Builder> {
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private BucketLifecycleConfiguration lifecycleConfiguration;

    public PutBucketLifecycleConfigurationRequestConsumer() {
        put("bucket", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            // The check runs before builder.bucket, so a blank name is never set on the request.
            ValidationUtil.validNonBlankString(param, "bucket");
            builder.bucket(param);
        }, Collections.emptyList()));
    }
}
