package coldfusion.osgi.services;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/** Stand-in for the ColdFusion server's S3ModuleService: what the S3 module offers the server through OSGi. */
public interface S3ModuleService {

    CloudServiceProducer getServiceProducer();

    AbstractCloudConfig getServiceConfig(Struct config);
}
