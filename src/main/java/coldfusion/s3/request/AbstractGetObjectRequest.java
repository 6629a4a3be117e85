package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Base class for any API requiring Get operation on object in the bucket.
 */
public abstract class AbstractGetObjectRequest {
    /**
     * Each request owns one builder. Callers fill it in place through the getter, since there is
     * no setter.
     */
    private GetObjectRequest.Builder objectRequest = GetObjectRequest.builder();

    //Returns the GetObjectRequest builder holding the input parameters
    public GetObjectRequest.Builder getObjectRequest() {
        return objectRequest;
    }
}
