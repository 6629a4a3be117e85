package coldfusion.log;

import java.util.logging.Level;

/** Stand-in for the ColdFusion server's Logger: writes through java.util.logging. */
public class Logger {

    private final java.util.logging.Logger delegate;

    public Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public void debug(Object message) {
        delegate.log(Level.FINE, String.valueOf(message));
    }

    public void info(Object message) {
        delegate.log(Level.INFO, String.valueOf(message));
    }

    public void info(Object message, Throwable t) {
        delegate.log(Level.INFO, String.valueOf(message), t);
    }

    public void error(Object message, Throwable t) {
        delegate.log(Level.SEVERE, String.valueOf(message), t);
    }
}
