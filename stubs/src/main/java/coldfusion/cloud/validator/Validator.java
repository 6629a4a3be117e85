package coldfusion.cloud.validator;

/** Stand-in for the ColdFusion server's field validators: checks the value given for a field. */
public interface Validator {

    void validate(String fieldName, Object value);
}
