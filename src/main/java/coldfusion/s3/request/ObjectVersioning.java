/*
 * Holds inputs for a bucket versioning call: the bucket name, content MD5, mfa and mfaDelete
 * strings, a BucketVersioningStatus and an SDK VersioningConfiguration. VersionConsumer fills
 * contentMD5, mfa and mfaDelete from keyed values. The other fields are set through their setters.
 */
package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.VersioningConfiguration;

/**
 * S3Request declares no members, so extending it adds no behavior.
 */
public class ObjectVersioning extends S3Request {
    private String bucket;
    private String contentMD5;
    private String mfa;
    /**
     * Kept as a free-form String, separate from the status enum, with no conversion here.
     */
    private String mfaDelete;
    private BucketVersioningStatus status;
    /**
     * Null until set, and not derived from the status or mfa fields.
     */
    private VersioningConfiguration versioningConfiguration;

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

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }

    public String getMfaDelete() {
        return mfaDelete;
    }

    public void setMfaDelete(String mfaDelete) {
        this.mfaDelete = mfaDelete;
    }

    public BucketVersioningStatus getStatus() {
        return status;
    }

    public void setStatus(BucketVersioningStatus status) {
        this.status = status;
    }

    public VersioningConfiguration getVersioningConfiguration() {
        return versioningConfiguration;
    }

    public void setVersioningConfiguration(VersioningConfiguration versioningConfiguration) {
        this.versioningConfiguration = versioningConfiguration;
    }
}
