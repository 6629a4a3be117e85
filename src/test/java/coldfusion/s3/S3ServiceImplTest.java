/*
 * Tests the service-level entry points of S3ServiceImpl: the shared handle, creating and opening
 * buckets as BucketReference or BucketAsRootReference, listing, deletion, a bucket's location, and
 * how calls by name reject unknown methods, extra arguments and blank names. Every test uses the
 * handle from S3TestSupport.service() and fresh names from newBucketName, so one test's buckets do
 * not clash with another's.
 */
package coldfusion.s3;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.runtime.CfJspPage;
import coldfusion.s3.exception.S3APIException;
import coldfusion.s3.module.S3ModuleServiceImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static coldfusion.s3.S3TestSupport.call;
import static coldfusion.s3.S3TestSupport.get;
import static coldfusion.s3.S3TestSupport.newBucket;
import static coldfusion.s3.S3TestSupport.newBucketName;
import static coldfusion.s3.S3TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Host.struct;

class S3ServiceImplTest {

    private final S3ServiceImpl service = service();

    /**
     * True when listAll holds a bucket map whose name equals bucketName.
     */
    private boolean listed(String bucketName) {
        List<Map<?, ?>> buckets = call(service, "listAll");
        return buckets.stream().anyMatch(bucket -> bucketName.equals(bucket.get("name")));
    }

    @Test
    void serviceHandleIsKeptPerCredentialAndConfig() {
        // A second request with the same credential and config returns the very same handle.
        assertSame(service, service());
        S3ModuleServiceImpl module = new S3ModuleServiceImpl();
        AWSCredential noRegion = new AWSCredential("AKIDSTANDIN", "standin-secret", null, null);
        // A credential without a region is refused with a ValidationException when the handle is
        // made.
        assertThrows(ValidationException.class,
                () -> module.getServiceProducer().getServiceHandle(noRegion, module.getServiceConfig(struct())));
    }

    @Test
    void createBucketInItsFourForms() {
        // One name per create form: createBucket and bucket give a BucketReference, createRoot and
        // root a BucketAsRootReference.
        String[] names = {newBucketName(), newBucketName(), newBucketName(), newBucketName()};
        assertInstanceOf(BucketReference.class, call(service, "createBucket", "createBucketRequest", struct("bucket", names[0])));
        assertInstanceOf(BucketReference.class, call(service, "bucket", "bucketName", names[1], "createIfNotExists", true));
        assertInstanceOf(BucketAsRootReference.class, call(service, "createRoot", "createRootRequest", struct("bucket", names[2])));
        assertInstanceOf(BucketAsRootReference.class, call(service, "root", "rootName", names[3], "createIfNotExists", true));
        for (String name : names) {
            assertTrue(listed(name), name);
        }
        // Creating a bucket that already exists fails with an S3APIException.
        assertThrows(S3APIException.class, () -> call(service, "createBucket", "createBucketRequest", struct("bucket", names[0])));
    }

    @Test
    void openBucketInItsFourForms() {
        String name = newBucketName();
        call(service, "createBucket", "createBucketRequest", struct("bucket", name));
        assertInstanceOf(BucketReference.class, call(service, "bucket", "bucket", name));
        assertInstanceOf(BucketReference.class, call(service, "bucket", "bucket", struct("bucket", name)));
        assertInstanceOf(BucketAsRootReference.class, call(service, "root", "rootName", struct("bucket", name)));
        // root also accepts a plain name, and the result can be held as a RootReference.
        RootReference root = call(service, "root", "rootName", name);
        assertInstanceOf(BucketAsRootReference.class, root);

        // An upload through the root reference is listed through a bucket reference, so both reach
        // the same bucket.
        call(root, "uploadObject", "uploadRequest", struct("key", "through-root", "object", "value", "type", "json"));
        Map<?, ?> listing = call(call(service, "bucket", "bucket", name), "listAll");
        assertEquals("through-root", get(((List<?>) listing.get("response")).get(0), "key"));

        // Opening a missing bucket without createIfNotExists fails with a ValidationException, in
        // name and struct forms.
        assertThrows(ValidationException.class, () -> call(service, "bucket", "bucket", newBucketName()));
        assertThrows(ValidationException.class, () -> call(service, "root", "rootName", struct("bucket", newBucketName())));
    }

    @Test
    void listBucketsGivesNameAndCreationDate() {
        String name = newBucketName();
        call(service, "createBucket", "createBucketRequest", struct("bucket", name));
        List<Map<?, ?>> buckets = call(service, "listAll");
        Map<?, ?> bucket = buckets.stream().filter(b -> name.equals(b.get("name"))).findFirst().orElseThrow();
        assertNotNull(bucket.get("creationDate"));
    }

    @Test
    void deleteBucketByNameAndForced() {
        String empty = newBucketName();
        call(service, "createBucket", "createBucketRequest", struct("bucket", empty));
        // An empty bucket can be deleted by name alone.
        call(service, "delete", "bucket", empty);
        assertFalse(listed(empty));

        String full = newBucketName();
        BucketReference bucket = call(service, "bucket", "bucketName", full, "createIfNotExists", true);
        call(bucket, "uploadObject", "uploadRequest", struct("key", "a/b", "object", "x", "type", "json"));
        call(bucket, "uploadObject", "uploadRequest", struct("key", "c", "object", "y", "type", "json"));
        // A bucket holding objects is not deleted without forcedDelete and stays listed.
        assertThrows(S3APIException.class, () -> call(service, "delete", "bucket", full));
        assertTrue(listed(full));
        // forcedDelete removes the objects, including the nested key a/b, and then the bucket.
        call(service, "delete", "bucket", struct("bucket", full, "forcedDelete", true));
        assertFalse(listed(full));
    }

    @Test
    void bucketLocation() {
        Map<?, ?> location = call(newBucket(service), "getLocation");
        // us-east-1 is the region the test credential carries.
        assertEquals("us-east-1", location.get("location"));
    }

    @Test
    void callsByNameCheckNameCountAndInput() {
        // An unknown method, or an extra named argument, fails with UnsupportedBaseTypeException
        // on both service and bucket.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(service, "noSuchMethod"));
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(service, "listAll", "extra", 1));
        BucketReference bucket = newBucket(service);
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(bucket, "getLocation", "extra", 1));
        // A blank bucket name throws ValidationException, while a blank key comes wrapped in an
        // S3APIException.
        assertThrows(ValidationException.class, () -> call(service, "createBucket", "createBucketRequest", struct("bucket", " ")));
        S3APIException blankKey = assertThrows(S3APIException.class,
                () -> call(bucket, "uploadObject", "uploadRequest", struct("key", " ", "object", "x", "type", "json")));
        assertInstanceOf(ValidationException.class, blankKey.getCause());
        // The refused upload stored nothing, so the bucket still lists empty.
        assertEquals(List.of(), get(call(bucket, "listAll"), "response"));
    }
}
