/*
 * Plain holder for uploading a directory: the source directory path, a key prefix, and whether
 * nested directories are included. It holds no SDK builder.
 */
package coldfusion.s3.request;

/**
 * This class holds the parameters required for uploading a directory
 * to the S3 bucket
 */
public class UploadDirectoryS3Request {

    private String prefix;
    private String srcDirectory;
    /**
     * Primitive, so nested directories are excluded until set to true.
     */
    private boolean uploadNestedDirectory;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSrcDirectory() {
        return srcDirectory;
    }

    public void setSrcDirectory(String srcDirectory) {
        this.srcDirectory = srcDirectory;
    }

    public boolean isUploadNestedDirectory() {
        return uploadNestedDirectory;
    }

    public void setUploadNestedDirectory(boolean uploadNestedDirectory) {
        this.uploadNestedDirectory = uploadNestedDirectory;
    }
}
