package coldfusion.runtime;

import java.util.HashMap;

/** Stand-in for the ColdFusion server's InvokeNamedMethodInvocationMap: method name to its invoker. */
public class InvokeNamedMethodInvocationMap<T> extends HashMap<String, NamedMethodInvoker<T>> {
}
