/*
 * Covers object operations on a BucketReference against the S3 server that S3TestSupport starts:
 * uploads from files, values and directories, downloads to files and values, listing, deletion,
 * copies, details and metadata, multipart and parallel transfers, and presigned URLs. Each test
 * instance gets its own bucket, opened with createIfNotExists, and a JUnit temporary directory for
 * source and downloaded files. Many tests call an operation in both argument forms, a flat list of
 * named values or one request struct. Most then check the stored bytes by downloading them back
 * and comparing.
 */
package coldfusion.s3;

import coldfusion.s3.exception.S3APIException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static coldfusion.s3.S3TestSupport.call;
import static coldfusion.s3.S3TestSupport.get;
import static coldfusion.s3.S3TestSupport.newBucketName;
import static coldfusion.s3.S3TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Host.struct;

class BucketReferenceObjectTest {

    /**
     * Chunk sizes below are given in whole multiples of this, such as 5 * MB.
     */
    private static final int MB = 1024 * 1024;

    private final S3ServiceImpl service = service();
    private final String bucketName = newBucketName();
    /**
     * bucket with createIfNotExists true creates the bucket when it is absent, so no separate
     * create call is needed.
     */
    private final BucketReference bucket = call(service, "bucket", "bucketName", bucketName, "createIfNotExists", true);

    @TempDir
    Path dir;

