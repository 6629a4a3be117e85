/*
 * Maps the keys of a script-side struct describing an S3 copy onto an ObjectCopyRequest wrapper.
 * Each key gets a handler that casts the raw value with FieldTypecastUtil and checks it where
 * needed. The handler then either sets a field on the SDK builder returned by
 * getObjectCopyRequest() or, for the source bucket and key, stores the value on the wrapper
 * itself. Plain strings are checked as non-blank, enum fields are resolved by constant name, and
 * dates go through getInstantProperty. Every handler writes a different field of the request it is
 * given, so the order in which keys are applied does not change the result.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.ObjectCopyRequest;

import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.RequestPayer;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.TaggingDirective;

public class ObjectCopyRequestConsumer extends ConsumerMap<ObjectCopyRequest> {

    /**
     * Shared FieldTypecastUtil singleton that every handler below uses to convert raw struct
     * values.
     */
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Public constructor, unlike the singleton consumers in this package; each new instance
     * rebuilds the whole handler table.
     */
    public ObjectCopyRequestConsumer() {
        super();
        // The canned ACL name is resolved with Enum.valueOf, which accepts only the exact constant
        // name, such as PRIVATE, and throws IllegalArgumentException for anything else, including
        // lowercase forms. No blank check runs first.
        put("acl", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().acl(ObjectCannedACL.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        // String fields follow one pattern: cast to String, reject blank input by passing the key
        // name to validNonBlankString, then hand the value unchanged to the builder.
        put("cacheControl", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "cacheControl");
                    request.getObjectCopyRequest().cacheControl(input);
                }), Collections.emptyList()));

        put("contentDisposition", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "contentDisposition");
                    request.getObjectCopyRequest().contentDisposition(input);
                }), Collections.emptyList()));

        put("contentEncoding", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "contentEncoding");
                    request.getObjectCopyRequest().contentEncoding(input);
                }), Collections.emptyList()));

        put("contentLanguage", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "contentLanguage");
                    request.getObjectCopyRequest().contentLanguage(input);
                }), Collections.emptyList()));

        put("contentType", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "contentType");
                    request.getObjectCopyRequest().contentType(input);
                }), Collections.emptyList()));

        // Source bucket and key are stored through the wrapper's own setters rather than the SDK
        // builder. Together with key, these are the only entries in this table paired with
        // NotNullValidator.
        put("sourceBucket", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sourceBucket");
                    request.setSourceBucket(input);
                }), Collections.singletonList(NotNullValidator.INSTANCE)));

        put("sourceKey", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sourceKey");
                    request.setSourceKey(input);
                }), Collections.singletonList(NotNullValidator.INSTANCE)));

        // ifMatch and ifNoneMatch set the copy-source conditional headers, so they are tested
        // against the source object's ETag, not the destination's.
        put("ifMatch", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "ifMatch");
                    request.getObjectCopyRequest().copySourceIfMatch(input);
                }), Collections.emptyList()));

        // Date conditions are converted with getInstantProperty and passed on as Instants; no
        // blank or range check is applied to them.
        put("ifModifiedSince", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().copySourceIfModifiedSince(cast.getInstantProperty(value));
                }), Collections.emptyList()));

        put("ifNoneMatch", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "ifNoneMatch");
                    request.getObjectCopyRequest().copySourceIfNoneMatch(input);
                }), Collections.emptyList()));

        put("ifUnmodifiedSince", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().copySourceIfUnmodifiedSince(cast.getInstantProperty(value));
                }), Collections.emptyList()));

        put("expires", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().expires(cast.getInstantProperty(value));
                }), Collections.emptyList()));

        // Grant headers take the grantee list as a single string; only blankness is checked here,
        // not its format.
        put("grantFullControl", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "grantFullControl");
                    request.getObjectCopyRequest().grantFullControl(input);
                }), Collections.emptyList()));

        put("grantRead", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "grantRead");
                    request.getObjectCopyRequest().grantRead(input);
                }), Collections.emptyList()));

        put("grantReadACP", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "grantReadACP");
                    request.getObjectCopyRequest().grantReadACP(input);
                }), Collections.emptyList()));

        put("grantWriteACP", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "grantWriteACP");
                    request.getObjectCopyRequest().grantWriteACP(input);
                }), Collections.emptyList()));

        // key names the destination object on the SDK builder, while the source object's key is
        // held separately on the wrapper via sourceKey.
        put("key", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "key");
                    request.getObjectCopyRequest().key(input);
                }), Collections.singletonList(NotNullValidator.INSTANCE)));

        // The whole map from getMapProperty is handed to the builder as the object metadata, and
        // no key or value checks run on it.
        put("metadata", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().metadata(cast.getMapProperty(value));
                }), Collections.emptyList()));

        // metadataDirective uses the builder's String overload, so unlike taggingDirective it is
        // not resolved against an enum here and any non-blank text is accepted.
        put("metadataDirective", new ConsumerValidator<>((
                (request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "metadataDirective");
                    request.getObjectCopyRequest().metadataDirective(input);
                }), Collections.emptyList()));

        // Resolved by exact enum constant name, for example COPY or REPLACE; a null or unknown
        // name throws before the builder is touched.
        put("taggingDirective", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().taggingDirective(TaggingDirective.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        // serverSideEncryption, storageClass, requestPayer and the object lock enums below all use
        // the same exact-name valueOf lookup, with no blank check.
        put("serverSideEncryption", new ConsumerValidator<>((
                (request, value) -> {
                    request.getObjectCopyRequest().serverSideEncryption(ServerSideEncryption.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        put("storageClass", new ConsumerValidator<>(
                ((request, value) -> {
                    request.getObjectCopyRequest().storageClass(StorageClass.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        put("websiteRedirectLocation", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "websiteRedirectLocation");
                    request.getObjectCopyRequest().websiteRedirectLocation(input);
                }), Collections.emptyList()));

        // Each of the three destination SSE-C values is handled on its own, so a struct may set
        // any subset of them.
        put("sseCustomerAlgorithm", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sseCustomerAlgorithm");
                    request.getObjectCopyRequest().sseCustomerAlgorithm(input);
                }), Collections.emptyList()));

        put("sseCustomerKey", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sseCustomerKey");
                    request.getObjectCopyRequest().sseCustomerKey(input);
                }), Collections.emptyList()));

        put("sseCustomerKeyMD5", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sseCustomerKeyMD5");
                    request.getObjectCopyRequest().sseCustomerKeyMD5(input);
                }), Collections.emptyList()));

        // The KMS key id and encryption context are forwarded as given once they pass the blank
        // check; the context string is not parsed here.
        put("ssekmsKeyId", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "ssekmsKeyId");
                    request.getObjectCopyRequest().ssekmsKeyId(input);
                }), Collections.emptyList()));

        put("ssekmsEncryptionContext", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "ssekmsEncryptionContext");
                    request.getObjectCopyRequest().ssekmsEncryptionContext(input);
                }), Collections.emptyList()));

        // The sourceSse* keys feed the copySource SSE-C builder methods, which describe how the
        // source object is encrypted, separately from the destination settings above.
        put("sourceSseCustomerKey", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sourceSseCustomerKey");
                    request.getObjectCopyRequest().copySourceSSECustomerKey(input);
                }), Collections.emptyList()));

        // The struct key is sourceSseCustomerAlgo, shorter than the builder method name, and
        // callers must use this exact spelling.
        put("sourceSseCustomerAlgo", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sourceSseCustomerAlgo");
                    request.getObjectCopyRequest().copySourceSSECustomerAlgorithm(input);
                }), Collections.emptyList()));

        put("sourceSseCustomerKeyMD5", new ConsumerValidator<>(
                ((request, value) -> {
                    String input = cast.getStringProperty(value);
                    ValidationUtil.validNonBlankString(input, "sourceSseCustomerKeyMD5");
                    request.getObjectCopyRequest().copySourceSSECustomerKeyMD5(input);
                }), Collections.emptyList()));

        put("requestPayer", new ConsumerValidator<>(
                ((request, value) -> {
                    request.getObjectCopyRequest().requestPayer(RequestPayer.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        // The value must be in a form TaggingConsumer.getTagsList accepts. The resulting list is
        // wrapped in a new Tagging object, so each call replaces the tag set rather than adding to
        // it.
        put("tagging", new ConsumerValidator<>(
                ((request, value) -> {
                    List<Tag> tags = TaggingConsumer.getInstance().getTagsList(value);
                    request.getObjectCopyRequest().tagging(Tagging.builder().tagSet(tags).build());
                }), Collections.emptyList()));

        // Object lock mode, retain-until date and legal hold status are each set independently,
        // with no cross-check between them.
        put("objectLockMode", new ConsumerValidator<>(
                ((request, value) -> {
                    request.getObjectCopyRequest().objectLockMode(ObjectLockMode.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

        // The retain-until Instant is passed on without the future-date check that
        // ObjectLockRetentionConsumer applies to its own retainUntilDate key.
        put("objectLockRetainUntilDate", new ConsumerValidator<>(
                ((request, value) -> {
                    request.getObjectCopyRequest().objectLockRetainUntilDate(cast.getInstantProperty(value));
                }), Collections.emptyList()));

        // Legal hold status resolves by exact constant name, for example ON or OFF.
        put("objectLockLegalHoldStatus", new ConsumerValidator<>(
                ((request, value) -> {
                    request.getObjectCopyRequest().objectLockLegalHoldStatus(ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(value)));
                }), Collections.emptyList()));

    }

}
