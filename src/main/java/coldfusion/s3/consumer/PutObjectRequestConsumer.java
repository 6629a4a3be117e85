/*
 * Maps keyed input onto an S3 PutObjectRequest builder. The constructor registers one handler per
 * accepted key, and each handler casts the raw value with the shared FieldTypecastUtil and calls
 * the builder setter of the same name. Free-text headers must be non-blank strings. Enum fields
 * are looked up by Java constant name, timestamps become Instants, metadata is passed on as a map,
 * and tags are built through TaggingConsumer. Only "key" carries a NotNullValidator.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;

public class PutObjectRequestConsumer extends ConsumerMap<PutObjectRequest.Builder> {
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public PutObjectRequestConsumer() {
        put("acl", new ConsumerValidator<>((builder, value) -> {
            // valueOf matches constant names such as "PUBLIC_READ", not the wire value
            // "public-read"; the wrong form throws IllegalArgumentException.
            builder.acl(ObjectCannedACL.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("cacheControl", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "cacheControl");
            builder.cacheControl(param);
        }, Collections.emptyList()));
        put("contentDisposition", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "contentDisposition");
            builder.contentDisposition(param);
        }, Collections.emptyList()));
        put("contentEncoding", new ConsumerValidator<>((builder, value) -> {
            // contentEncoding, contentLanguage, contentType, grantRead and grantReadACP are
            // trimmed before the blank check. For example, " gzip " becomes "gzip" and "   " is
            // rejected, while the remaining string keys keep whitespace as given.
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "contentEncoding");
            builder.contentEncoding(param);
        }, Collections.emptyList()));
        put("contentLanguage", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "contentLanguage");
            builder.contentLanguage(param);
        }, Collections.emptyList()));
        put("contentLength", new ConsumerValidator<>((builder, value) -> {
            // The size is coerced to a long with no range check here, so zero or a negative number
            // goes straight to the builder.
            builder.contentLength(cast.getLongProperty(value));
        }, Collections.emptyList()));
        put("contentMD5", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "contentMD5");
            builder.contentMD5(param);
        }, Collections.emptyList()));
        put("contentType", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "contentType");
            builder.contentType(param);
        }, Collections.emptyList()));
        put("expires", new ConsumerValidator<>((builder, value) -> {
            // The cast helper converts the value to an Instant; objectLockRetainUntilDate below
            // uses the same conversion.
            builder.expires(cast.getInstantProperty(value));
        }, Collections.emptyList()));
        put("grantFullControl", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantFullControl");
            builder.grantFullControl(param);
        }, Collections.emptyList()));
        put("grantRead", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "grantRead");
            builder.grantRead(param);
        }, Collections.emptyList()));
        put("grantReadACP", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "grantReadACP");
            builder.grantReadACP(param);
        }, Collections.emptyList()));
        put("grantWriteACP", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantWriteACP");
            builder.grantWriteACP(param);
        }, Collections.emptyList()));
        // The object key is the only entry with a NotNullValidator, and the handler also rejects a
        // blank key before setting it.
        put("key", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "key");
            builder.key(param);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
        put("metadata", new ConsumerValidator<>((builder, value) -> {
            // The whole map returned by the cast helper is handed to the builder as user metadata,
            // without checking individual entries.
            builder.metadata(cast.getMapProperty(value));
        }, Collections.emptyList()));
        put("serverSideEncryption", new ConsumerValidator<>((builder, value) -> {
            // Constant names are expected, e.g. "AWS_KMS" rather than the header value "aws:kms",
            // which throws IllegalArgumentException.
            builder.serverSideEncryption(ServerSideEncryption.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("storageClass", new ConsumerValidator<>((builder, value) -> {
            // StorageClass is matched by constant name, e.g. "STANDARD_IA"; unknown names throw
            // IllegalArgumentException.
            builder.storageClass(StorageClass.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("websiteRedirectLocation", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "websiteRedirectLocation");
            builder.websiteRedirectLocation(param);
        }, Collections.emptyList()));
        put("sseCustomerAlgorithm", new ConsumerValidator<>((builder, value) -> {
            // Customer-provided encryption values pass through as non-blank strings, with no check
            // of format or encoding.
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "sseCustomerAlgorithm");
            builder.sseCustomerAlgorithm(param);
        }, Collections.emptyList()));
        put("sseCustomerKey", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "sseCustomerKey");
            builder.sseCustomerKey(param);
        }, Collections.emptyList()));
        put("sseCustomerKeyMD5", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "sseCustomerKeyMD5");
            builder.sseCustomerKeyMD5(param);
        }, Collections.emptyList()));
        put("ssekmsKeyId", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "ssekmsKeyId");
            builder.ssekmsKeyId(param);
        }, Collections.emptyList()));
        put("ssekmsEncryptionContext", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "ssekmsEncryptionContext");
            builder.ssekmsEncryptionContext(param);
        }, Collections.emptyList()));
        put("requestPayer", new ConsumerValidator<>((builder, value) -> {
            builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("tagging", new ConsumerValidator<>((builder, value) -> {
            // TaggingConsumer turns the raw value into a list of Tag objects, which becomes the
            // complete tag set of a new Tagging.
            List<Tag> tags = TaggingConsumer.getInstance().getTagsList(value);
            builder.tagging(Tagging.builder().tagSet(tags).build());
        }, Collections.emptyList()));
        put("objectLockMode", new ConsumerValidator<>((builder, value) -> {
            // ObjectLockMode is matched by constant name, e.g. "GOVERNANCE" or "COMPLIANCE".
            builder.objectLockMode(ObjectLockMode.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("objectLockRetainUntilDate", new ConsumerValidator<>((builder, value) -> {
            // Uses the same Instant conversion as expires, so both date keys accept the same input
            // forms.
            builder.objectLockRetainUntilDate(cast.getInstantProperty(value));
        }, Collections.emptyList()));
        put("objectLockLegalHoldStatus", new ConsumerValidator<>((builder, value) -> {
            // The legal hold status is matched by constant name, e.g. "ON"; any other text throws
            // IllegalArgumentException.
            builder.objectLockLegalHoldStatus(ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
    }
}
