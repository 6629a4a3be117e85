package coldfusion.runtime;

import java.util.Map;

import jakarta.servlet.jsp.PageContext;

/** Stand-in for the ColdFusion server's NamedInvokable: an object whose methods CFML calls by name with named arguments. */
public interface NamedInvokable {

    Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable;
}
