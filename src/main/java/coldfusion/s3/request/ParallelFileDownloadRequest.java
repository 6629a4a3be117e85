package coldfusion.s3.request;

/**
 * This class holds the parameters required for downloading file
 * from the S3 bucket in chunks
 */
public class ParallelFileDownloadRequest extends DownloadFileRequest {

    /**
     * Size of each chunk in bytes. It is 0 when never set.
     */
    private int chunkLengthInBytes;

    public int getChunkLengthInBytes() {
        return chunkLengthInBytes;
    }

    public void setChunkLengthInBytes(int chunkLengthInBytes) {
        this.chunkLengthInBytes = chunkLengthInBytes;
    }
}
