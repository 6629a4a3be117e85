package coldfusion.cloud.validator;

import coldfusion.cloud.exception.ValidationException;

/** Stand-in for the ColdFusion server's NotNullValidator: the field must be given and not null. */
public enum NotNullValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String fieldName, Object value) {
        if (value == null) {
            throw new ValidationException("The field " + fieldName + " is required.");
        }
    }
}
