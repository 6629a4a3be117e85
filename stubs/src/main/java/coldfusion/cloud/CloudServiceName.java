package coldfusion.cloud;

/** Stand-in for the ColdFusion server's CloudServiceName. */
public enum CloudServiceName {
    S3
}
