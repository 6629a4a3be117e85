package coldfusion.cloud.util;

import java.util.HashMap;

/** Stand-in for the ColdFusion server's ConsumerMap: field name to the consumer that sets it on a target. */
public class ConsumerMap<T> extends HashMap<String, ConsumerValidator<T>> {
}
