/*
 * Checks bucket-level settings through a BucketReference: policy, versioning, lifecycle rules,
 * per-version object tags, bucket and object ACLs, the public access block and requester pays.
 * Each test instance opens its own bucket with createIfNotExists. Most settings are written, read
 * back in the map form the reference returns, then removed or switched back. Reading a setting
 * after it is deleted raises an S3APIException, which the policy and lifecycle tests expect.
 */
package coldfusion.s3;

import coldfusion.s3.exception.S3APIException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static coldfusion.s3.S3TestSupport.call;
import static coldfusion.s3.S3TestSupport.get;
import static coldfusion.s3.S3TestSupport.newBucketName;
import static coldfusion.s3.S3TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Host.struct;

class BucketReferenceSettingsTest {

    private final S3ServiceImpl service = service();
    private final String bucketName = newBucketName();
    private final BucketReference bucket = call(service, "bucket", "bucketName", bucketName, "createIfNotExists", true);

    /**
     * Returns the versionId the upload reports, so tests can later address that exact version.
     */
    private String upload(String key, Object value) {
        Map<?, ?> result = call(bucket, "uploadObject", "uploadRequest", struct("key", key, "object", value, "type", "json"));
        return (String) result.get("versionId");
    }

    private List<Map<?, ?>> grants(Map<?, ?> acl) {
        return (List<Map<?, ?>>) acl.get("grants");
    }

    @Test
    void policyPutGetDelete() {
        // A policy allowing anyone to read every object of this bucket, its resource built from
        // the bucket name.
        String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Principal\":\"*\","
                + "\"Action\":\"s3:GetObject\",\"Resource\":\"arn:aws:s3:::" + bucketName + "/*\"}]}";
        call(bucket, "putPolicy", "putPolicyRequest", struct("policy", policy));
        // The policy read back must equal the sent text exactly.
        assertEquals(policy, get(call(bucket, "getPolicies"), "policy"));
        call(bucket, "deletePolicies");
        assertThrows(S3APIException.class, () -> call(bucket, "getPolicies"));
    }

    @Test
    void versioningKeepsEveryVersion() {
        call(bucket, "enableVersioning");
        assertEquals("ENABLED", get(call(bucket, "getVersioningStatus"), "versionStatus"));
        String first = upload("k", "one");
        String second = upload("k", "two");
        // With versioning enabled, each upload to the same key yields a new version id.
        assertNotEquals(first, second);
        List<Map<?, ?>> versions = (List<Map<?, ?>>) get(call(bucket, "listAllVersions"), "response");
        // Versions are listed newest first, so second precedes first.
        assertEquals(List.of(second, first), versions.stream().map(v -> v.get("versionId")).collect(Collectors.toList()));
        call(bucket, "suspendVersioning");
        // Suspending reports SUSPENDED rather than returning to the unversioned state.
        assertEquals("SUSPENDED", get(call(bucket, "getVersioningStatus"), "versionStatus"));
    }

    @Test
    void forcedDeleteOfAVersionedBucketWithADeleteMarker() {
        call(bucket, "enableVersioning");
        upload("k", "one");
        upload("k", "two");
        // On a versioned bucket this delete adds a delete marker and keeps both versions, so the
        // forced delete below has to remove versions and marker before the bucket itself can go.
        call(bucket, "delete", "key", "k");
        call(service, "delete", "bucket", struct("bucket", bucketName, "forcedDelete", true));
        List<Map<?, ?>> buckets = call(service, "listAll");
        assertFalse(buckets.stream().anyMatch(b -> bucketName.equals(b.get("name"))));
    }

