/*
 * Maps bucket-deletion option names to handlers that fill a BucketDeleteRequest. The bucket name
 * goes onto the wrapped SDK DeleteBucketRequest builder, while the force-delete, request payer,
 * governance bypass and MFA values are stored on the wrapper through its own setters. Only
 * "bucket" carries a NotNullValidator, and text values pass validNonBlankString before they are
 * stored.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.BucketDeleteRequest;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.RequestPayer;

/**
 * Consumer class for handling the deletion of S3 buckets.
 * Maps input properties to the appropriate
 * setters for the bucket deletion request.
 */
public class BucketDeleteRequestConsumer extends ConsumerMap<BucketDeleteRequest> {

    /**
     * Shared converter that turns each raw option value into the type its handler needs.
     */
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Constructor for initializing the consumer
     * map with validation and value consuming logic.
     */
    public BucketDeleteRequestConsumer() {
        put("bucket",
                new ConsumerValidator<BucketDeleteRequest>((bucketDeleteRequest, valToConsume) -> {
                    // bucket is required: its entry lists NotNullValidator, and the name must also
                    // be non-blank before it reaches the builder.
                    String bucket = cast.getStringProperty(valToConsume);
                    ValidationUtil.validNonBlankString(bucket, "bucket");
                    bucketDeleteRequest.getDeleteBucketRequest().bucket(bucket);
                }, Collections.singletonList(NotNullValidator.INSTANCE))
        );

        // This option and those below are kept on the wrapper rather than on the
        // DeleteBucketRequest builder.
        put("forcedDelete",
                new ConsumerValidator<BucketDeleteRequest>((bucketDeleteRequest, valToConsume) -> {
                    bucketDeleteRequest.setForceDelete(cast.getBooleanProperty(valToConsume));
                }, Collections.emptyList())
        );

        put("requestPayer",
                new ConsumerValidator<BucketDeleteRequest>((bucketDeleteRequest, valToConsume) -> {
                    // Enum.valueOf needs the exact constant name, such as REQUESTER; other text
                    // throws IllegalArgumentException.
                    bucketDeleteRequest.setRequestPayer(RequestPayer.valueOf(cast.getStringProperty(valToConsume)));
                }, Collections.emptyList())
        );

        put("bypassGovernanceRetention",
                new ConsumerValidator<BucketDeleteRequest>((bucketDeleteRequest, valToConsume) -> {
                    bucketDeleteRequest.setBypassGovernanceRetention(cast.getBooleanProperty(valToConsume));
                }, Collections.emptyList())
        );

        put("mfa",
                new ConsumerValidator<BucketDeleteRequest>((bucketDeleteRequest, valToConsume) -> {
                    // The MFA text is stored verbatim after the blank check; its format is not
                    // checked here.
                    String mfa = cast.getStringProperty(valToConsume);
                    ValidationUtil.validNonBlankString(mfa, "mfa");
                    bucketDeleteRequest.setMfa(mfa);
                }, Collections.emptyList())
        );
    }
}
