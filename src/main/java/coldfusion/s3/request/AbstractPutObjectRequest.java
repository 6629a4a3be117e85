package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Base class for any API requiring Put operation on object in the bucket.
 */
public abstract class AbstractPutObjectRequest {
    /**
     * Off unless set explicitly.
     */
    private boolean validateContentMD5 = false;
    /**
     * One builder per request, returned for in-place filling. Subclasses may override the getter
     * to return a different builder.
     */
    private PutObjectRequest.Builder putObjectRequest = PutObjectRequest.builder();

    //getPutObjectRequest returns the S3 SDK builder object which has all the required parameters expected to be passed to the API
    public PutObjectRequest.Builder getPutObjectRequest() {
        return putObjectRequest;
    }

    public boolean isValidateContentMD5() {
        return validateContentMD5;
    }

    public void setValidateContentMD5(boolean validateContentMD5) {
        this.validateContentMD5 = validateContentMD5;
    }
}
