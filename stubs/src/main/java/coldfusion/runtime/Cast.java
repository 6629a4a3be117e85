package coldfusion.runtime;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for the ColdFusion server's Cast: the few value conversions the module uses. */
public final class Cast {

    private Cast() {
    }

    public static List _List(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return (List) value;
    }

    public static Map _Map(Object value) {
        return (Map) value;
    }

    public static String _String(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static boolean _boolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = String.valueOf(value).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return false;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert \"" + s + "\" to a boolean");
        }
    }

    public static byte[] _Binary(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return String.valueOf(value).getBytes(Charset.forName(RuntimeServiceImpl.getDefaultCharset()));
    }

    /** Converts an argument to the parameter type of the method it is passed to, for the simple types. */
    public static Object _castForInvokeGen(Object value, Class type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return _String(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return _boolean(value);
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(_String(value).trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(_String(value).trim());
        }
        if (type == Struct.class) {
            if (value instanceof Struct) {
                return value;
            }
            Struct struct = new Struct();
            struct.putAll(_Map(value));
            return struct;
        }
        if (type == Map.class) {
            return _Map(value);
        }
        if (type == List.class) {
            return _List(value);
        }
        return value;
    }
}
