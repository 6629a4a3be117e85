package coldfusion.cloud.util;

import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in for the ColdFusion server's ConsumerValidator: sets one field on a target, with its validators. */
public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> consumer;
    private final List<?> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<?> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    public BiConsumer<T, Object> getConsumer() {
        return consumer;
    }

    public List<?> getValidators() {
        return validators;
    }
}
