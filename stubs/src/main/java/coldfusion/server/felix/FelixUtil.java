package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** Stand-in for the ColdFusion server's FelixUtil: registers and unregisters a module's service. */
public final class FelixUtil {

    private FelixUtil() {
    }

    public static ServiceRegistration<?> startBundle(BundleContext context, String bundleName, String serviceClassName,
            Object service, Dictionary props) {
        return context.registerService(serviceClassName, service, props);
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
