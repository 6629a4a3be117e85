/*
 * Holds inputs for a multipart file upload: the source file path, part size, timeout in seconds, a
 * content MD5 string and a validation flag. It also holds an SDK CreateMultipartUploadRequest
 * builder, created with the object.
 */
package coldfusion.s3.request;

import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;

public class FileMultipartUploadRequest {

    private String srcFile;
    /**
     * An Integer, so getPartSize returns null until set. The setter takes an int, so the field
     * cannot be reset to null.
     */
    private Integer partSize;
    /**
     * Primitive, so it reads 0 until setTimeOutInSeconds is called.
     */
    private int timeOutInSeconds;
    private String contentMd5;
    private CreateMultipartUploadRequest.Builder partUploadRequest = CreateMultipartUploadRequest.builder();
    private boolean validateContentMD5;

    public String getSrcFile() {
        return srcFile;
    }

    public Integer getPartSize() {
        return partSize;
    }

    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public void setContentMd5(String contentMd5) {
        this.contentMd5 = contentMd5;
    }

    public int getTimeOutInSeconds() {
        return timeOutInSeconds;
    }

    public void setTimeOutInSeconds(int timeOutInSeconds) {
        this.timeOutInSeconds = timeOutInSeconds;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public CreateMultipartUploadRequest.Builder getPartUploadRequest() {
        return partUploadRequest;
    }


    /**
     * The Boolean argument is unboxed into the primitive field, so it must not be null.
     */
    public void setValidateContentMD5(Boolean validateContentMD5) {
        this.validateContentMD5 = validateContentMD5;
    }

    public boolean isValidateContentMD5() {
        return validateContentMD5;
    }
}
