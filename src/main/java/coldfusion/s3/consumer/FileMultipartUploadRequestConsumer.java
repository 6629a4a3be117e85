/*
 * Turns a map of named options into settings on a FileMultipartUploadRequest. Each key registered
 * in the constructor pairs a field name with a lambda that casts the raw value, checks it and
 * writes it either onto the request itself (source file, part size, timeout, MD5 flag) or onto the
 * builder returned by getPartUploadRequest(). Only srcFile and key carry NotNullValidator; every
 * other entry has an empty validator list. Enum options go through Enum.valueOf, most string
 * options through a non-blank check, and tagging is flattened into a URL-encoded query string by
 * the two private helpers.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.s3.request.FileMultipartUploadRequest;
import coldfusion.util.Utils;
import coldfusion.wddx.Base64Encoder;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.RequestPayer;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.utils.BinaryUtils;
import software.amazon.awssdk.utils.Md5Utils;
import software.amazon.awssdk.utils.http.SdkHttpUtils;

/**
 * Built with a public constructor rather than a getInstance() singleton, so each new instance
 * registers its whole table of entries again.
 */
public class FileMultipartUploadRequestConsumer extends ConsumerMap<FileMultipartUploadRequest> {

	/**
	 * Shared caster used by the lambdas below to turn the loosely typed input into a String, int,
	 * boolean, Instant or Map before it is checked.
	 */
	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	public FileMultipartUploadRequestConsumer() {
		// Path of the local file to upload, stored on the request itself rather than on the
		// part-upload builder.
		put("srcFile", new ConsumerValidator<>((uploadFileRequest, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "srcFile");
			// Inside a running page the path goes through Utils.getFileFullPath with the current
			// page context; with no FusionContext the string is stored exactly as given.
			uploadFileRequest.setSrcFile(FusionContext.getCurrent() == null ? input : Utils.getFileFullPath(input, FusionContext.getCurrent().pageContext,true));
		}, Collections.singletonList(NotNullValidator.INSTANCE)));
		
