/*
 * getServiceProducer always returns the shared S3ServiceProducer.INSTANCE. getServiceConfig
 * creates a new S3ServiceConfig, fills it from the given Struct through ValidatorFiller with a new
 * S3ServiceConfigConsumer, and returns it as an AbstractCloudConfig.
 */
package coldfusion.s3.module;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.runtime.Struct;
import coldfusion.s3.S3ServiceConfig;
import coldfusion.s3.S3ServiceProducer;
import coldfusion.s3.consumer.S3ServiceConfigConsumer;

public class S3ModuleServiceImpl implements S3ModuleService {

    @Override
    public CloudServiceProducer getServiceProducer() {
        return S3ServiceProducer.INSTANCE;
    }

    @Override
    public AbstractCloudConfig getServiceConfig(Struct struct) {
        S3ServiceConfig serviceConfig = new S3ServiceConfig();
        ValidatorFiller.INSTANCE.fillObject(serviceConfig, struct, new S3ServiceConfigConsumer());
        return serviceConfig;
    }

}
