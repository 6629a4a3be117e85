/*
 * Starts an embedded Felix OSGi framework and calls S3ModuleActivator's start and stop directly
 * with the framework's own bundle context, without installing the activator as a bundle. It checks
 * that an S3ModuleService backed by S3ModuleServiceImpl is registered after start and gone after
 * stop.
 */
package coldfusion.s3.module;

import coldfusion.osgi.services.S3ModuleService;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class S3ModuleActivatorTest {

    @Test
    void startRegistersTheServiceAndStopRemovesIt() throws Exception {
        // A fresh temporary storage directory, cleaned on first init, keeps bundles cached by
        // earlier runs out of this framework.
        Felix felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            S3ModuleActivator activator = new S3ModuleActivator();
            activator.start(context);
            assertInstanceOf(S3ModuleServiceImpl.class,
                    context.getService(context.getServiceReference(S3ModuleService.class)));
            activator.stop(context);
            // getServiceReference gives null once no service is registered under the interface, so
            // this proves stop unregistered it.
            assertNull(context.getServiceReference(S3ModuleService.class));
        } finally {
            felix.stop();
            // Felix stops asynchronously, so this blocks for up to ten seconds until the framework
            // is really down.
            felix.waitForStop(10000);
        }
    }
}
