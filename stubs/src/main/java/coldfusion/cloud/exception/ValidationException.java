package coldfusion.cloud.exception;

/** Stand-in for the ColdFusion server's ValidationException: a request value is missing or not valid. */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