		// Size of each uploaded part, stored through setPartSize; validNumberInRange bounds it
		// between 5 and 256 units of S3FieldNames.MB, so a value outside that window fails before
		// the request is changed.
		put("chunkLengthInBytes",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					int v = cast.getIntegerProperty(value);
					ValidationUtil.validNumberInRange(v, 5 * S3FieldNames.MB, 256 * S3FieldNames.MB, "chunkLengthInBytes");
					uploadFileRequest.setPartSize(v);
					}, Collections.emptyList()));
		
		// Timeout and the MD5 flag in the next entry are stored as cast, with no range check or
		// default applied here.
		put("timeOutInSeconds",
				new ConsumerValidator<>((uploadFileRequest, value) -> 
					uploadFileRequest.setTimeOutInSeconds(cast.getIntegerProperty(value)),
				Collections.emptyList()));
		
		put("validateContentMD5",
				new ConsumerValidator<>((uploadFileRequest, value) -> 
				uploadFileRequest.setValidateContentMD5(cast.getBooleanProperty(value)),
				Collections.emptyList()));
		
		// Enum.valueOf matches the constant name exactly, case included, and throws
		// IllegalArgumentException for any other text, so this option works only with a name such
		// as PRIVATE.
		put("acl",
				new ConsumerValidator<>((uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
						.acl(ObjectCannedACL.valueOf(cast.getStringProperty(value))), Collections.emptyList()));
		
		// String headers from here on share one pattern: cast, reject a blank string with an error
		// naming the field, then set the value on the part-upload builder.
		put("cacheControl",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "cacheControl");
					uploadFileRequest.getPartUploadRequest().cacheControl(input);
				}, Collections.emptyList()));
		
		put("contentDisposition",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "contentDisposition");
					uploadFileRequest.getPartUploadRequest().contentDisposition(input);
				}, Collections.emptyList()));
		
		put("contentEncoding",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "contentEncoding");
					uploadFileRequest.getPartUploadRequest().contentEncoding(input);
				}, Collections.emptyList()));
		
		put("contentLanguage",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "contentLanguage");
					uploadFileRequest.getPartUploadRequest().contentLanguage(input);
				}, Collections.emptyList()));
		
		put("contentType",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "contentType");
					uploadFileRequest.getPartUploadRequest().contentType(input);
				}, Collections.emptyList()));
		
		// Dates are cast to Instant with no blank check, so getInstantProperty alone decides which
		// inputs are accepted.
		put("expires",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					uploadFileRequest.getPartUploadRequest().expires(cast.getInstantProperty(value));
				}, Collections.emptyList()));
		
		put("grantFullControl",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "grantFullControl");
					uploadFileRequest.getPartUploadRequest().grantFullControl(input);
				}, Collections.emptyList()));
		
		put("grantRead",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "grantRead");
					uploadFileRequest.getPartUploadRequest().grantRead(input);
				}, Collections.emptyList()));
		
		put("grantReadACP",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "grantReadACP");
					uploadFileRequest.getPartUploadRequest().grantReadACP(input);
				}, Collections.emptyList()));
		
		put("grantWriteACP",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "grantWriteACP");
					uploadFileRequest.getPartUploadRequest().grantWriteACP(input);
				}, Collections.emptyList()));	
				
		// Object key is the second required option, with NotNullValidator as well as the blank
		// check inside the lambda.
		put("key", new ConsumerValidator<>((uploadFileRequest, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "key");
			uploadFileRequest.getPartUploadRequest().key(input);
		}, Collections.singletonList(NotNullValidator.INSTANCE)));
		
		// The metadata map is passed on as returned by getMapProperty, with no check on its keys
		// or values.
		put("metadata",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					uploadFileRequest.getPartUploadRequest().metadata(cast.getMapProperty(value));
				}, Collections.emptyList()));
		
		put("serverSideEncryption",
				new ConsumerValidator<>((uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
						.serverSideEncryption(ServerSideEncryption.valueOf(cast.getStringProperty(value))),
						Collections.emptyList()));
		
		put("storageClass",
				new ConsumerValidator<>(
						(uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
								.storageClass(StorageClass.valueOf(cast.getStringProperty(value))),
						Collections.emptyList()));
		
		put("websiteRedirectLocation",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "websiteRedirectLocation");
					uploadFileRequest.getPartUploadRequest().websiteRedirectLocation(input);
				}, Collections.emptyList()));
		
		put("sseCustomerAlgorithm",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "sseCustomerAlgorithm");
					uploadFileRequest.getPartUploadRequest().sseCustomerAlgorithm(input);
				}, Collections.emptyList()));
		
		// The key string is not blank-checked; its bytes in the runtime default charset are
		// base64-encoded for the key field, and the same string encoded the same way feeds the
		// digest below.
		put("sseCustomerKey",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String key = cast.getStringProperty(value);
					uploadFileRequest
					.getPartUploadRequest()
					.sseCustomerKey(BinaryUtils.toBase64(
								key.getBytes(Charset.forName(RuntimeServiceImpl.getDefaultCharset()))));
					// The MD5 is taken over the raw key bytes, not over the base64 text set above,
					// and Md5Utils.md5AsBase64 returns it base64-encoded.
					uploadFileRequest
					.getPartUploadRequest()
					.sseCustomerKeyMD5(Md5Utils.md5AsBase64(
								key.getBytes(Charset.forName(RuntimeServiceImpl.getDefaultCharset()))));
					}, Collections.emptyList()));
		
		put("ssekmsKeyId",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String input = cast.getStringProperty(value);
					ValidationUtil.validNonBlankString(input, "ssekmsKeyId");
					uploadFileRequest.getPartUploadRequest().ssekmsKeyId(input);
				}, Collections.emptyList()));
		
		// Accepts either a string, used as-is after a blank check, or a map that is serialized to
		// JSON and base64-encoded before being set.
		put("ssekmsEncryptionContext",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					String encryptionContext;
					if (value instanceof String) {
						encryptionContext = cast.getStringProperty(value);
						ValidationUtil.validNonBlankString(encryptionContext, "ssekmsEncryptionContext");
						uploadFileRequest.getPartUploadRequest().ssekmsEncryptionContext(encryptionContext);
					} else {
						Map requestData = cast.getMapProperty(value);
						String jsonCtx = JSONUtils.serializeJSON(requestData);
						// Inside a page that is not running under a CF thread, the JSON becomes
						// bytes using the current response's character encoding.
						if (jsonCtx!=null && FusionContext.getCurrent() != null && !FusionContext.getCurrent().pageContext.isUnderCFThread()){
							String charset = FusionContext.getCurrent().pageContext.getResponse().getCharacterEncoding();
							jsonCtx = Base64Encoder.encode(CfJspPage._Binary(jsonCtx, charset));
						} else {
							// Otherwise the conversion is left to Cast._Binary, which is given no
							// charset.
							jsonCtx = Base64Encoder.encode(Cast._Binary(jsonCtx));
						}
						uploadFileRequest.getPartUploadRequest().ssekmsEncryptionContext(jsonCtx);
						}
					}, Collections.emptyList()));
		
		put("requestPayer",
				new ConsumerValidator<>((uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
						.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))), Collections.emptyList()));
		
		// Tags parsed by TaggingConsumer are wrapped in an SDK Tagging object and flattened into
		// the single string the part-upload builder takes.
		put("tagging",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					List<Tag> tags = TaggingConsumer.getInstance().getTagsList(value);
					Tagging tagging = Tagging.builder().tagSet(tags).build();
					String res = getTaggingString(tagging);
					uploadFileRequest.getPartUploadRequest().tagging(res);
				}, Collections.emptyList()));
		
		put("objectLockMode",
				new ConsumerValidator<>((uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
						.objectLockMode(ObjectLockMode.valueOf(cast.getStringProperty(value))), Collections.emptyList()));
		
		put("objectLockRetainUntilDate",
				new ConsumerValidator<>((uploadFileRequest, value) -> {
					uploadFileRequest.getPartUploadRequest().objectLockRetainUntilDate(cast.getInstantProperty(value));
				}, Collections.emptyList()));
		
		put("objectLockLegalHoldStatus",
				new ConsumerValidator<>((uploadFileRequest, value) -> uploadFileRequest.getPartUploadRequest()
						.objectLockLegalHoldStatus(ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(value))),
						Collections.emptyList()));
	}
	
	/**
	 * Joins tags in tagSet order; tags (env, prod) and (team, web) give env=prod&team=web, and an
	 * empty tag set gives an empty string.
	 */
	private String getTaggingString(Tagging tagging) {
        StringBuilder taggingString = new StringBuilder();
        tagging.tagSet().forEach(
            tag -> {
                // The separator is written only once something precedes it, so the result has no
                // leading or trailing ampersand.
                if (taggingString.length() > 0) {
                    taggingString.append("&");
                }
                taggingString.append(getTagString(tag));
            });
        return taggingString.toString();
    }
	
	/**
	 * Key and value are URL-encoded separately, so an = or & inside either cannot break the pair
	 * structure.
	 */
	private String getTagString(Tag tag) {
        return SdkHttpUtils.urlEncode(tag.key()) + "=" + SdkHttpUtils.urlEncode(tag.value());
    }
	
}
