package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;

/**
 * This class holds the parameters required for copying an object
 * from a source bucket to the S3 bucket
 */
public class ObjectCopyRequest {

    private String sourceBucket;
    private String sourceKey;
    private CopyObjectRequest.Builder objectCopyRequest = CopyObjectRequest.builder();

    //Returns the CopyObjectRequest builder holding the input parameters
    public CopyObjectRequest.Builder getObjectCopyRequest() {
        return objectCopyRequest;
    }

    public String getSourceBucket() {
        return sourceBucket;
    }

    public void setSourceBucket(String sourceBucket) {
        this.sourceBucket = sourceBucket;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }
}
