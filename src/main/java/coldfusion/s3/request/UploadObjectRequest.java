/*
 * Adds the object to upload, a type string and a custom-serializer flag. The SDK builder and the
 * MD5 flag come from AbstractPutObjectRequest.
 */
package coldfusion.s3.request;

/**
 * This class holds the parameters required for uploading objects
 * to the S3 bucket
 */
public class UploadObjectRequest extends AbstractPutObjectRequest {

    /**
     * Typed as Object, so any value is accepted, and no conversion happens here.
     */
    private Object inputObject;
    private String type;
    private boolean useCustomSerializer;

    public Object getInputObject() {
        return inputObject;
    }

    public void setInputObject(Object inputObject) {
        this.inputObject = inputObject;
    }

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
