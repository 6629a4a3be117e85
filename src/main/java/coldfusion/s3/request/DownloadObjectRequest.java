package coldfusion.s3.request;

/**
 * This class holds the parameters required for downloading objects
 * from the S3 bucket
 */
public class DownloadObjectRequest extends AbstractGetObjectRequest {

    /**
     * Null until set. Object location comes from the inherited builder.
     */
    private String type;
    /**
     * Defaults to false.
     */
    private boolean useCustomSerializer;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUseCustomSerializer() {
        return useCustomSerializer;
    }

    public void setUseCustomSerializer(boolean useCustomSerializer) {
        this.useCustomSerializer = useCustomSerializer;
    }
}
