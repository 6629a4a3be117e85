/*
 * Holds the key, version id, Content-MD5 value and tag list of one object-tagging request as plain
 * get/set properties. The tags use the AWS SDK's S3 Tag model, and each setter stores its argument
 * as given, with no check and no copy.
 */
package coldfusion.s3.request;

import java.util.List;

import software.amazon.awssdk.services.s3.model.Tag;

public class ObjectTagging {
    private String key;
    private String versionId;
    private String contentMD5;
    private List<Tag> tags;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
