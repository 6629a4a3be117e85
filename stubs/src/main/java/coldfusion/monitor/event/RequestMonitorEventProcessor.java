package coldfusion.monitor.event;

import java.util.Map;

/** Stand-in for the ColdFusion server's RequestMonitorEventProcessor: monitoring is not rebuilt, nothing is recorded. */
public final class RequestMonitorEventProcessor {

    private RequestMonitorEventProcessor() {
    }

    public static void onFunctionStart(String functionName, boolean cloudFunction) {
    }

    public static void onFunctionEnd(String functionName, Object result, Map<String, String> tagAttributes,
            boolean cloudFunction) {
    }
}