    @Test
    void lifecycleRulesSetAppendGetDelete() {
        // One rule per feature: expiration with a filter, a transition, and a disabled rule that
        // aborts incomplete multipart uploads.
        Map<?, ?> expire = struct("id", "expire-logs", "prefix", "logs/", "status", "ENABLED",
                "expiration", struct("days", 30), "lifecycleRuleFilter", struct("prefix", "logs/"));
        Map<?, ?> archive = struct("id", "archive", "prefix", "data/", "status", "ENABLED",
                "transitions", List.of(struct("days", 60, "storageClass", "GLACIER")));
        Map<?, ?> third = struct("id", "third", "prefix", "tmp/", "status", "DISABLED", "abortIncompleteMultipartUploadInDays", 7);
        // setRules replaces the bucket's rules with exactly these two.
        call(bucket, "setRules", "setRulesRequest", struct("rules", List.of(expire, archive)));

        List<Map<?, ?>> rules = (List<Map<?, ?>>) get(call(bucket, "getRules"), "rules");
        assertEquals(2, rules.size());
        assertEquals("expire-logs", rules.get(0).get("id"));
        assertEquals("ENABLED", rules.get(0).get("status"));
        // Equal to Map.of with days alone, so the expiration map holds no other keys.
        assertEquals(Map.of("days", 30), rules.get(0).get("expiration"));
        assertEquals("logs/", get(rules.get(0).get("lifecycleRuleFilter"), "prefix"));
        assertEquals("data/", rules.get(1).get("prefix"));
        assertEquals(List.of(Map.of("days", 60, "storageClass", "GLACIER")), rules.get(1).get("transitions"));

        // appendRules adds after the existing rules and keeps their order.
        call(bucket, "appendRules", "appendRulesRequest", struct("rules", List.of(third)));
        rules = (List<Map<?, ?>>) get(call(bucket, "getRules"), "rules");
        assertEquals(List.of("expire-logs", "archive", "third"), rules.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(7, rules.get(2).get("abortIncompleteMultipartUploadInDays"));

        call(bucket, "deleteRules");
        // With no rules left, getRules fails instead of returning an empty list.
        assertThrows(S3APIException.class, () -> call(bucket, "getRules"));
        call(bucket, "appendRules", "appendRulesRequest", struct("rules", List.of(third)));
        // Appending to a bucket without rules starts a new list holding only the appended rule.
        assertEquals(List.of("third"), ((List<Map<?, ?>>) get(call(bucket, "getRules"), "rules")).stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    @Test
    void objectTagsPerVersion() {
        call(bucket, "enableVersioning");
        String first = upload("k", "one");
        upload("k", "two");
        // Tags the older version by id; the next call, without versionId, tags the current
        // version.
        call(bucket, "addTags", "addTagsRequest", struct("key", "k", "versionId", first,
                "tags", List.of(struct("key", "old", "value", "0"))));
        List<Map<?, ?>> tags = List.of(struct("key", "a", "value", "1"), struct("key", "b", "value", "2"));
        call(bucket, "addTags", "addTagsRequest", struct("key", "k", "tags", tags));
        assertEquals(tags, get(call(bucket, "getTagObjects", "key", "k"), "tags"));
        // The older version keeps its own tag, separate from the current version's a and b.
        assertEquals(List.of(Map.of("key", "old", "value", "0")), get(call(bucket, "getTagObjects", "key", "k", "versionId", first), "tags"));
    }

    @Test
    void bucketAndObjectAcls() {
        // The canned PUBLIC_READ ACL must yield two grants in this order: the owner with
        // FULL_CONTROL and the AllUsers group with READ.
        call(bucket, "putBucketAcl", "putBucketAclRequest", struct("acl", "PUBLIC_READ"));
        Map<?, ?> bucketAcl = call(bucket, "getBucketAcl");
        List<String> granted = grants(bucketAcl).stream().map(g -> g.get("permission") + " " + g.get("grantee")).collect(Collectors.toList());
        assertEquals(2, granted.size());
        // Each grant is flattened to permission and grantee text, so the owner id from the ACL
        // must appear in the first.
        assertTrue(granted.get(0).startsWith("FULL_CONTROL") && granted.get(0).contains(String.valueOf(bucketAcl.get("ownerId"))), granted.get(0));
        assertTrue(granted.get(1).startsWith("READ") && granted.get(1).contains("AllUsers"), granted.get(1));

        upload("k", "v");
        String ownerId = (String) bucketAcl.get("ownerId");
        // A full access control policy: the owner as canonical user with FULL_CONTROL, plus the
        // AuthenticatedUsers group with READ_ACP.
        call(bucket, "putObjectAcl", "putObjectAclRequest", struct("key", "k", "accessControlPolicy", struct("ownerId", ownerId,
                "grants", List.of(
                        struct("grantee", struct("type", "CanonicalUser", "id", ownerId), "permission", "FULL_CONTROL"),
                        struct("grantee", struct("type", "Group", "uri", "http://acs.amazonaws.com/groups/global/AuthenticatedUsers"), "permission", "READ_ACP")))));
        // getObjectAcl takes the key as a plain string.
        Map<?, ?> objectAcl = call(bucket, "getObjectAcl", "getObjectAclRequest", "k");
        assertEquals(ownerId, objectAcl.get("ownerId"));
        assertEquals(List.of("FULL_CONTROL", "READ_ACP"), grants(objectAcl).stream().map(g -> g.get("permission")).collect(Collectors.toList()));
        assertTrue(String.valueOf(grants(objectAcl).get(1).get("grantee")).contains("AuthenticatedUsers"));
    }

    @Test
    void publicAccessBlock() {
        call(bucket, "putSecurityAccessBlock", "putSecurityAccessBlockRequest", struct("publicAccessBlockConfiguration",
                struct("blockPublicAcls", true, "ignorePublicAcls", false, "blockPublicPolicy", true, "restrictPublicBuckets", false)));
        // Map.copyOf throws on null values, so the match also shows all four flags are present and
        // set.
        assertEquals(Map.of("blockPublicAcls", true, "ignorePublicAcls", false, "blockPublicPolicy", true, "restrictPublicBuckets", false),
                Map.copyOf(call(bucket, "getSecurityAccessBlock")));
    }

    @Test
    void requesterPays() {
        // Before any change the bucket owner pays.
        assertEquals("BUCKET_OWNER", get(call(bucket, "getRequesterPayStatus"), "payer"));
        call(bucket, "enableRequesterPay");
        assertEquals("REQUESTER", get(call(bucket, "getRequesterPayStatus"), "payer"));
        call(bucket, "disableRequesterPay");
        assertEquals("BUCKET_OWNER", get(call(bucket, "getRequesterPayStatus"), "payer"));
    }
}
