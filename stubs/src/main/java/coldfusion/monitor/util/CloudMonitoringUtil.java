package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttributeList;

/** Stand-in for the ColdFusion server's CloudMonitoringUtil: monitoring is not rebuilt, nothing is recorded. */
public final class CloudMonitoringUtil {

    private CloudMonitoringUtil() {
    }

    public static void onCloudFunctionEnd(String functionName, String action, String statusCode,
            TagAttributeList tagAttributeList) {
    }

    public static void onCloudFunctionEnd(String functionName, String action, String statusCode, String extra,
            String key, TagAttributeList tagAttributeList) {
    }
}
