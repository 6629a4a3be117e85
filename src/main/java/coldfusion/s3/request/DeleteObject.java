/*
 * Plain holder for one object deletion: the key, mfa, version id, request payer and
 * governance-retention bypass. Each field is read and written through a getter and setter without
 * checks.
 */
package coldfusion.s3.request;

public class DeleteObject {
    private String key;
    private String mfa;
    private String versionId;
    /**
     * Kept as a String, unlike BucketDeleteRequest, which stores the SDK RequestPayer type.
     */
    private String requestPayer;
    /**
     * Null until set, so "not given" can be told apart from false.
     */
    private Boolean bypassGovernanceRetention;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMfa() {
        return mfa;
    }

    public void setMfa(String mfa) {
        this.mfa = mfa;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getRequestPayer() {
        return requestPayer;
    }

    public void setRequestPayer(String requestPayer) {
        this.requestPayer = requestPayer;
    }

    public Boolean getBypassGovernanceRetention() {
        return bypassGovernanceRetention;
    }

    public void setBypassGovernanceRetention(Boolean bypassGovernanceRetention) {
        this.bypassGovernanceRetention = bypassGovernanceRetention;
    }
}
