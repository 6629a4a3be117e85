package coldfusion.s3.request;

/**
 * Generic class for all S3 APIs
 */
public abstract class S3Request {
}
