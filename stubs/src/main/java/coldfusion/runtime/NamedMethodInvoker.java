package coldfusion.runtime;

import java.util.Map;

/** Stand-in for the ColdFusion server's NamedMethodInvoker: calls one method of a target with named arguments. */
@FunctionalInterface
public interface NamedMethodInvoker<T> {

    Object invoke(T target, Map args) throws Throwable;
}
