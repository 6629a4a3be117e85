/*
 * Holds the inputs for deleting a bucket. These are an SDK DeleteBucketRequest builder plus
 * options kept beside it: a force-delete flag, the request payer, a governance-retention bypass
 * and an mfa string, each with a plain getter and setter.
 */
package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

/**
 * The class has the attributes required to perform delete operation on buckets.
 */
public class BucketDeleteRequest {


    /**
     * Built eagerly, so the getter returns a usable builder unless setDeleteBucketRequest has
     * replaced it.
     */
    private DeleteBucketRequest.Builder deleteBucketRequest = DeleteBucketRequest.builder();
    /**
     * Primitive and false by default, so it is never null.
     */
    private boolean forceDelete = false;
    private RequestPayer requestPayer;
    /**
     * A Boolean wrapper, so null means not set, which differs from an explicit false.
     */
    private Boolean bypassGovernanceRetention;
    private String mfa;

    public DeleteBucketRequest.Builder getDeleteBucketRequest() {
        return deleteBucketRequest;
    }

    public void setDeleteBucketRequest(DeleteBucketRequest.Builder deleteBucketRequest) {
        this.deleteBucketRequest = deleteBucketRequest;
    }

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }

    public void setRequestPayer(RequestPayer requestPayer) {
        this.requestPayer = requestPayer;
    }

    public RequestPayer getRequestPayer() {
        return requestPayer;
    }

    public Boolean getBypassGovernanceRetention() {
        return bypassGovernanceRetention;
    }

    public void setBypassGovernanceRetention(Boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
    }

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }
}
