package coldfusion.runtime;

/** Stand-in for the ColdFusion server's RuntimeServiceImpl: only the default charset. */
public final class RuntimeServiceImpl {

    private RuntimeServiceImpl() {
    }

    public static String getDefaultCharset() {
        return "UTF-8";
    }
}
