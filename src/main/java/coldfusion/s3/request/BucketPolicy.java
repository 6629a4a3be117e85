/*
 * Plain holder for a bucket policy request: the bucket name, a content MD5 string, the policy text
 * and a confirm-remove-self-access flag. Getters and setters store values without checks.
 */
package coldfusion.s3.request;

public class BucketPolicy {
    private String bucket;
    private String contentMD5;
    /**
     * A Boolean wrapper, so it stays null until set instead of defaulting to false.
     */
    private Boolean confirmRemoveSelfBucketAccess;
    private String policy;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }

    public Boolean getConfirmRemoveSelfBucketAccess() {
        return confirmRemoveSelfBucketAccess;
    }

    public void setConfirmRemoveSelfBucketAccess(Boolean confirmRemoveSelfBucketAccess) {
        this.confirmRemoveSelfBucketAccess = confirmRemoveSelfBucketAccess;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }
}
