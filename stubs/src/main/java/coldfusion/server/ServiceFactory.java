package coldfusion.server;

/** Stand-in for the ColdFusion server's ServiceFactory: only the logging service. */
public final class ServiceFactory {

    private static final LoggingService LOGGING_SERVICE = new LoggingService();

    private ServiceFactory() {
    }

    public static LoggingService getLoggingService() {
        return LOGGING_SERVICE;
    }
}
