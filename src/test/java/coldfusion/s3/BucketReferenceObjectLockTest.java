/*
 * Checks S3 object lock through a BucketReference: per-object retention dates, legal holds and the
 * bucket-wide default retention. Each test works on its own bucket, created with
 * objectLockEnabledForBucket set so the lock calls below are accepted. Calls go by method name
 * with one request struct through S3TestSupport.call, and the results come back as maps whose keys
 * the assertions read. The default retention and retention date tests also send one invalid input
 * each and expect it to be refused.
 */
package coldfusion.s3;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.s3.exception.S3APIException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static coldfusion.s3.S3TestSupport.call;
import static coldfusion.s3.S3TestSupport.get;
import static coldfusion.s3.S3TestSupport.newBucketName;
import static coldfusion.s3.S3TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Host.struct;

class BucketReferenceObjectLockTest {

    private final S3ServiceImpl service = service();
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh lock-enabled bucket
     * while the service handle is shared.
     */
    private final BucketReference bucket = call(service, "createBucket", "createBucketRequest",
            struct("bucket", newBucketName(), "objectLockEnabledForBucket", true));

    /**
     * Stores a small JSON value under key so there is an object to lock; its content plays no part
     * in the checks.
     */
    private void upload(String key) {
        call(bucket, "uploadObject", "uploadRequest", struct("key", key, "object", "locked", "type", "json"));
    }

    @Test
    void lockConfigurationPutAndGet() {
        call(bucket, "putObjectLockConfiguration", "putObjectLockConfigurationRequest", struct("objectLockConfiguration",
                struct("objectLockEnabled", "ENABLED", "defaultRetention", struct("mode", "GOVERNANCE", "days", 1))));
        // The configuration comes back nested: objectLockConfiguration, then defaultRetention with
        // mode and days.
        Map<?, ?> configuration = (Map<?, ?>) get(call(bucket, "getObjectLockConfiguration"), "objectLockConfiguration");
        Map<?, ?> retention = (Map<?, ?>) configuration.get("defaultRetention");
        assertEquals("GOVERNANCE", String.valueOf(retention.get("mode")));
        // Compared with an int, so days must come back as an Integer 1; a Long would not be equal.
        assertEquals(1, retention.get("days"));

        // A default retention naming both days and years is refused, and the S3APIException
        // carries a ValidationException as its cause.
        S3APIException refused = assertThrows(S3APIException.class, () -> call(bucket, "putObjectLockConfiguration",
                "putObjectLockConfigurationRequest", struct("objectLockConfiguration",
                        struct("objectLockEnabled", "ENABLED", "defaultRetention", struct("mode", "GOVERNANCE", "days", 1, "years", 1)))));
        assertInstanceOf(ValidationException.class, refused.getCause());
    }

    @Test
    void retentionLock() {
        upload("k");
        // The date read back is compared as text, so the value sent is cut to whole seconds and
        // carries no fraction that could be dropped on the way.
        Instant until = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        call(bucket, "acquireRetentionLock", "retentionRequest", struct("key", "k",
                "retention", struct("mode", "GOVERNANCE", "retainUntilDate", until.toString())));
        Map<?, ?> retention = call(bucket, "getRetentionLock", "retentionRequest", struct("key", "k"));
        assertEquals("GOVERNANCE", retention.get("mode"));
        assertEquals(until.toString(), retention.get("retainUntilDate"));

        // A retain-until date one day in the past must fail with a ValidationException.
        assertThrows(ValidationException.class, () -> call(bucket, "acquireRetentionLock", "retentionRequest", struct("key", "k",
                "retention", struct("mode", "GOVERNANCE", "retainUntilDate", Instant.now().minus(1, ChronoUnit.DAYS).toString()))));
    }

    @Test
    void legalHoldOnAndOff() {
        upload("k");
        call(bucket, "acquireLegalHold", "legalHoldRequest", struct("key", "k", "legalHold", struct("status", "ON")));
        assertEquals("ON", get(call(bucket, "getLegalHold", "legalHoldRequest", struct("key", "k")), "legalHold"));
        // The legal hold also shows in getObjectDetails as objectLockLegalHoldStatus, not only in
        // getLegalHold.
        assertEquals("ON", get(call(bucket, "getObjectDetails", "getObejctDetailRequest", "k"), "objectLockLegalHoldStatus"));
        // Setting OFF on the same key replaces the ON status; the read below proves the hold was
        // lifted.
        call(bucket, "acquireLegalHold", "legalHoldRequest", struct("key", "k", "legalHold", struct("status", "OFF")));
        assertEquals("OFF", get(call(bucket, "getLegalHold", "legalHoldRequest", struct("key", "k")), "legalHold"));
    }
}
