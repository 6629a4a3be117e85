package coldfusion.s3.request;

/**
 * This class holds the parameters required for downloading file
 * from the S3 bucket
 */
public class DownloadFileRequest extends AbstractGetObjectRequest {

    /**
     * Destination file path. The object to read comes from the inherited GetObjectRequest builder.
     */
    private String destinationFile;

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }
}
