package coldfusion.cloud.validator;

/** Stand-in for the ColdFusion server's FieldValidationFailedException: a field's value has the wrong type. */
public class FieldValidationFailedException extends RuntimeException {

    public FieldValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