    /**
     * Creates parent folders first so nested names such as tree/sub/nested.txt can be written;
     * returns the written path.
     */
    private Path file(String name, byte[] content) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, content);
    }

    /**
     * Seeding Random with the size makes the content repeatable for a given size, e.g. bytes(10)
     * yields the same ten bytes in every run.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private byte[] download(String key) throws IOException {
        // The nanoTime suffix gives each download its own file, so a later download never reuses
        // an earlier target.
        Path target = dir.resolve("download-" + System.nanoTime());
        call(bucket, "downloadToFile", "destinationFile", target.toString(), "key", key);
        return Files.readAllBytes(target);
    }

    private List<Map<?, ?>> list(Object... request) {
        // With no arguments listAll is called bare; otherwise the name/value pairs become the
        // listRequest struct. Entries sit under response.
        Map<?, ?> listing = request.length == 0 ? call(bucket, "listAll") : call(bucket, "listAll", "listRequest", struct(request));
        return (List<Map<?, ?>>) listing.get("response");
    }

    private Set<Object> keys(Object... request) {
        // Collected as a set, so the checks ignore the order of the listing.
        return list(request).stream().map(o -> o.get("key")).collect(Collectors.toSet());
    }

    @Test
    void uploadFileInBothForms() throws IOException {
        byte[] content = "plain text".getBytes(StandardCharsets.UTF_8);
        Path src = file("a.txt", content);
        call(bucket, "uploadFile", "srcFile", src.toString(), "key", "a.txt");
        // The struct form also carries user metadata, a content type and an MD5 check, which the
        // metadata read below confirms.
        call(bucket, "uploadFile", "uploadRequest", struct("srcFile", src.toString(), "key", "b.txt",
                "metadata", struct("owner", "me"), "contentType", "text/plain", "validateContentMD5", true));

        assertArrayEquals(content, download("a.txt"));
        assertArrayEquals(content, download("b.txt"));
        // getObjectMetadata returns user metadata such as owner and contentType in the same map.
        Map<?, ?> metadata = call(bucket, "getObjectMetadata", "getMetadataRequest", "b.txt");
        assertEquals("me", metadata.get("owner"));
        assertEquals("text/plain", metadata.get("contentType"));
    }

    @Test
    void uploadAndDownloadAValue() {
        Map<?, ?> value = struct("name", "value", "list", List.of(1, "two", struct("three", 3)));
        call(bucket, "uploadObject", "uploadRequest", struct("key", "value.json", "object", value, "type", "json"));
        Map<?, ?> result = call(bucket, "downloadObject", "downloadRequest", struct("key", "value.json", "type", "json"));
        // A nested struct whose list mixes a number, a string and a struct must round-trip through
        // JSON and compare equal, so 1 has to come back as an Integer.
        assertEquals(value, result.get("object"));
    }

    @Test
    void downloadToFileInBothFormsAndRestoreOnFailure() throws IOException {
        byte[] content = bytes(1000);
        call(bucket, "uploadFile", "srcFile", file("src", content).toString(), "key", "k");
        // The target starts with the text old so the test can see both the overwrite and the later
        // restore.
        Path target = file("target", "old".getBytes(StandardCharsets.UTF_8));

        call(bucket, "downloadToFile", "downloadRequest", struct("destinationFile", target.toString(), "key", "k"));
        assertArrayEquals(content, Files.readAllBytes(target));

        Files.write(target, "old".getBytes(StandardCharsets.UTF_8));
        // Downloading a missing key fails, and the assertion below requires the existing target to
        // keep its old content.
        assertThrows(S3APIException.class, () -> call(bucket, "downloadToFile", "destinationFile", target.toString(), "key", "missing"));
        assertEquals("old", Files.readString(target));
    }

    @Test
    void listObjectsWithPrefixDelimiterAndMaxKeys() throws IOException {
        Path src = file("src", bytes(10));
        // Four keys, one of them a level deeper (a/b/3), so prefix and delimiter results differ.
        for (String key : List.of("a/1", "a/2", "a/b/3", "c")) {
            call(bucket, "uploadFile", "srcFile", src.toString(), "key", key);
        }
        List<Map<?, ?>> all = list();
        assertEquals(4, all.size());
        // size is a Long; the eTag length check fits a 32-character MD5 hex digest.
        assertEquals(10L, all.get(0).get("size"));
        assertTrue(String.valueOf(all.get(0).get("eTag")).length() > 30);
        // With delimiter /, a/b/3 is folded into a common prefix and is not listed as a key,
        // leaving a/1 and a/2.
        assertEquals(Set.of("a/1", "a/2"), keys("prefix", "a/", "delimiter", "/"));
        // maxKeys 1 returns only the first key in order, a/1.
        assertEquals(Set.of("a/1"), keys("prefix", "a/", "maxKeys", 1));
        // marker a/2 starts the listing after that key: a/b/3 sorts after a/2 since b follows 2,
        // and c follows them.
        assertEquals(Set.of("a/b/3", "c"), keys("marker", "a/2"));
    }

    @Test
    void deleteObjectInBothForms() throws IOException {
        Path src = file("src", bytes(10));
        call(bucket, "uploadFile", "srcFile", src.toString(), "key", "x");
        call(bucket, "uploadFile", "srcFile", src.toString(), "key", "y");
        call(bucket, "delete", "key", "x");
        // The key argument may itself be a struct holding key.
        call(bucket, "delete", "key", struct("key", "y"));
        assertEquals(Set.of(), keys());
    }

    @Test
    void copyWithinAndAcrossBuckets() throws IOException {
        byte[] content = bytes(100);
        String otherName = newBucketName();
        BucketReference other = call(service, "bucket", "bucketName", otherName, "createIfNotExists", true);
        // The source key holds a slash and a space, and must still resolve as a copy source.
        call(other, "uploadFile", "srcFile", file("src", content).toString(), "key", "dir/2026 q4.csv");
        call(other, "copy", "copyRequest", struct("sourceBucket", otherName, "sourceKey", "dir/2026 q4.csv", "key", "copy1"));
        // Copies from the other bucket into this one, after the copy above stayed within the other
        // bucket.
        call(bucket, "copy", "copyRequest", struct("sourceBucket", otherName, "sourceKey", "copy1", "key", "copy2"));
        assertArrayEquals(content, download("copy2"));
    }

    @Test
    void objectDetailsAndMetadataKeepWorking() throws IOException {
        call(bucket, "uploadFile", "uploadRequest", struct("srcFile", file("src", bytes(2000)).toString(), "key", "d",
                "metadata", struct("m", "v"), "contentType", "application/octet-stream"));
        // Sixty rounds alternate the string and struct forms, thirty of each, so a failure that
        // only shows after many calls is caught.
        for (int i = 0; i < 60; i++) {
            Map<?, ?> details = call(bucket, "getObjectDetails", "getObejctDetailRequest", i % 2 == 0 ? "d" : struct("key", "d"));
            assertEquals(2000L, details.get("contentLength"));
            assertEquals(Map.of("m", "v"), details.get("metadata"));
            Map<?, ?> metadata = call(bucket, "getObjectMetadata", "getMetadataRequest", i % 2 == 0 ? "d" : struct("key", "d"));
            assertEquals("application/octet-stream", metadata.get("contentType"));
        }
    }

    @Test
    void uploadDirectoryNestedOnlyWhenAsked() throws IOException {
        file("tree/top.txt", bytes(5));
        file("tree/sub/nested.txt", bytes(5));
        String tree = dir.resolve("tree").toString();
        // Without uploadNestedDirectory only top.txt is uploaded, under the given prefix.
        call(bucket, "uploadDirectory", "uploadDirectoryRequest", struct("sourceDirectory", tree, "prefix", "flat/"));
        assertEquals(Set.of("flat/top.txt"), keys());
        // With the flag set, the subfolder path is kept under the prefix, giving
        // deep/sub/nested.txt.
        call(bucket, "uploadDirectory", "uploadDirectoryRequest", struct("sourceDirectory", tree, "prefix", "deep/", "uploadNestedDirectory", true));
        assertEquals(Set.of("deep/top.txt", "deep/sub/nested.txt"), keys("prefix", "deep/"));
    }

    @Test
    void multipartAndParallelUploadWithTags() throws IOException {
        // 11 MB in 5 MB chunks gives three parts of 5, 5 and 1 MB.
        byte[] content = bytes(11 * MB);
        String src = file("big", content).toString();
        List<Map<?, ?>> tags = List.of(struct("key", "a", "value", "1"), struct("key", "b", "value", "2"));
        call(bucket, "multipartUpload", "multipartUploadRequest", struct("srcFile", src, "key", "m",
                "chunkLengthInBytes", 5 * MB, "tagging", tags));
        call(bucket, "parallelUploadFile", "parallelUploadRequest", struct("srcFile", src, "key", "p",
                "chunkLengthInBytes", 5 * MB, "tagging", tags));
        String canonical = new File(src).getCanonicalPath();
        // Lists this process's open file descriptors under /proc/self/fd and requires that none of
        // them resolves to the source file after both uploads.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                assertNotEquals(canonical, descriptor.toFile().getCanonicalPath(), "the source file is left open");
            }
        }
        for (String key : List.of("m", "p")) {
            assertArrayEquals(content, download(key));
            Map<?, ?> tagged = call(bucket, "getTagObjects", "key", key);
            // Tags must come back in the order they were sent.
            assertEquals(tags, tagged.get("tags"));
        }
    }

    @Test
    void parallelDownloadWithMoreChunksThanConnections() throws Exception {
        // 59 * 5 MB + 1 byte in 5 MB chunks makes 60 chunks, the last a single byte.
        byte[] content = bytes(59 * 5 * MB + 1);
        call(bucket, "uploadFile", "srcFile", file("big", content).toString(), "key", "big");
        Path target = dir.resolve("parallel");
        call(bucket, "parallelDownloadFile", "fileDownloadRequest", struct("key", "big",
                "destinationFile", target.toString(), "chunkLengthInBytes", 5 * MB));
        assertArrayEquals(content, Files.readAllBytes(target));
        // Reads the private executorService by reflection; a largest pool size above 1 shows the
        // chunks ran on more than one thread.
        Field pool = BucketReference.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        assertTrue(((ThreadPoolExecutor) pool.get(bucket)).getLargestPoolSize() > 1, "the chunks ran one at a time");
    }

    @Test
    void presignedUrlsNameBucketKeyAndDuration() {
        // duration is an ISO-8601 duration: PT10M is ten minutes, seen in the URL as
        // X-Amz-Expires=600 seconds.
        Map<?, ?> get = call(bucket, "generateGetPresignedUrl", "presignedGetRequest", struct("key", "k", "duration", "PT10M"));
        Map<?, ?> put = call(bucket, "generatePutPresignedUrl", "presignedPutRequest", struct("key", "k", "duration", "PT10M"));
        for (Map<?, ?> url : List.of(get, put)) {
            String text = String.valueOf(url.get("url"));
            // /k? is the key followed by the start of the query string.
            assertTrue(text.contains(bucketName) && text.contains("/k?"), text);
            assertTrue(text.contains("X-Amz-Expires=600") && text.contains("X-Amz-Signature="), text);
        }
        assertEquals("PUT", put.get("method"));
        // The service-level call needs the bucket name in its request, unlike the bucket methods
        // above.
        Map<?, ?> service = call(this.service, "getPreSignedUrl", "getPresignedRequest", struct("bucket", bucketName, "key", "k"));
        String text = String.valueOf(service.get("url"));
        assertTrue(text.contains(bucketName) && text.contains("/k?") && text.contains("X-Amz-Signature="), text);
    }
}
