package coldfusion.cloud.consumer;

import coldfusion.cloud.aws.config.AWSServiceConfig;
import coldfusion.cloud.util.ConsumerMap;

/** Stand-in for the ColdFusion server's AbstractAwsServiceConfigConsumer: the consumers of an AWS service's config. */
public abstract class AbstractAwsServiceConfigConsumer<T extends AWSServiceConfig> extends ConsumerMap<T> {

    protected AbstractAwsServiceConfigConsumer() {
        super();
    }
}
