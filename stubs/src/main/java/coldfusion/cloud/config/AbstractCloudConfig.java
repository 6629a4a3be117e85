package coldfusion.cloud.config;

/** Stand-in for the ColdFusion server's AbstractCloudConfig: the base of a cloud service's configuration. */
public abstract class AbstractCloudConfig {
}
