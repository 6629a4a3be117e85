package coldfusion.s3;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.NamedInvokable;
import coldfusion.s3.module.S3ModuleServiceImpl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.S3Server;

import static standin.Host.struct;

/**
 * Reaches the module as the server does: service config, service handle, then calls by name,
 * against one S3 stand-in for the whole test JVM.
 */
public final class S3TestSupport {

    private static final AtomicInteger BUCKETS = new AtomicInteger();
    private S3TestSupport() {
    }

    private static final S3ModuleServiceImpl MODULE = new S3ModuleServiceImpl();
    private static S3Server server;
    private static AbstractCloudConfig config;

    /**
     * Synchronized so that concurrent callers start only one server.
     */
    static synchronized S3ServiceImpl service() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port.
                server = new S3Server(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Must be set before the first handle is built so its client points at the local
            // server. Path-style access keeps the bucket name out of the host name.
            System.setProperty("aws.endpointUrlS3", server.getEndpoint());
            config = MODULE.getServiceConfig(struct("s3Configuration", struct("pathStyleAccessEnabled", true)));
        }
        // The producer returns the handle kept for an equal credential and config, so every test
        // shares one service.
        CloudService handle = MODULE.getServiceProducer().getServiceHandle(credential(), config);
        return (S3ServiceImpl) handle;
    }

    static AWSCredential credential() {
        return new AWSCredential("AKIDSTANDIN", "standin-secret", null, "us-east-1");
    }

    /** Calls a method by name with named arguments, as a CFML page does. */
    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String method, Object... namesAndValues) {
        try {
            return (T) ((NamedInvokable) target).invoke(method, struct(namesAndValues), null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new bucket, with a name of its own, opened through bucket(name, true). */
    static BucketReference newBucket(S3ServiceImpl service) {
        return call(service, "bucket", "bucketName", newBucketName(), "createIfNotExists", true);
    }

    static String newBucketName() {
        // The counter keeps names unique within the JVM, and the nanoTime suffix varies them
        // between runs. Only lowercase letters, digits and hyphens are used, as bucket names
        // require.
        return "bucket-" + BUCKETS.incrementAndGet() + "-" + System.nanoTime() % 100000;
    }

    static Object get(Object struct, String name) {
        return ((Map<?, ?>) struct).get(name);
    }
}
