/*
 * Lazily created singleton that maps option names onto an SDK GetObjectRequest.Builder for reading
 * an object. Only key carries NotNullValidator. String options are cast and then blank-checked,
 * dates are cast to Instant, requestPayer must spell an enum constant exactly, and partNumber is
 * cast to an int.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class GetObjectRequestConsumer extends ConsumerMap<GetObjectRequest.Builder> {

	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

	/**
	 * Volatile field and the synchronized second null check make concurrent first callers share
	 * one instance.
	 */
	private static volatile GetObjectRequestConsumer instance;
	public static GetObjectRequestConsumer getInstance() {

		if (instance == null) {
			synchronized (GetObjectRequestConsumer.class) {
				if (instance == null) {
					instance = new GetObjectRequestConsumer();
				}
			}
		}

		return instance;
	}

	private GetObjectRequestConsumer() {
		
		// Bucket has an empty validator list, so a supplied value is checked only for blankness.
		put("bucket", new ConsumerValidator<>((builder, value) -> {
			String stringValue = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(stringValue, "bucket");
			builder.bucket(stringValue);
		}, Collections.emptyList()));

		// ETag conditions are forwarded unchanged apart from the blank check; their format is not
		// inspected here.
		put("ifMatch", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "ifMatch");
			builder.ifMatch(input);
		}, Collections.emptyList()));

		// Conditional dates take an Instant from getInstantProperty and skip the blank check the
		// string options apply.
		put("ifModifiedSince", new ConsumerValidator<>((builder, value) -> {
			builder.ifModifiedSince(cast.getInstantProperty(value));
		}, Collections.emptyList()));

		put("ifNoneMatch", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "ifNoneMatch");
			builder.ifNoneMatch(input);
		}, Collections.emptyList()));

		put("ifUnmodifiedSince", new ConsumerValidator<>((builder, value) -> {
			builder.ifUnmodifiedSince(cast.getInstantProperty(value));
		}, Collections.emptyList()));

		// Key is the only option here paired with NotNullValidator.
		put("key", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "key");
			builder.key(input);
		}, Collections.singletonList(NotNullValidator.INSTANCE)));

		// The range text is forwarded verbatim, so a value such as bytes=0-99 must already be in
		// its final header form.
		put("range", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "range");
			builder.range(input);
		}, Collections.emptyList()));

		// The response-header overrides that follow all use the same cast and blank check before
		// setting their builder field.
		put("responseCacheControl", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "responseCacheControl");
			builder.responseCacheControl(input);
		}, Collections.emptyList()));

		put("responseContentDisposition", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "responseContentDisposition");
			builder.responseContentDisposition(input);
		}, Collections.emptyList()));

		put("responseContentEncoding", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "responseContentEncoding");
			builder.responseContentEncoding(input);
		}, Collections.emptyList()));

		put("responseContentLanguage", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "responseContentLanguage");
			builder.responseContentLanguage(input);
		}, Collections.emptyList()));

		put("responseContentType", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "responseContentType");
			builder.responseContentType(input);
		}, Collections.emptyList()));

		put("responseExpires", new ConsumerValidator<>((builder, value) -> {
			builder.responseExpires(cast.getInstantProperty(value));
		}, Collections.emptyList()));

		put("versionId", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "versionId");
			builder.versionId(input);
		}, Collections.emptyList()));
		
		put("sseCustomerAlgorithm", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "sseCustomerAlgorithm");
			builder.sseCustomerAlgorithm(input);
		}, Collections.emptyList()));

		// The customer key is forwarded exactly as given, with none of the base64 encoding or MD5
		// derivation the multipart upload consumer applies, so any encoding of it and of
		// sseCustomerKeyMD5 is left to the caller.
		put("sseCustomerKey", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "sseCustomerKey");
			builder.sseCustomerKey(input);
		}, Collections.emptyList()));

		put("sseCustomerKeyMD5", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "sseCustomerKeyMD5");
			builder.sseCustomerKeyMD5(input);
		}, Collections.emptyList()));

		// RequestPayer.valueOf throws IllegalArgumentException unless the text matches a constant
		// name exactly.
		put("requestPayer",
				new ConsumerValidator<>((builder, value) -> builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))),
						Collections.emptyList()));
		
		// The part number is cast to an int and passed on with no range check here.
		put("partNumber", new ConsumerValidator<>((builder, value) -> {
			builder.partNumber(cast.getIntegerProperty(value));
			}, Collections.emptyList()));
	
	}
	
}
