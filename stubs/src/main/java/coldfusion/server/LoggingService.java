package coldfusion.server;

import coldfusion.log.Logger;

/** Stand-in for the ColdFusion server's LoggingService: hands out named loggers. */
public class LoggingService {

    public Logger getLogger(String name) {
        return new Logger(name);
    }
}
