/*
 * Builds a table from option names to handlers that copy caller-supplied values onto the SDK
 * GetObjectRequest builder wrapped by an AbstractGetObjectRequest. Each handler converts the raw
 * value with the shared FieldTypecastUtil, runs text values through
 * ValidationUtil.validNonBlankString, and then calls the matching builder setter. The wrapper's
 * builder is the only state the handlers touch. Only the "key" entry carries a NotNullValidator;
 * every other entry has an empty validator list. Subclasses such as
 * AbstractDownloadFileRequestConsumer add their own entries after this constructor returns,
 * because a superclass constructor always runs first.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.s3.request.AbstractGetObjectRequest;

import java.nio.charset.Charset;
import java.util.Collections;

import software.amazon.awssdk.services.s3.model.RequestPayer;
import software.amazon.awssdk.utils.BinaryUtils;
import software.amazon.awssdk.utils.Md5Utils;

/**
 * Consumer class for {@link AbstractGetObjectRequest}, providing specific handlers for
 * optional and required fields related to fetching objects in S3-compatible storage.
 *
 * @param <T> Type of the {@link AbstractGetObjectRequest} or its subclasses.
 */
public class AbstractGetObjectRequestConsumer<T extends AbstractGetObjectRequest>
        extends ConsumerMap<T> {

    // Field type utility for casting values to their required types.
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Constructor that initializes the consumer with field-specific handlers.
     * Each field is validated and applied according to its specific requirements.
     */
    public AbstractGetObjectRequestConsumer() {
        // Conditional fetching fields, the required object key and the range.
        put("ifMatch",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // Most handlers below repeat the same three steps: cast the value to String,
                    // check it with validNonBlankString under the option's own name so any error
                    // names the field, then set it on the builder.
                    String ifMatch = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(ifMatch, "ifMatch");
                    // getObjectRequest() exposes the wrapper's SDK builder, and a builder setter
                    // replaces any earlier value for that field, so a repeated option keeps the
                    // last value.
                    getObjectRequest.getObjectRequest().ifMatch(ifMatch);
                }, Collections.emptyList())
        );

        put("ifModifiedSince",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // Date options get no blank check; turning the value into an Instant is left
                    // entirely to getInstantProperty.
                    getObjectRequest.getObjectRequest().ifModifiedSince(cast.getInstantProperty(val));
                }, Collections.emptyList())
        );

        put("ifNoneMatch",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String ifNoneMatch = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(ifNoneMatch, "ifNoneMatch");
                    getObjectRequest.getObjectRequest().ifNoneMatch(ifNoneMatch);
                }, Collections.emptyList())
        );

        put("ifUnmodifiedSince",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    getObjectRequest.getObjectRequest().ifUnmodifiedSince(cast.getInstantProperty(val));
                }, Collections.emptyList())
        );

        put("key",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // key is the one required option here: its entry lists NotNullValidator, and
                    // the string must also pass the non-blank check before it reaches the builder.
                    String key = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(key, "key");
                    getObjectRequest.getObjectRequest().key(key);
                }, Collections.singletonList(NotNullValidator.INSTANCE))
        );

        put("range",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // The range text reaches the builder unchanged, so it must already be in HTTP
                    // Range form; for example, "bytes=0-99" asks for offsets 0 through 99
                    // inclusive, which is the first 100 bytes.
                    String range = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(range, "range");
                    getObjectRequest.getObjectRequest().range(range);
                }, Collections.emptyList())
        );

        // Optional fields related to response handling.
        put("cacheControl",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // The response* setters ask the service to return these header values in its
                    // reply in place of the stored ones; they do not change the stored object.
                    String cacheControl = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(cacheControl, "cacheControl");
                    getObjectRequest.getObjectRequest().responseCacheControl(cacheControl);
                }, Collections.emptyList())
        );

        put("contentDisposition",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String contentDisposition = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(contentDisposition, "contentDisposition");
                    getObjectRequest.getObjectRequest().responseContentDisposition(contentDisposition);
                }, Collections.emptyList())
        );

        put("contentEncoding",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String contentEncoding = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(contentEncoding, "contentEncoding");
                    getObjectRequest.getObjectRequest().responseContentEncoding(contentEncoding);
                }, Collections.emptyList())
        );

        put("contentLanguage",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String contentLanguage = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(contentLanguage, "contentLanguage");
                    getObjectRequest.getObjectRequest().responseContentLanguage(contentLanguage);
                }, Collections.emptyList())
        );

        put("contentType",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String contentType = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(contentType, "contentType");
                    getObjectRequest.getObjectRequest().responseContentType(contentType);
                }, Collections.emptyList())
        );

        put("expires",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // expires uses the same Instant conversion as the conditional dates and
                    // becomes the Expires override in the response.
                    getObjectRequest.getObjectRequest().responseExpires(cast.getInstantProperty(val));
                }, Collections.emptyList())
        );

        // Optional fields related to versioning.
        put("versionId",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String versionId = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(versionId, "versionId");
                    getObjectRequest.getObjectRequest().versionId(versionId);
                }, Collections.emptyList())
        );

        // Server-side encryption fields.
        put("sseCustomerAlgorithm",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    String sseCustomerAlgorithm = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(sseCustomerAlgorithm,
                            "sseCustomerAlgorithm");
                    getObjectRequest.getObjectRequest().sseCustomerAlgorithm(sseCustomerAlgorithm);
                }, Collections.emptyList())
        );

        put("sseCustomerKey",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // The key is taken as text, and its bytes in the runtime's default charset are
                    // Base64-encoded to form the key value.
                    String sseCustomerKey = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(sseCustomerKey, "sseCustomerKey");
                    getObjectRequest.getObjectRequest().sseCustomerKey(
                            BinaryUtils.toBase64(sseCustomerKey.getBytes(Charset.forName(RuntimeServiceImpl.getDefaultCharset()))));
                    // The digest is computed over the same bytes so that it matches the key; for
                    // example, a 32-character ASCII key gives 32 bytes, a 44-character Base64 key,
                    // and a 24-character Base64 form of its 16-byte MD5.
                    getObjectRequest.getObjectRequest().sseCustomerKeyMD5(Md5Utils.md5AsBase64(
                            sseCustomerKey.getBytes(Charset.forName(RuntimeServiceImpl.getDefaultCharset()))));
                }, Collections.emptyList())
        );

        put("requestPayer",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // Enum.valueOf needs the exact constant name with matching case, such as
                    // REQUESTER; any other text throws IllegalArgumentException.
                    getObjectRequest.getObjectRequest().requestPayer(RequestPayer.valueOf(cast.getStringProperty(val)));
                }, Collections.emptyList())
        );

        put("partNumber",
                new ConsumerValidator<T>((getObjectRequest, val) -> {
                    // The part number is passed on as the Integer from getIntegerProperty, with no
                    // range check here.
                    getObjectRequest.getObjectRequest().partNumber(cast.getIntegerProperty(val));
                }, Collections.emptyList())
        );
    }
}
