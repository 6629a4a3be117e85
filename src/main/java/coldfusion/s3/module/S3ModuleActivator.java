/*
 * OSGi activator for the "awss3" bundle. start registers a new S3ModuleServiceImpl under the
 * S3ModuleService interface name through FelixUtil and keeps the returned registration. stop
 * passes that registration to FelixUtil with the same bundle name, so it relies on an earlier
 * start.
 */
package coldfusion.s3.module;

import coldfusion.osgi.services.S3ModuleService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator class for registering the bundle and service specific to this module
 */

public class S3ModuleActivator implements BundleActivator {
    private ServiceRegistration serviceReg;
    private String bundleName = "awss3";

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        serviceReg = FelixUtil.startBundle(bundleContext, bundleName, S3ModuleService.class.getName(), new S3ModuleServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        FelixUtil.stopBundle(bundleName, bundleContext, serviceReg);
    }
}
