package coldfusion.cloud.aws.config;

import coldfusion.cloud.config.AbstractCloudConfig;

/** Stand-in for the ColdFusion server's AWSServiceConfig: the base of an AWS service's configuration. */
public class AWSServiceConfig extends AbstractCloudConfig {
}
