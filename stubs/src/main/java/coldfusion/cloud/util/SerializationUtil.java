package coldfusion.cloud.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.runtime.Struct;

/**
 * Stand-in for the ColdFusion server's SerializationUtil: turns values into text and back. Only the
 * "json" type is supported here (through Jackson); objects come back as Structs and arrays as Lists.
 */
public final class SerializationUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializationUtil() {
    }

    public static String Serialize(Object value, String type, boolean useCustomSerializer) {
        checkType(type);
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new ValidationException("The value cannot be serialized to JSON: " + e.getOriginalMessage());
        }
    }

    public static Object Deserialize(String text, String type, boolean useCustomSerializer) {
        checkType(type);
        try {
            return toCfml(MAPPER.readValue(text, Object.class));
        } catch (JsonProcessingException e) {
            throw new ValidationException("The value is not valid JSON: " + e.getOriginalMessage());
        }
    }

    private static void checkType(String type) {
        if (!"json".equalsIgnoreCase(type)) {
            throw new ValidationException("Unsupported serialization type: " + type);
        }
    }

    private static Object toCfml(Object value) {
        if (value instanceof Map) {
            Struct struct = new Struct();
            ((Map<?, ?>) value).forEach((k, v) -> struct.put(k, toCfml(v)));
            return struct;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toCfml(v)));
            return list;
        }
        return value;
    }
}
