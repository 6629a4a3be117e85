/*
 * Maps upload option names to handlers that copy caller values onto the SDK PutObjectRequest
 * builder held by an AbstractPutObjectRequest. One flag, validateContentMD5, is stored on the
 * wrapper itself instead. Handlers cast each raw value through the shared FieldTypecastUtil, check
 * most text values with validNonBlankString, turn enumerated options into SDK enum constants by
 * name, and set the result on the builder. Two options are transformed first: the customer key is
 * Base64-encoded together with its MD5, and a non-string KMS encryption context is serialized to
 * JSON and Base64-encoded. Only "key" carries a NotNullValidator.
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
import coldfusion.s3.request.AbstractPutObjectRequest;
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

/**
 * Consumer class for handling the upload requests in S3.
 * Provides mappings for various configuration parameters
 * related to the upload process.
 * This class is designed to be subclassed to extend functionality
 * for other upload request types.
 *
 * @param <T> The type of the upload request, specified by concrete subclasses.
 */
public abstract class AbstractUploadRequestConsumer<T extends AbstractPutObjectRequest>
        extends ConsumerMap<T> {

    // Instance of FieldTypecastUtil for handling type casting of values
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Constructor for initializing the consumer map with validators
     * for different upload request
     * parameters.
     */
    public AbstractUploadRequestConsumer() {
        // Consumer for ACL (Access Control List)
        put("acl",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // ObjectCannedACL.valueOf matches the Java constant name exactly, for example
                    // PUBLIC_READ rather than the header form public-read; any other text throws
                    // IllegalArgumentException.
                    uploadFileRequest.getPutObjectRequest()
                            .acl(ObjectCannedACL.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );

        // Consumer for cache control
        put("cacheControl",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // Text options follow one pattern: cast the value to String, check it through
                    // validNonBlankString under the option's name, then store it on the builder,
                    // where a later call replaces an earlier value.
                    String cacheControl = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(cacheControl, "cacheControl");
                    uploadFileRequest.getPutObjectRequest().cacheControl(cacheControl);
                }, Collections.emptyList())
        );

        // Consumer for content disposition
        put("contentDisposition",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String contentDisposition = cast.getStringProperty(val);
                    ValidationUtil.
                            validNonBlankString(contentDisposition, "contentDisposition");
                    uploadFileRequest.getPutObjectRequest().contentDisposition(contentDisposition);
                }, Collections.emptyList())
        );

        // Consumer for content encoding
        put("contentEncoding",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String contentEncoding = cast.getStringProperty(val);
                    ValidationUtil.
                            validNonBlankString(contentEncoding, "contentEncoding");
                    uploadFileRequest.getPutObjectRequest().contentEncoding(contentEncoding);
                }, Collections.emptyList())
        );

        // Consumer for content language
        put("contentLanguage",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String contentLanguage = cast.getStringProperty(val);
                    ValidationUtil.
                            validNonBlankString(contentLanguage, "contentLanguage");
                    uploadFileRequest.getPutObjectRequest().contentLanguage(contentLanguage);
                }, Collections.emptyList())
        );

        // Consumer for content length
        put("contentLength",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // contentLength takes the Long from getLongProperty as is; nothing here
                    // compares it with the real payload size.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .contentLength
                                    (cast.getLongProperty(val));
                }, Collections.emptyList())
        );

        // Consumer for content MD5 validation
        put("validateContentMD5",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // This flag is kept on the wrapper, not on the SDK builder, so it does not
                    // become a field of the PutObjectRequest itself.
                    uploadFileRequest.
                            setValidateContentMD5(cast.getBooleanProperty(val));
                }, Collections.emptyList())
        );

        // Consumer for content type
        put("contentType",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String contentType = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(contentType, "contentType");
                    uploadFileRequest.getPutObjectRequest().contentType(contentType);
                }, Collections.emptyList())
        );

        // Consumer for expiration date
        put("expires",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // Dates are not blank-checked; converting the value to an Instant is left to
                    // getInstantProperty.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .expires
                                    (cast.getInstantProperty(val));
                }, Collections.emptyList())
        );

        // Consumer for grant full control permission
        put("grantFullControl",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // Grant strings are passed through verbatim; only blankness is checked here,
                    // not the grantee syntax inside them.
                    String grantFullControl = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(grantFullControl, "grantFullControl");
                    uploadFileRequest.getPutObjectRequest().grantFullControl(grantFullControl);
                }, Collections.emptyList())
        );

        // Consumer for grant read permission
        put("grantRead",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String grantRead = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(grantRead, "grantRead");
                    uploadFileRequest.getPutObjectRequest().grantRead(grantRead);
                }, Collections.emptyList())
        );

        // Consumer for grant read ACP (Access Control Policy) permission
        put("grantReadACP",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String grantReadACP = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(grantReadACP, "grantReadACP");
                    uploadFileRequest.getPutObjectRequest().grantReadACP(grantReadACP);
                }, Collections.emptyList())
        );

        // Consumer for grant write ACP permission
        put("grantWriteACP",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String grantWriteACP = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(grantWriteACP, "grantWriteACP");
                    uploadFileRequest.getPutObjectRequest().grantWriteACP(grantWriteACP);
                }, Collections.emptyList())
        );

        // Consumer for object key
        put("key",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // key is the only upload option with a NotNullValidator, and it must also pass
                    // the non-blank check.
                    String key = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(key, "key");
                    uploadFileRequest.getPutObjectRequest().key(key);
                }, Collections.singletonList(NotNullValidator.INSTANCE))
        );

        // Consumer for metadata
        put("metadata",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // metadata receives whatever map getMapProperty returns, and each entry
                    // becomes one user metadata pair on the uploaded object.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .metadata(cast.getMapProperty(val));
                }, Collections.emptyList())
        );

        // Consumer for server-side encryption algorithm
        put("serverSideEncryption",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // ServerSideEncryption.valueOf needs the constant name, such as AES256 or
                    // AWS_KMS, not the header value aws:kms.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .serverSideEncryption(ServerSideEncryption.valueOf(cast.getStringProperty(val)));

                }, Collections.emptyList())
        );

        // Consumer for storage class
        put("storageClass",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The storage class is resolved by exact constant name in the same way, for
                    // example STANDARD_IA.
                    uploadFileRequest.getPutObjectRequest().storageClass(StorageClass.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );

        // Consumer for website redirect location
        put("websiteRedirectLocation",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The redirect target is stored as given; only blankness is checked, not
                    // whether it is a valid path or URL.
                    String websiteRedirectLocation = cast.getStringProperty(val);
                    ValidationUtil.
                            validNonBlankString(websiteRedirectLocation, "websiteRedirectLocation");
                    uploadFileRequest.getPutObjectRequest().websiteRedirectLocation(websiteRedirectLocation);
                }, Collections.emptyList())
        );

        // Consumer for SSE (Server-Side Encryption) customer algorithm
        put("sseCustomerAlgorithm",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    String sseCustomerAlgorithm = cast.getStringProperty(val);
                    ValidationUtil.
                            validNonBlankString(sseCustomerAlgorithm, "sseCustomerAlgorithm");
                    uploadFileRequest.getPutObjectRequest().sseCustomerAlgorithm(sseCustomerAlgorithm);
                }, Collections.emptyList())
        );

        // Consumer for SSE customer key
        put("sseCustomerKey",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The key text is turned into bytes with the runtime's default charset, and
                    // those bytes are Base64-encoded as the key.
                    String sseCustomerKey = cast.getStringProperty(val);
                    uploadFileRequest.getPutObjectRequest().sseCustomerKey(
                            BinaryUtils.toBase64(sseCustomerKey.getBytes(Charset.
                                    forName(RuntimeServiceImpl.getDefaultCharset()))));
                    // The MD5 is taken over the same bytes so the digest matches the key; for
                    // example, a 32-byte key gives a 44-character Base64 key and a 24-character
                    // Base64 form of its 16-byte hash.
                    uploadFileRequest.getPutObjectRequest().sseCustomerKeyMD5(Md5Utils.md5AsBase64(
                            sseCustomerKey.getBytes(Charset.
                                    forName(RuntimeServiceImpl.getDefaultCharset()))));
                }, Collections.emptyList())
        );

        // Consumer for SSE KMS key ID
        put("ssekmsKeyId",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The KMS key id is passed through as text after the blank check.
                    String ssekmsKeyId = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(ssekmsKeyId, "ssekmsKeyId");
                    uploadFileRequest.getPutObjectRequest().ssekmsKeyId(ssekmsKeyId);
                }, Collections.emptyList())
        );

        // Consumer for SSE KMS encryption context
        put("ssekmsEncryptionContext",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // A String value is passed through unchanged after the blank check; any other
                    // value is treated as a map and encoded below.
                    if (val instanceof String) {
                        String ssekmsEncryptionContext = cast.getStringProperty(val);
                        ValidationUtil.
                                validNonBlankString(ssekmsEncryptionContext, "ssekmsEncryptionContext");
                        uploadFileRequest.getPutObjectRequest().ssekmsEncryptionContext(ssekmsEncryptionContext);
                    } else {
                        Map mp = cast.getMapProperty(val);
                        // The map is serialized to JSON text, which is then turned into bytes and
                        // Base64-encoded, because the builder takes the context as a single
                        // string.
                        String jsonStructure = JSONUtils.serializeJSON(mp);
                        String encodedJSONString;
                        // The response's character encoding is used only when a request context
                        // exists and the code is not running in a CFThread. Otherwise, or when
                        // serialization returned null, Cast._Binary converts the text.
                        if (jsonStructure != null && FusionContext.getCurrent() != null && !FusionContext.getCurrent().pageContext.isUnderCFThread()) {
                            String encoding = FusionContext.getCurrent().pageContext.getResponse().getCharacterEncoding();
                            // CfJspPage._Binary converts the JSON using the response encoding, so
                            // the encoded bytes follow the charset of the current response.
                            encodedJSONString = Base64Encoder.encode(CfJspPage._Binary(jsonStructure, encoding));
                        } else {
                            encodedJSONString = Base64Encoder.encode(Cast._Binary(jsonStructure));
                        }
                        // Both branches end by storing a Base64 string, so the builder receives
                        // text whichever form the caller supplied.
                        uploadFileRequest.getPutObjectRequest().ssekmsEncryptionContext(encodedJSONString);
                    }
                }, Collections.emptyList())
        );

        // Consumer for request payer
        put("requestPayer",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The request payer must be the exact constant name, such as REQUESTER.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .requestPayer(RequestPayer.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );

        // Consumer for tagging
        put("tagging",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // TaggingConsumer turns the raw value into SDK Tag objects. The whole list
                    // becomes the tag set of a new Tagging, which replaces any tagging set
                    // earlier.
                    List<Tag> tagsList = TaggingConsumer.
                            getInstance().getTagsList(val);
                    uploadFileRequest.
                            getPutObjectRequest().
                            tagging(Tagging.
                                    builder().
                                    tagSet
                                            (tagsList).
                                    build());
                }, Collections.emptyList())
        );

        // Consumer for object lock mode
        put("objectLockMode",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The object lock mode is resolved by constant name, for example GOVERNANCE or
                    // COMPLIANCE.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .objectLockMode(ObjectLockMode.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );

        // Consumer for object lock retain until date
        put("objectLockRetainUntilDate",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The retain-until date goes through the same Instant conversion as expires.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .objectLockRetainUntilDate
                                    (cast.getInstantProperty(val));
                }, Collections.emptyList())
        );

        // Consumer for object lock legal hold status
        put("objectLockLegalHoldStatus",
                new ConsumerValidator<T>((uploadFileRequest, val) -> {
                    // The legal hold status is resolved by constant name, ON or OFF.
                    uploadFileRequest.
                            getPutObjectRequest()
                            .objectLockLegalHoldStatus
                                    (ObjectLockLegalHoldStatus.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );
    }

}
