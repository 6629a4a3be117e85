package coldfusion.runtime;

import java.nio.charset.Charset;

/** Stand-in for the ColdFusion server's CfJspPage: a binary conversion and the unsupported-method error. */
public abstract class CfJspPage {

    public static byte[] _Binary(Object value, String charset) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        String name = charset != null ? charset : RuntimeServiceImpl.getDefaultCharset();
        return String.valueOf(value).getBytes(Charset.forName(name));
    }

    /** Thrown when a method name (or its argument count) is not supported by the object it is called on. */
    public static class UnsupportedBaseTypeException extends RuntimeException {
        public UnsupportedBaseTypeException(String methodName, Object target) {
            super("The method " + methodName + " is not supported by "
                    + (target == null ? "null" : target.getClass().getName()) + " with these arguments.");
        }
    }
}
