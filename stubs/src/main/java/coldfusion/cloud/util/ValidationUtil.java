package coldfusion.cloud.util;

import coldfusion.cloud.exception.ValidationException;

/** Stand-in for the ColdFusion server's ValidationUtil: checks on single field values. */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    public static void validNonBlankString(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new ValidationException("The field " + fieldName + " must not be blank.");
        }
    }

    public static void validNumberInRange(long value, long min, long max, String fieldName) {
        if (value < min || value > max) {
            throw new ValidationException("The field " + fieldName + " must be between " + min + " and " + max + ".");
        }
    }
}
