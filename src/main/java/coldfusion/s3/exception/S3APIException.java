package coldfusion.s3.exception;

/**
 * Runtime exception for failures of S3 API operations
 */
public class S3APIException extends RuntimeException {
    /**
     * Unchecked, so S3 calls can propagate it without declaring it. The cause is kept.
     */
    public S3APIException(String message, Throwable ex) {
        super(message, ex);
    }
}
