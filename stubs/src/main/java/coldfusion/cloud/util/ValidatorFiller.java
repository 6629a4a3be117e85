package coldfusion.cloud.util;

import java.util.Map;

import coldfusion.cloud.validator.Validator;

/**
 * Stand-in for the ColdFusion server's ValidatorFiller: runs each field's validators, then hands every
 * entry of a request map to the consumer of that field (names matched without regard to case).
 */
public enum ValidatorFiller {
    INSTANCE;

    public <T> void fillObject(T target, Map map, ConsumerMap<T> consumers) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, ConsumerValidator<T>> field : consumers.entrySet()) {
            if (field.getValue().getValidators() == null) {
                continue;
            }
            Object value = lookup((Map<?, ?>) map, field.getKey());
            for (Object validator : field.getValue().getValidators()) {
                if (validator instanceof Validator) {
                    ((Validator) validator).validate(field.getKey(), value);
                }
            }
        }
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ConsumerValidator<T> consumer = lookup(consumers, String.valueOf(entry.getKey()));
            if (consumer != null) {
                consumer.getConsumer().accept(target, entry.getValue());
            }
        }
    }

    /** The value under name, matched exactly first, then without regard to case. */
    private static <V> V lookup(Map<?, V> map, String name) {
        V value = map.get(name);
        if (value != null) {
            return value;
        }
        for (Map.Entry<?, V> entry : map.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }
}
