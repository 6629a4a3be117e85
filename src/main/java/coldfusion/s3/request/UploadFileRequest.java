package coldfusion.s3.request;

/**
 * This class holds the parameters required for uploading a file
 * to the S3 bucket
 */
public class UploadFileRequest extends AbstractPutObjectRequest {

    private String srcFile;

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }
}
