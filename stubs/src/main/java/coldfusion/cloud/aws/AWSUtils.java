package coldfusion.cloud.aws;

/** Stand-in for the ColdFusion server's AWSUtils: only a base class here. */
public class AWSUtils {
}
