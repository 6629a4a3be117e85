/*
 * Turns loosely typed input values into settings on an AWS SDK CopyObjectRequest builder. Each put
 * pairs a field name with a ConsumerValidator that holds a lambda, which converts the raw value
 * and calls the builder setter of the same name, and a list of validators for that field. String
 * fields are converted by FieldTypecastUtil and checked by ValidationUtil.validNonBlankString.
 * Enum fields go through the SDK enum's valueOf, and date fields through getInstantProperty. Tags
 * are built through TaggingConsumer. Only copySource and key carry a non-empty validator list.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.List;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.RequestPayer;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.TaggingDirective;

public class CopyObjectRequestConsumer extends ConsumerMap<CopyObjectRequest.Builder> {

	/**
	 * One shared converter instance serves every lambda registered below; the lambdas read it when
	 * they run, not when they are registered.
	 */
	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	/**
	 * The constructor is public and there is no getInstance here, so each new
	 * CopyObjectRequestConsumer rebuilds the whole map. The put order below only fixes
	 * registration order; nothing in this class applies the entries in that order.
	 */
	public CopyObjectRequestConsumer() {
		// valueOf on a Java enum matches the constant name exactly and is case-sensitive, for
		// example PUBLIC_READ. Any other text, such as a lower-case or hyphenated spelling, throws
		// IllegalArgumentException and no acl is set.
		put("acl", new ConsumerValidator<>(
			(request, value) -> request.acl(ObjectCannedACL.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("cacheControl", new ConsumerValidator<>(
			(request, value) -> {
				// Most string fields follow this pattern: convert, then reject blank text by field
				// name, then set. Because the check runs before the setter, a failing value leaves
				// the builder unchanged for this field.
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "cacheControl");
				request.cacheControl(stringValue);
			},
			Collections.emptyList()
		));
		
		put("contentDisposition", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "contentDisposition");
				request.contentDisposition(stringValue);
			},
			Collections.emptyList()
		));
		
		put("contentEncoding", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "contentEncoding");
				request.contentEncoding(stringValue);
			},
			Collections.emptyList()
		));
		
		put("contentLanguage", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "contentLanguage");
				request.contentLanguage(stringValue);
			},
			Collections.emptyList()
		));
		
		put("contentType", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "contentType");
				request.contentType(stringValue);
			},
			Collections.emptyList()
		));
		
		// copySource is one of only two entries here whose validator list holds
		// NotNullValidator.INSTANCE; every other entry passes an empty list.
		put("copySource", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySource");
				request.copySource(stringValue);
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		put("copySourceIfMatch", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySourceIfMatch");
				request.copySourceIfMatch(stringValue);
			},
			Collections.emptyList()
		));
		
		// The date fields, copySourceIfModifiedSince, copySourceIfUnmodifiedSince, expires and
		// objectLockRetainUntilDate, have no blank check. Whatever getInstantProperty returns is
		// handed straight to the builder.
		put("copySourceIfModifiedSince", new ConsumerValidator<>(
			(request, value) -> request.copySourceIfModifiedSince(cast.getInstantProperty(value)),
			Collections.emptyList()
		));
		
		put("copySourceIfNoneMatch", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySourceIfNoneMatch");
				request.copySourceIfNoneMatch(stringValue);
			},
			Collections.emptyList()
		));
		
		put("copySourceIfUnmodifiedSince", new ConsumerValidator<>(
			(request, value) -> request.copySourceIfUnmodifiedSince(cast.getInstantProperty(value)),
			Collections.emptyList()
		));
		
		put("expires", new ConsumerValidator<>(
			(request, value) -> request.expires(cast.getInstantProperty(value)),
			Collections.emptyList()
		));
		
		put("grantFullControl", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantFullControl");
				request.grantFullControl(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantRead", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantRead");
				request.grantRead(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantReadACP", new ConsumerValidator<>(
			(request, value) -> {
				// Unlike the other grant fields, this value is trimmed before the blank check. A
				// value of only spaces becomes empty and fails the check, and a value such as "
				// id=x " is stored as "id=x".
				String stringValue = cast.getStringProperty(value).trim();
				ValidationUtil.validNonBlankString(stringValue, "grantReadACP");
				request.grantReadACP(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantWriteACP", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantWriteACP");
				request.grantWriteACP(stringValue);
			},
			Collections.emptyList()
		));
		
		// key carries NotNullValidator.INSTANCE like copySource, and it also gets the same
		// non-blank check inside the lambda.
		put("key", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "key");
				request.key(stringValue);
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		// The map from getMapProperty is passed to the builder as is, with no check on the keys or
		// values.
		put("metadata", new ConsumerValidator<>(
			(request, value) -> request.metadata(cast.getMapProperty(value)),
			Collections.emptyList()
		));
		
		// metadataDirective is set through the builder's String overload, so it is checked only
		// for blankness. taggingDirective below instead goes through TaggingDirective.valueOf.
		put("metadataDirective", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "metadataDirective");
				request.metadataDirective(stringValue);
			},
			Collections.emptyList()
		));
		
		put("taggingDirective", new ConsumerValidator<>(
			(request, value) -> request.taggingDirective(TaggingDirective.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("serverSideEncryption", new ConsumerValidator<>(
			(request, value) -> request.serverSideEncryption(ServerSideEncryption.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("storageClass", new ConsumerValidator<>(
			(request, value) -> request.storageClass(StorageClass.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("websiteRedirectLocation", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "websiteRedirectLocation");
				request.websiteRedirectLocation(stringValue);
			},
			Collections.emptyList()
		));
		
		put("sseCustomerAlgorithm", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "sseCustomerAlgorithm");
				request.sseCustomerAlgorithm(stringValue);
			},
			Collections.emptyList()
		));
		
		put("sseCustomerKey", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "sseCustomerKey");
				request.sseCustomerKey(stringValue);
			},
			Collections.emptyList()
		));
		
		put("sseCustomerKeyMD5", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "sseCustomerKeyMD5");
				request.sseCustomerKeyMD5(stringValue);
			},
			Collections.emptyList()
		));
		
		put("ssekmsKeyId", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "ssekmsKeyId");
				request.ssekmsKeyId(stringValue);
			},
			Collections.emptyList()
		));
		
		put("ssekmsEncryptionContext", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "ssekmsEncryptionContext");
				request.ssekmsEncryptionContext(stringValue);
			},
			Collections.emptyList()
		));
		
		put("copySourceSSECustomerAlgorithm", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySourceSSECustomerAlgorithm");
				request.copySourceSSECustomerAlgorithm(stringValue);
			},
			Collections.emptyList()
		));
		
		put("copySourceSSECustomerKey", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySourceSSECustomerKey");
				request.copySourceSSECustomerKey(stringValue);
			},
			Collections.emptyList()
		));
		
		put("copySourceSSECustomerKeyMD5", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "copySourceSSECustomerKeyMD5");
				request.copySourceSSECustomerKeyMD5(stringValue);
			},
			Collections.emptyList()
		));
		
		put("requestPayer", new ConsumerValidator<>(
			(request, value) -> request.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("tagging", new ConsumerValidator<>(
			(request, value) -> {
				// TaggingConsumer's shared instance turns the value into a Tag list. That list
				// becomes the whole tag set of a fresh Tagging, so each call replaces any tagging
				// set earlier rather than merging with it.
				List<Tag> tags = TaggingConsumer.getInstance().getTagsList(value);
				request.tagging(Tagging.builder()
					.tagSet(tags)
					.build()
				);
			},
			Collections.emptyList()
		));
		
		// The object-lock mode and legal-hold status use exact enum constant names through
		// valueOf, like the other enum fields.
		put("objectLockMode", new ConsumerValidator<>(
			(request, value) -> request.objectLockMode(ObjectLockMode.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("objectLockRetainUntilDate", new ConsumerValidator<>(
			(request, value) -> request.objectLockRetainUntilDate(cast.getInstantProperty(value)),
			Collections.emptyList()
		));
		
		put("objectLockLegalHoldStatus", new ConsumerValidator<>(
			(request, value) -> request.objectLockLegalHoldStatus(ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
	}
}
