package standin;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.Struct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Stand-in for the ColdFusion server's part: starts OSGi and the module's activator, takes
 * S3ModuleService from the registry, gets a service handle and calls it by name, as a CFML page would.
 */
public class Host {

    static final String ACTIVATOR = "coldfusion.s3.module.S3ModuleActivator";

    public static void main(String[] args) throws Throwable {
        S3Server server = null;
        // An S3 server of its own starts only when neither the environment nor a system property
        // names an S3 endpoint, so the module then talks to a local process.
        if (System.getenv("AWS_ENDPOINT_URL_S3") == null && System.getProperty("aws.endpointUrlS3") == null) {
            server = new S3Server(0);
            System.setProperty("aws.endpointUrlS3", server.getEndpoint());
        }
        Felix felix = new Felix(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext context = felix.getBundleContext();
        // The activator is loaded from the classpath and started directly with the framework's
        // context, not installed as a bundle.
        BundleActivator activator = (BundleActivator) Class.forName(ACTIVATOR).getDeclaredConstructor().newInstance();
        activator.start(context);
        try {
            S3ModuleService module = context.getService(context.getServiceReference(S3ModuleService.class));
            // A fixed, made-up key pair and region take the place of credentials a CFML page would
            // pass.
            AWSCredential credential = new AWSCredential("AKIDSTANDIN", "standin-secret", null, "us-east-1");
            AbstractCloudConfig config = module.getServiceConfig(struct("s3Configuration", struct("pathStyleAccessEnabled", true)));
            CloudService service = module.getServiceProducer().getServiceHandle(credential, config);
            run((NamedInvokable) service);
        } finally {
            activator.stop(context);
            felix.stop();
            felix.waitForStop(10000);
            if (server != null) {
                server.stop();
            }
        }
        System.exit(0);
    }

    private static void run(NamedInvokable service) throws Throwable {
        String bucketName = "standin-host-" + System.currentTimeMillis();
        File file = File.createTempFile("standin-host", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "Hello from a file".getBytes(StandardCharsets.UTF_8));

        NamedInvokable bucket = (NamedInvokable) call(service, "createBucket", "createBucketRequest", struct("bucket", bucketName));
        bucket = (NamedInvokable) call(service, "bucket", "bucket", bucketName);
        call(bucket, "uploadObject", "uploadRequest", struct("key", "greeting.json", "type", "json",
                "object", struct("text", "Hello, S3", "numbers", List.of(1, 2, 3))));
        call(bucket, "uploadFile", "srcFile", file.getAbsolutePath(), "key", "hello.txt");
        call(bucket, "listAll");
        call(bucket, "downloadObject", "downloadRequest", struct("key", "greeting.json", "type", "json"));
        call(bucket, "delete", "key", "greeting.json");
        call(bucket, "delete", "key", "hello.txt");
        call(service, "delete", "bucket", bucketName);
        call(service, "listAll");
    }

    private static Object call(NamedInvokable target, String method, Object... namesAndValues) throws Throwable {
        Object result = target.invoke(method, struct(namesAndValues), null);
        System.out.println(method + struct(namesAndValues) + " -> " + result);
        return result;
    }

    /** A struct of the given names and values, in order. */
    public static Struct struct(Object... namesAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            struct.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return struct;
    }
}
