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
            Object value = valueOf(map, field.getKey());
            for (Object validator : field.getValue().getValidators()) {
                if (validator instanceof Validator) {
                    ((Validator) validator).validate(field.getKey(), value);
                }
            }
        }
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ConsumerValidator<T> consumer = consumerOf(consumers, String.valueOf(entry.getKey()));
            if (consumer != null) {
                consumer.getConsumer().accept(target, entry.getValue());
            }
        }
    }

    private static Object valueOf(Map map, String name) {
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (name.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static <T> ConsumerValidator<T> consumerOf(ConsumerMap<T> consumers, String name) {
        ConsumerValidator<T> consumer = consumers.get(name);
        if (consumer != null) {
            return consumer;
        }
        for (Map.Entry<String, ConsumerValidator<T>> field : consumers.entrySet()) {
            if (field.getKey().equalsIgnoreCase(name)) {
                return field.getValue();
            }
        }
        return null;
    }
}
