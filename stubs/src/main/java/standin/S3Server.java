// Stands in for Amazon S3: a small in-memory S3 REST server (path-style addressing) for the module's tests and start.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class S3Server {
    static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String OWNER_ID = "75aa57f09aa0c8caeab4f8c24e99d10f8e7faeebf76c078efc7c6caea54ba06a";
    static final String OWNER_NAME = "owner";
    static final String ALL_USERS = "http://acs.amazonaws.com/groups/global/AllUsers";
    static final String AUTH_USERS = "http://acs.amazonaws.com/groups/global/AuthenticatedUsers";
    static final String LOG_DELIVERY = "http://acs.amazonaws.com/groups/s3/LogDelivery";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    /** Stored object headers, echoed on GET/HEAD. */
    static final String[] STD_HEADERS = {"Content-Type", "Content-Encoding", "Content-Disposition", "Content-Language", "Cache-Control", "Expires"};
    /** Query parameters that are arguments, not sub-resources. */
    static final Set<String> PARAMS = Set.of("prefix", "delimiter", "max-keys", "marker", "list-type", "continuation-token",
            "start-after", "fetch-owner", "encoding-type", "key-marker", "version-id-marker", "versionId", "partNumber",
            "uploadId", "x-id", "max-buckets", "bucket-region");
    static final String[][] OVERRIDES = {{"response-content-type", "Content-Type"}, {"response-content-language", "Content-Language"},
            {"response-expires", "Expires"}, {"response-cache-control", "Cache-Control"},
            {"response-content-disposition", "Content-Disposition"}, {"response-content-encoding", "Content-Encoding"}};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Bucket> buckets = new TreeMap<>(); // guarded by "this"

    public S3Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- model

    record Grant(String type, String id, String name, String uri, String email, String permission) {}

    static final class Bucket {
        final String name;
        final Instant created = now();
        String versioning; // null (never set), Enabled, Suspended
        boolean objectLock;
        String objectLockXml; // inner XML of the ObjectLockConfiguration as put
        String policy;
        List<String> lifecycle; // raw <Rule> elements
        List<Grant> acl;
        boolean[] publicAccessBlock;
        String payer = "BucketOwner";
        /**
         * Keys sort by Java String order (UTF-16 code units) in this stub. Amazon S3 lists keys in
         * UTF-8 binary order, so keys with characters above U+FFFF can list in a different order
         * here.
         */
        final TreeMap<String, List<Obj>> objects = new TreeMap<>(); // versions newest first
        final Map<String, Upload> uploads = new HashMap<>();

        Bucket(String name) {
            this.name = name;
        }
    }

    /** One version of a key, or a delete marker. */
    static final class Obj {
        String key, versionId, etag;
        boolean deleteMarker;
        Instant modified = now();
        byte[] data = new byte[0];
        Map<String, String> std = new LinkedHashMap<>();
        Map<String, String> meta = new TreeMap<>();
        String storageClass = "STANDARD";
        Map<String, String> tags = new LinkedHashMap<>();
        List<Grant> acl;
        String lockMode, legalHold;
        Instant retainUntil;
    }

    record Upload(String id, String key, Obj template, TreeMap<Integer, byte[]> parts) {}

    static final class Req {
        String method, path, bucket, key, sub = "";
        final Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;

        String q(String n) {
            return query.get(n);
        }

        String h(String n) {
            return headers.getFirst(n);
        }
    }

    static final class Resp {
        int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        Resp(int status) {
            this.status = status;
        }

        Resp h(String n, String v) {
            if (v != null) headers.put(n, v);
            return this;
        }
    }

    static final class S3Error extends RuntimeException {
        final int status;
        final String code;
        final Map<String, String> headers = new LinkedHashMap<>();

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String reqId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        Resp resp;
        String resource = ex.getRequestURI().getRawPath();
        try {
            // Nothing here checks the Authorization header or a presigned signature, so every
            // request is accepted; Amazon S3 rejects a missing or wrong signature with 403.
            Req r = parse(ex);
            resource = r.path;
            synchronized (this) {
                resp = route(r);
            }
        } catch (RuntimeException e) {
            S3Error err = e instanceof S3Error s3 ? s3 : new S3Error(500, "InternalError", String.valueOf(e));
            if (err != e) e.printStackTrace();
            resp = new Resp(err.status);
            resp.headers.putAll(err.headers);
            resp.h("Content-Type", "application/xml");
            resp.body = xml("<Error><Code>" + err.code + "</Code><Message>" + esc(err.getMessage()) + "</Message><Resource>"
                    + esc(resource) + "</Resource><RequestId>" + reqId + "</RequestId></Error>");
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("x-amz-request-id", reqId);
            h.set("x-amz-id-2", Base64.getEncoder().encodeToString(reqId.getBytes(StandardCharsets.UTF_8)));
            h.set("Date", HTTP_DATE.format(Instant.now()));
            h.set("Server", "AmazonS3");
            resp.headers.forEach(h::set);
            byte[] body = resp.body;
            if ("HEAD".equals(ex.getRequestMethod()) || body == null || body.length == 0 || resp.status == 204) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.sendResponseHeaders(resp.status, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.headers = ex.getRequestHeaders();
        URI u = ex.getRequestURI();
        r.path = pctDecode(u.getRawPath() == null ? "/" : u.getRawPath(), false);
        String p = r.path.startsWith("/") ? r.path.substring(1) : r.path;
        int sl = p.indexOf('/');
        r.bucket = p.isEmpty() ? null : sl < 0 ? p : p.substring(0, sl);
        r.key = sl < 0 || sl == p.length() - 1 ? null : p.substring(sl + 1);
        r.query.putAll(parseForm(u.getRawQuery()));
        for (String n : r.query.keySet()) {
            // X-Amz-* query parameters are only skipped, never checked, so an expired presigned
            // URL still works here, while Amazon S3 answers it with 403 AccessDenied.
            boolean param = PARAMS.contains(n) || n.startsWith("response-") || n.toLowerCase(Locale.ROOT).startsWith("x-amz-");
            if (r.sub.isEmpty() && !param) r.sub = n; // presigned URLs carry X-Amz-* parameters
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String ce = r.headers.containsKey("Content-Encoding") ? String.join(",", r.headers.get("Content-Encoding")) : null;
        String sha = r.h("x-amz-content-sha256");
        if ((ce != null && ce.toLowerCase(Locale.ROOT).contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
            body = decodeAwsChunked(body);
        }
        r.body = body;
        return r;
    }

    /** Decodes hex-size[;chunk-signature=...]\r\n data \r\n ... 0\r\n [trailers] \r\n into the payload. */
    static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        int p = 0;
        try {
            while (p < in.length) {
                int eol = p;
                while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
                if (eol + 1 >= in.length) throw new IllegalArgumentException("no chunk header end");
                String line = new String(in, p, eol - p, StandardCharsets.ISO_8859_1);
                // Chunk signatures and trailing checksum headers are dropped without verification
                // here, whereas Amazon S3 rejects a chunk whose signature does not match.
                int semi = line.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
                p = eol + 2;
                if (size == 0) break;
                if (p + size > in.length) throw new IllegalArgumentException("short chunk");
                out.write(in, p, size);
                p += size + 2;
            }
        } catch (IllegalArgumentException e) {
            throw new S3Error(400, "IncompleteBody", "The request body could not be decoded as aws-chunked: " + e.getMessage());
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) {
        if (r.bucket == null) {
            if (r.method.equals("GET")) return listBuckets();
            throw notImplemented();
        }
        if (r.key == null) {
            if (r.method.equals("PUT") && r.sub.isEmpty()) return createBucket(r);
            Bucket b = bucket(r.bucket);
            return switch (r.method + " " + r.sub) {
                // The region is fixed in this stub: HEAD always reports us-east-1 and GET location
                // an empty constraint, whereas Amazon S3 reports the region the bucket was created
                // in.
                case "HEAD " -> new Resp(200).h("x-amz-bucket-region", "us-east-1");
                case "DELETE " -> deleteBucket(b);
                case "GET " -> "2".equals(r.q("list-type")) ? listObjectsV2(r, b) : listObjectsV1(r, b);
                case "GET versions" -> listVersions(r, b);
                case "GET location" -> xmlResp("<LocationConstraint xmlns=\"" + NS + "\"></LocationConstraint>");
                case "PUT policy" -> {
                    // The policy text is stored without validation and never enforced, while
                    // Amazon S3 rejects an invalid policy with MalformedPolicy and applies a
                    // stored one to requests.
                    b.policy = new String(r.body, StandardCharsets.UTF_8);
                    yield new Resp(204);
                }
                case "GET policy" -> {
                    if (b.policy == null) throw new S3Error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
                    Resp resp = new Resp(200).h("Content-Type", "application/json");
                    resp.body = b.policy.getBytes(StandardCharsets.UTF_8);
                    yield resp;
                }
                case "DELETE policy" -> {
                    b.policy = null;
                    yield new Resp(204);
                }
                // Suspended is accepted even on a bucket with Object Lock, where Amazon S3 refuses
                // to suspend versioning.
                case "PUT versioning" -> {
                    String status = text(parseXml(r.body), "Status");
                    if (status != null && !status.equals("Enabled") && !status.equals("Suspended")) throw malformed();
                    if (status != null) b.versioning = status;
                    yield new Resp(200);
                }
                case "GET versioning" -> xmlResp("<VersioningConfiguration xmlns=\"" + NS + "\">"
                        + (b.versioning == null ? "" : "<Status>" + b.versioning + "</Status>") + "</VersioningConfiguration>");
                case "PUT lifecycle" -> {
                    List<String> rules = new ArrayList<>();
                    for (Element rule : children(parseXml(r.body), "Rule")) rules.add(serialize(rule));
                    if (rules.isEmpty()) throw malformed();
                    // Rules are stored and echoed back but never applied here: no object expires
                    // or transitions, unlike in Amazon S3.
                    b.lifecycle = rules;
                    yield new Resp(200);
                }
                case "GET lifecycle" -> {
                    if (b.lifecycle == null) throw new S3Error(404, "NoSuchLifecycleConfiguration", "The lifecycle configuration does not exist");
                    yield xmlResp("<LifecycleConfiguration xmlns=\"" + NS + "\">" + String.join("", b.lifecycle) + "</LifecycleConfiguration>");
                }
                case "DELETE lifecycle" -> {
                    b.lifecycle = null;
                    yield new Resp(204);
                }
                case "PUT acl" -> {
                    // Bucket and object ACLs are stored and returned but never used to allow or
                    // deny a request here, unlike in Amazon S3, which enforces them.
                    b.acl = aclFromRequest(r);
                    yield new Resp(200);
                }
                case "GET acl" -> xmlResp(aclXml(b.acl));
                case "PUT publicAccessBlock" -> {
                    Element root = parseXml(r.body);
                    String[] names = {"BlockPublicAcls", "IgnorePublicAcls", "BlockPublicPolicy", "RestrictPublicBuckets"};
                    boolean[] flags = new boolean[4];
                    for (int i = 0; i < 4; i++) flags[i] = "true".equalsIgnoreCase(text(root, names[i]));
                    // The four flags are stored but have no effect in this stub. In Amazon S3,
                    // with BlockPublicAcls set, a PUT of a public ACL fails with 403.
                    b.publicAccessBlock = flags;
                    yield new Resp(200);
                }
                case "GET publicAccessBlock" -> {
                    boolean[] f = b.publicAccessBlock;
                    if (f == null) throw new S3Error(404, "NoSuchPublicAccessBlockConfiguration", "The public access block configuration was not found");
                    yield xmlResp("<PublicAccessBlockConfiguration xmlns=\"" + NS + "\"><BlockPublicAcls>" + f[0] + "</BlockPublicAcls><IgnorePublicAcls>"
                            + f[1] + "</IgnorePublicAcls><BlockPublicPolicy>" + f[2] + "</BlockPublicPolicy><RestrictPublicBuckets>" + f[3]
                            + "</RestrictPublicBuckets></PublicAccessBlockConfiguration>");
                }
                case "PUT requestPayment" -> {
                    String payer = text(parseXml(r.body), "Payer");
                    if (!"BucketOwner".equals(payer) && !"Requester".equals(payer)) throw malformed();
                    b.payer = payer;
                    yield new Resp(200);
                }
                case "GET requestPayment" -> xmlResp("<RequestPaymentConfiguration xmlns=\"" + NS + "\"><Payer>" + b.payer + "</Payer></RequestPaymentConfiguration>");
                case "PUT object-lock" -> {
                    Element root = parseXml(r.body);
                    StringBuilder sb = new StringBuilder();
                    for (Element c : children(root, null)) sb.append(serialize(c));
                    if ("Enabled".equals(text(root, "ObjectLockEnabled"))) b.objectLock = true;
                    b.objectLockXml = sb.toString();
                    yield new Resp(200);
                }
                case "GET object-lock" -> {
                    if (b.objectLockXml == null && !b.objectLock) {
                        throw new S3Error(404, "ObjectLockConfigurationNotFoundError", "Object Lock configuration does not exist for this bucket");
                    }
                    yield xmlResp("<ObjectLockConfiguration xmlns=\"" + NS + "\">"
                            + (b.objectLockXml != null ? b.objectLockXml : "<ObjectLockEnabled>Enabled</ObjectLockEnabled>") + "</ObjectLockConfiguration>");
                }
                case "POST delete" -> deleteObjects(r, b);
                // Other bucket sub-resources, such as cors, website, encryption, tagging and
                // uploads, answer 501 here, though Amazon S3 supports them.
                default -> throw notImplemented();
            };
        }
        Bucket b = bucket(r.bucket);
        String vid = r.q("versionId");
        return switch (r.method + " " + r.sub) {
            case "PUT " -> r.q("uploadId") != null ? uploadPart(r, b) : r.h("x-amz-copy-source") != null ? copyObject(r, b) : putObject(r, b);
            case "GET ", "HEAD " -> {
                // Listing the parts of an upload (GET with uploadId) answers 501 here, whereas
                // Amazon S3 returns the ListParts result.
                if (r.q("uploadId") != null) throw notImplemented();
                yield getObject(r, b);
            }
            case "DELETE " -> r.q("uploadId") != null ? abortUpload(r, b) : deleteObject(r, b);
            case "POST uploads" -> createUpload(r, b);
            case "POST " -> {
                if (r.q("uploadId") == null) throw notImplemented();
                yield completeUpload(r, b);
            }
            case "PUT acl" -> {
                find(b, r.key, vid).acl = aclFromRequest(r);
                yield versioned(new Resp(200), b, vid);
            }
            case "GET acl" -> versioned(xmlResp(aclXml(find(b, r.key, vid).acl)), b, vid);
            case "PUT tagging" -> {
                Obj o = find(b, r.key, vid);
                Element set = child(parseXml(r.body), "TagSet");
                if (set == null) throw malformed();
                Map<String, String> tags = new LinkedHashMap<>();
                // No limit on tag count or length is checked here; Amazon S3 allows at most 10
                // tags per object and rejects more.
                for (Element t : children(set, "Tag")) {
                    Element k = child(t, "Key"), v = child(t, "Value");
                    if (k == null) throw malformed();
                    tags.put(k.getTextContent(), v == null ? "" : v.getTextContent());
                }
                o.tags = tags;
                yield versioned(new Resp(200), b, o.versionId);
            }
            case "GET tagging" -> {
                Obj o = find(b, r.key, vid);
                StringBuilder sb = new StringBuilder("<Tagging xmlns=\"" + NS + "\"><TagSet>");
                o.tags.forEach((k, v) -> sb.append("<Tag><Key>").append(esc(k)).append("</Key><Value>").append(esc(v)).append("</Value></Tag>"));
                yield versioned(xmlResp(sb.append("</TagSet></Tagging>").toString()), b, o.versionId);
            }
            case "DELETE tagging" -> {
                Obj o = find(b, r.key, vid);
                o.tags = new LinkedHashMap<>();
                yield versioned(new Resp(204), b, o.versionId);
            }
            // Retention is accepted on any bucket, and Mode is not checked against GOVERNANCE or
            // COMPLIANCE. Amazon S3 rejects both a bucket without Object Lock and an unknown mode.
            case "PUT retention" -> {
                Obj o = find(b, r.key, vid);
                Element root = parseXml(r.body);
                o.lockMode = text(root, "Mode");
                o.retainUntil = parseInstant(text(root, "RetainUntilDate"));
                yield versioned(new Resp(200), b, o.versionId);
            }
            case "GET retention" -> {
                Obj o = find(b, r.key, vid);
                if (o.lockMode == null) throw noLockConfig();
                yield xmlResp("<Retention xmlns=\"" + NS + "\"><Mode>" + esc(o.lockMode) + "</Mode>"
                        + (o.retainUntil == null ? "" : "<RetainUntilDate>" + ISO.format(o.retainUntil) + "</RetainUntilDate>") + "</Retention>");
            }
            case "PUT legal-hold" -> {
                Obj o = find(b, r.key, vid);
                String status = text(parseXml(r.body), "Status");
                if (!"ON".equals(status) && !"OFF".equals(status)) throw malformed();
                o.legalHold = status;
                yield versioned(new Resp(200), b, o.versionId);
            }
            case "GET legal-hold" -> {
                Obj o = find(b, r.key, vid);
                if (o.legalHold == null) throw noLockConfig();
                yield xmlResp("<LegalHold xmlns=\"" + NS + "\"><Status>" + o.legalHold + "</Status></LegalHold>");
            }
            default -> throw notImplemented();
        };
    }

    // ---------------------------------------------------------------- buckets

    private Resp listBuckets() {
        StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult xmlns=\"" + NS + "\">").append(ownerXml()).append("<Buckets>");
        for (Bucket b : buckets.values()) {
            sb.append("<Bucket><Name>").append(esc(b.name)).append("</Name><CreationDate>").append(ISO.format(b.created)).append("</CreationDate></Bucket>");
        }
        return xmlResp(sb.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    /**
     * The bucket name is not validated and any CreateBucketConfiguration body is ignored here.
     * Amazon S3 rejects invalid names with InvalidBucketName and records the requested region.
     */
    private Resp createBucket(Req r) {
        if (buckets.containsKey(r.bucket)) {
            throw new S3Error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
        }
        Bucket b = new Bucket(r.bucket);
        b.acl = aclOrPrivate(r);
        if ("true".equalsIgnoreCase(r.h("x-amz-bucket-object-lock-enabled"))) {
            b.objectLock = true;
            b.versioning = "Enabled";
        }
        buckets.put(b.name, b);
        return new Resp(200).h("Location", "/" + b.name);
    }

    private Resp deleteBucket(Bucket b) {
        if (!b.objects.isEmpty()) throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
        buckets.remove(b.name);
        return new Resp(204);
    }

    private Bucket bucket(String name) {
        Bucket b = buckets.get(name);
        if (b == null) throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        return b;
    }

    // ---------------------------------------------------------------- listing

    record Listing(List<Obj> contents, List<String> prefixes, boolean truncated, String next) {}

    /** Latest, non-deleted keys under prefix after 'after', rolled up by delimiter; at most max entries. */
    private static Listing list(Bucket b, String prefix, String delim, String after, int max) {
        List<Obj> contents = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        String next = null;
        boolean truncated = false;
        for (Map.Entry<String, List<Obj>> e : b.objects.tailMap(prefix, true).entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix)) break;
            Obj latest = e.getValue().get(0);
            if ((after != null && k.compareTo(after) <= 0) || latest.deleteMarker) continue;
            String cp = null;
            if (delim != null && !delim.isEmpty()) {
                int i = k.indexOf(delim, prefix.length());
                if (i >= 0) cp = k.substring(0, i + delim.length());
            }
            if (cp != null && ((after != null && cp.compareTo(after) <= 0)
                    || (!prefixes.isEmpty() && prefixes.get(prefixes.size() - 1).equals(cp)))) continue;
            if (contents.size() + prefixes.size() >= max) {
                truncated = true;
                break;
            }
            if (cp != null) prefixes.add(cp);
            else contents.add(latest);
            next = cp != null ? cp : k;
        }
        return new Listing(contents, prefixes, truncated, truncated ? next : null);
    }

    private static int maxKeys(Req r) {
        try {
            int n = r.q("max-keys") == null ? 1000 : Integer.parseInt(r.q("max-keys"));
            if (n < 0) throw new NumberFormatException();
            return Math.min(n, 1000);
        } catch (NumberFormatException e) {
            throw new S3Error(400, "InvalidArgument", "Provided max-keys not an integer or within integer range");
        }
    }

    private Resp listObjectsV1(Req r, Bucket b) {
        String prefix = nz(r.q("prefix")), delim = r.q("delimiter"), marker = r.q("marker");
        int max = maxKeys(r);
        Listing l = list(b, prefix, delim, marker == null || marker.isEmpty() ? null : marker, max);
        StringBuilder sb = new StringBuilder("<ListBucketResult xmlns=\"" + NS + "\">");
        tag(sb, "Name", b.name);
        tag(sb, "Prefix", prefix);
        tag(sb, "Marker", nz(marker));
        if (l.truncated && delim != null && !delim.isEmpty()) tag(sb, "NextMarker", l.next);
        tag(sb, "MaxKeys", String.valueOf(max));
        tag(sb, "Delimiter", nz(delim));
        tag(sb, "IsTruncated", String.valueOf(l.truncated));
        return xmlResp(listBody(sb, l).append("</ListBucketResult>").toString());
    }

    private Resp listObjectsV2(Req r, Bucket b) {
        // encoding-type is read as an argument but ignored, so keys are never URL-encoded here.
        // Amazon S3 encodes them when encoding-type=url, and this holds for listObjectsV1 and
        // listVersions too.
        String prefix = nz(r.q("prefix")), delim = r.q("delimiter"), token = r.q("continuation-token"), startAfter = r.q("start-after");
        int max = maxKeys(r);
        String after = startAfter == null || startAfter.isEmpty() ? null : startAfter;
        if (token != null && !token.isEmpty()) {
            try {
                after = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new S3Error(400, "InvalidArgument", "The continuation token provided is incorrect");
            }
        }
        Listing l = list(b, prefix, delim, after, max);
        StringBuilder sb = new StringBuilder("<ListBucketResult xmlns=\"" + NS + "\">");
        tag(sb, "Name", b.name);
        tag(sb, "Prefix", prefix);
        tag(sb, "Delimiter", nz(delim));
        tag(sb, "MaxKeys", String.valueOf(max));
        tag(sb, "KeyCount", String.valueOf(l.contents.size() + l.prefixes.size()));
        tag(sb, "IsTruncated", String.valueOf(l.truncated));
        if (token != null) tag(sb, "ContinuationToken", token);
        if (l.truncated && l.next != null) {
            tag(sb, "NextContinuationToken", Base64.getUrlEncoder().withoutPadding().encodeToString(l.next.getBytes(StandardCharsets.UTF_8)));
        }
        if (startAfter != null) tag(sb, "StartAfter", startAfter);
        return xmlResp(listBody(sb, l).append("</ListBucketResult>").toString());
    }

    private static StringBuilder listBody(StringBuilder sb, Listing l) {
        for (Obj o : l.contents) {
            sb.append("<Contents>");
            tag(sb, "Key", o.key);
            tag(sb, "LastModified", ISO.format(o.modified));
            tag(sb, "ETag", o.etag);
            tag(sb, "Size", String.valueOf(o.data.length));
            // Owner is written for every entry, also for V2 listings without fetch-owner=true,
            // where Amazon S3 leaves it out.
            sb.append(ownerXml());
            tag(sb, "StorageClass", o.storageClass);
            sb.append("</Contents>");
        }
        for (String p : l.prefixes) sb.append("<CommonPrefixes><Prefix>").append(esc(p)).append("</Prefix></CommonPrefixes>");
        return sb;
    }

    private Resp listVersions(Req r, Bucket b) {
        String prefix = nz(r.q("prefix")), delim = r.q("delimiter"), keyMarker = r.q("key-marker"), vidMarker = r.q("version-id-marker");
        if (keyMarker != null && keyMarker.isEmpty()) keyMarker = null;
        if (vidMarker != null && vidMarker.isEmpty()) vidMarker = null;
        int max = maxKeys(r);
        StringBuilder entries = new StringBuilder();
        List<String> prefixes = new ArrayList<>();
        boolean truncated = false;
        String nextKey = null, nextVid = null;
        int count = 0;
        outer:
        for (Map.Entry<String, List<Obj>> e : b.objects.tailMap(prefix, true).entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix)) break;
            List<Obj> vs = e.getValue();
            int cut = delim == null || delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
            if (cut >= 0) { // rolled up into a common prefix, which counts as one entry
                String cp = k.substring(0, cut + delim.length());
                if ((keyMarker != null && cp.compareTo(keyMarker) <= 0) || (!prefixes.isEmpty() && prefixes.get(prefixes.size() - 1).equals(cp))) continue;
                if (count >= max) {
                    truncated = true;
                    break;
                }
                prefixes.add(cp);
                count++;
                nextKey = cp;
                nextVid = null;
                continue;
            }
            int start = 0;
            if (keyMarker != null) {
                int c = k.compareTo(keyMarker);
                if (c < 0 || (c == 0 && vidMarker == null)) continue;
                if (c == 0) {
                    for (int i = 0; i < vs.size(); i++) if (vs.get(i).versionId.equals(vidMarker)) start = i + 1;
                }
            }
            for (int i = start; i < vs.size(); i++) {
                if (count >= max) {
                    truncated = true;
                    break outer;
                }
                Obj o = vs.get(i);
                entries.append(o.deleteMarker ? "<DeleteMarker>" : "<Version>");
                tag(entries, "Key", o.key);
                tag(entries, "VersionId", o.versionId);
                tag(entries, "IsLatest", String.valueOf(i == 0));
                tag(entries, "LastModified", ISO.format(o.modified));
                if (!o.deleteMarker) {
                    tag(entries, "ETag", o.etag);
                    tag(entries, "Size", String.valueOf(o.data.length));
                }
                entries.append(ownerXml());
                if (!o.deleteMarker) tag(entries, "StorageClass", o.storageClass);
                entries.append(o.deleteMarker ? "</DeleteMarker>" : "</Version>");
                count++;
                nextKey = k;
                nextVid = o.versionId;
            }
        }
        StringBuilder sb = new StringBuilder("<ListVersionsResult xmlns=\"" + NS + "\">");
        tag(sb, "Name", b.name);
        tag(sb, "Prefix", prefix);
        tag(sb, "KeyMarker", nz(keyMarker));
        tag(sb, "VersionIdMarker", nz(vidMarker));
        if (truncated) {
            tag(sb, "NextKeyMarker", nextKey);
            tag(sb, "NextVersionIdMarker", nextVid);
        }
        tag(sb, "MaxKeys", String.valueOf(max));
        if (delim != null) tag(sb, "Delimiter", delim);
        tag(sb, "IsTruncated", String.valueOf(truncated));
        for (String p : prefixes) entries.append("<CommonPrefixes><Prefix>").append(esc(p)).append("</Prefix></CommonPrefixes>");
        return xmlResp(sb.append(entries).append("</ListVersionsResult>").toString());
    }

    // ---------------------------------------------------------------- objects

    /** A new object version carrying the metadata, tagging, ACL and lock headers of the request. */
    private static Obj objFromHeaders(Req r, String key) {
        Obj o = new Obj();
        o.key = key;
        for (String n : STD_HEADERS) {
            String v = r.h(n);
            if (n.equals("Content-Encoding") && v != null) {
                v = String.join(",", r.headers.get(n));
                List<String> kept = new ArrayList<>();
                for (String enc : v.split(",")) if (!enc.isBlank() && !enc.trim().equalsIgnoreCase("aws-chunked")) kept.add(enc.trim());
                v = kept.isEmpty() ? null : String.join(",", kept);
            }
            if (v != null) o.std.put(n, v);
        }
        for (Map.Entry<String, List<String>> e : r.headers.entrySet()) {
            String n = e.getKey().toLowerCase(Locale.ROOT);
            if (n.startsWith("x-amz-meta-")) o.meta.put(n, String.join(",", e.getValue()));
        }
        // The storage class is stored as given, so an unknown class is accepted here, while Amazon
        // S3 rejects it with InvalidStorageClass.
        if (r.h("x-amz-storage-class") != null) o.storageClass = r.h("x-amz-storage-class");
        o.tags = parseForm(r.h("x-amz-tagging"));
        o.acl = aclOrPrivate(r);
        o.lockMode = r.h("x-amz-object-lock-mode");
        o.retainUntil = parseInstant(r.h("x-amz-object-lock-retain-until-date"));
        o.legalHold = r.h("x-amz-object-lock-legal-hold");
        return o;
    }

    /** Names and values of a form-encoded string (a query, x-amz-tagging), in order. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return form;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            form.put(pctDecode(eq < 0 ? part : part.substring(0, eq), true), eq < 0 ? "" : pctDecode(part.substring(eq + 1), true));
        }
        return form;
    }

    /** Adds the version as the latest of its key: a new id when versioning is Enabled, else replacing the "null" version. */
    private static void store(Bucket b, Obj o) {
        List<Obj> vs = b.objects.computeIfAbsent(o.key, k -> new ArrayList<>());
        if ("Enabled".equals(b.versioning)) {
            o.versionId = newId();
        } else {
            o.versionId = "null";
            vs.removeIf(v -> v.versionId.equals("null"));
        }
        vs.add(0, o);
    }

    private static Obj find(Bucket b, String key, String versionId) {
        List<Obj> vs = b.objects.get(key);
        if (vs == null) throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
        if (versionId == null) {
            Obj o = vs.get(0);
            if (o.deleteMarker) throw markerError(404, "NoSuchKey", "The specified key does not exist.", o);
            return o;
        }
        for (Obj o : vs) {
            if (!o.versionId.equals(versionId)) continue;
            if (o.deleteMarker) throw markerError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", o);
            return o;
        }
        throw new S3Error(404, "NoSuchVersion", "The specified version does not exist.");
    }

    private static S3Error markerError(int status, String code, String message, Obj marker) {
        S3Error e = new S3Error(status, code, message);
        e.headers.put("x-amz-delete-marker", "true");
        e.headers.put("x-amz-version-id", marker.versionId);
        return e;
    }

    private static Resp versioned(Resp resp, Bucket b, String versionId) {
        if (b.versioning != null && versionId != null) resp.h("x-amz-version-id", versionId);
        return resp;
    }

    private static void setContent(Obj o, byte[] data) {
        o.data = data;
        o.etag = "\"" + hex(md5(data)) + "\"";
        o.modified = now();
    }

    private static void checkMd5(Req r) {
        String md5 = r.h("Content-MD5");
        if (md5 == null) return;
        boolean ok;
        try {
            ok = MessageDigest.isEqual(Base64.getDecoder().decode(md5.trim()), md5(r.body));
        } catch (IllegalArgumentException e) {
            ok = false;
        }
        if (!ok) throw new S3Error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
    }

    private Resp putObject(Req r, Bucket b) {
        checkMd5(r);
        Obj o = objFromHeaders(r, r.key);
        setContent(o, r.body);
        store(b, o);
        return versioned(new Resp(200).h("ETag", o.etag), b, o.versionId);
    }

    /**
     * Copying an object onto itself with nothing changed succeeds here, whereas Amazon S3 rejects
     * such a copy with 400 InvalidRequest.
     */
    private Resp copyObject(Req r, Bucket b) {
        String src = r.h("x-amz-copy-source"), srcVid = null;
        int qi = src.indexOf('?');
        if (qi >= 0) {
            srcVid = parseForm(src.substring(qi + 1)).get("versionId");
            src = src.substring(0, qi);
        }
        src = pctDecode(src, true);
        if (src.startsWith("/")) src = src.substring(1);
        int sl = src.indexOf('/');
        if (sl <= 0 || sl == src.length() - 1) throw new S3Error(400, "InvalidArgument", "Copy Source must mention the source bucket and key: sourcebucket/sourcekey");
        Bucket sb = bucket(src.substring(0, sl));
        Obj s = find(sb, src.substring(sl + 1), srcVid);
        Obj o = objFromHeaders(r, r.key);
        if (!"REPLACE".equalsIgnoreCase(r.h("x-amz-metadata-directive"))) {
            o.std = new LinkedHashMap<>(s.std);
            o.meta = new TreeMap<>(s.meta);
        }
        if (!"REPLACE".equalsIgnoreCase(r.h("x-amz-tagging-directive"))) o.tags = new LinkedHashMap<>(s.tags);
        setContent(o, s.data);
        store(b, o);
        Resp resp = xmlResp("<CopyObjectResult xmlns=\"" + NS + "\"><LastModified>" + ISO.format(o.modified) + "</LastModified><ETag>"
                + esc(o.etag) + "</ETag></CopyObjectResult>");
        if (sb.versioning != null) resp.h("x-amz-copy-source-version-id", s.versionId);
        return versioned(resp, b, o.versionId);
    }

    /**
     * Conditional headers (If-Match, If-None-Match, If-Modified-Since, If-Unmodified-Since) and
     * the partNumber parameter are ignored here. The whole object comes back unconditionally,
     * where Amazon S3 would send 304, 412 or just the one part.
     */
    private Resp getObject(Req r, Bucket b) {
        Obj o = find(b, r.key, r.q("versionId"));
        Resp resp = new Resp(200);
        resp.h("Content-Type", "binary/octet-stream");
        resp.headers.putAll(o.std);
        resp.h("ETag", o.etag).h("Last-Modified", HTTP_DATE.format(o.modified)).h("Accept-Ranges", "bytes");
        resp.headers.putAll(o.meta);
        versioned(resp, b, o.versionId);
        if (!"STANDARD".equals(o.storageClass)) resp.h("x-amz-storage-class", o.storageClass);
        if (!o.tags.isEmpty()) resp.h("x-amz-tagging-count", String.valueOf(o.tags.size()));
        // No x-amz-server-side-encryption header is ever sent, while Amazon S3 encrypts new
        // objects by default and reports it on GET and HEAD.
        resp.h("x-amz-object-lock-mode", o.lockMode).h("x-amz-object-lock-legal-hold", o.legalHold);
        if (o.retainUntil != null) resp.h("x-amz-object-lock-retain-until-date", ISO.format(o.retainUntil));
        for (String[] ov : OVERRIDES) resp.h(ov[1], r.q(ov[0]));
        byte[] data = o.data;
        String range = r.h("Range");
        int start = 0, end = data.length - 1;
        if (range != null && range.startsWith("bytes=") && !range.contains(",") && range.indexOf('-') > 0) {
            String a = range.substring(6, range.indexOf('-')).trim(), z = range.substring(range.indexOf('-') + 1).trim();
            long s = -1, e = data.length - 1L;
            try {
                if (a.isEmpty() && !z.isEmpty()) {
                    s = Math.max(0, data.length - Long.parseLong(z));
                    if (Long.parseLong(z) == 0) s = data.length;
                } else if (!a.isEmpty()) {
                    s = Long.parseLong(a);
                    if (!z.isEmpty()) e = Math.min(Long.parseLong(z), data.length - 1L);
                }
            } catch (NumberFormatException ignored) {
                s = -1; // unparseable: the whole object, as S3 does
            }
            if (s >= data.length) {
                S3Error err = new S3Error(416, "InvalidRange", "The requested range is not satisfiable");
                err.headers.put("Content-Range", "bytes */" + data.length);
                throw err;
            }
            if (s >= 0 && e >= s) {
                resp.status = 206;
                start = (int) s;
                end = (int) e;
                resp.h("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
        }
        int len = Math.max(0, end - start + 1);
        if (r.method.equals("HEAD")) resp.h("Content-Length", String.valueOf(len));
        else resp.body = start == 0 && len == data.length ? data : java.util.Arrays.copyOfRange(data, start, start + len);
        return resp;
    }

    private Resp deleteObject(Req r, Bucket b) {
        Obj d = deleteVersion(b, r.key, r.q("versionId"));
        Resp resp = new Resp(204);
        if (d != null && b.versioning != null) {
            resp.h("x-amz-version-id", d.versionId);
            if (d.deleteMarker) resp.h("x-amz-delete-marker", "true");
        }
        return resp;
    }

    /** Deletes a version (or delete marker) by id, or adds a delete marker; returns the version removed or the marker added. */
    private static Obj deleteVersion(Bucket b, String key, String versionId) {
        List<Obj> vs = b.objects.get(key);
        if (versionId != null) {
            if (vs == null) return null;
            for (Obj o : vs) {
                if (o.versionId.equals(versionId)) {
                    vs.remove(o);
                    if (vs.isEmpty()) b.objects.remove(key);
                    return o;
                }
            }
            return null;
        }
        if (b.versioning == null) {
            b.objects.remove(key);
            return null;
        }
        Obj m = new Obj();
        m.key = key;
        m.deleteMarker = true;
        store(b, m);
        return m;
    }

    private Resp deleteObjects(Req r, Bucket b) {
        Element root = parseXml(r.body);
        boolean quiet = "true".equalsIgnoreCase(text(root, "Quiet"));
        StringBuilder sb = new StringBuilder("<DeleteResult xmlns=\"" + NS + "\">");
        for (Element oe : children(root, "Object")) {
            Element ke = child(oe, "Key");
            if (ke == null) throw malformed();
            String vid = text(oe, "VersionId");
            Obj d = deleteVersion(b, ke.getTextContent(), vid);
            if (quiet) continue;
            sb.append("<Deleted>");
            tag(sb, "Key", ke.getTextContent());
            tag(sb, "VersionId", vid);
            if (d != null && d.deleteMarker) {
                tag(sb, "DeleteMarker", "true");
                tag(sb, "DeleteMarkerVersionId", d.versionId);
            }
            sb.append("</Deleted>");
        }
        return xmlResp(sb.append("</DeleteResult>").toString());
    }

    // ---------------------------------------------------------------- multipart

    private Resp createUpload(Req r, Bucket b) {
        Upload u = new Upload(newId(), r.key, objFromHeaders(r, r.key), new TreeMap<>());
        b.uploads.put(u.id, u);
        StringBuilder sb = new StringBuilder("<InitiateMultipartUploadResult xmlns=\"" + NS + "\">");
        tag(sb, "Bucket", b.name);
        tag(sb, "Key", r.key);
        tag(sb, "UploadId", u.id);
        return xmlResp(sb.append("</InitiateMultipartUploadResult>").toString());
    }

    private static Upload upload(Req r, Bucket b) {
        Upload u = b.uploads.get(r.q("uploadId"));
        if (u == null || !u.key.equals(r.key)) {
            throw new S3Error(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be invalid, or the upload may have been aborted or completed.");
        }
        return u;
    }

    private Resp uploadPart(Req r, Bucket b) {
        // UploadPartCopy (a part PUT with x-amz-copy-source) answers 501 here, though Amazon S3
        // supports it.
        if (r.h("x-amz-copy-source") != null) throw notImplemented();
        Upload u = upload(r, b);
        int n;
        try {
            n = Integer.parseInt(nz(r.q("partNumber")));
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (n < 1 || n > 10000) throw new S3Error(400, "InvalidArgument", "Part number must be an integer between 1 and 10000, inclusive");
        checkMd5(r);
        u.parts.put(n, r.body);
        return new Resp(200).h("ETag", "\"" + hex(md5(r.body)) + "\"");
    }

    private Resp completeUpload(Req r, Bucket b) {
        Upload u = upload(r, b);
        TreeMap<Integer, String> wanted = new TreeMap<>();
        for (Element p : children(parseXml(r.body), "Part")) {
            try {
                wanted.put(Integer.parseInt(text(p, "PartNumber")), text(p, "ETag"));
            } catch (NumberFormatException e) {
                throw malformed();
            }
        }
        if (wanted.isEmpty()) throw malformed();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Parts may be listed in any order and may be any size here, because the TreeMap sorts
        // them. Amazon S3 rejects an unsorted list with InvalidPartOrder and any part but the last
        // under 5 MiB with EntityTooSmall.
        for (Map.Entry<Integer, String> w : wanted.entrySet()) {
            byte[] part = u.parts.get(w.getKey());
            String etag = w.getValue() == null ? null : w.getValue().replace("\"", "");
            if (part == null || (etag != null && !etag.equals(hex(md5(part))))) {
                throw new S3Error(400, "InvalidPart", "One or more of the specified parts could not be found. The part may not have been uploaded, or the specified entity tag may not match the part's entity tag.");
            }
            all.writeBytes(part);
        }
        Obj o = u.template;
        // The ETag becomes the MD5 of the joined data. A multipart ETag in Amazon S3 is built from
        // the part digests and ends in a dash and the part count.
        setContent(o, all.toByteArray());
        store(b, o);
        b.uploads.remove(u.id);
        StringBuilder sb = new StringBuilder("<CompleteMultipartUploadResult xmlns=\"" + NS + "\">");
        tag(sb, "Location", getEndpoint() + "/" + b.name + "/" + URLEncoder.encode(o.key, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
        tag(sb, "Bucket", b.name);
        tag(sb, "Key", o.key);
        tag(sb, "ETag", o.etag);
        return versioned(xmlResp(sb.append("</CompleteMultipartUploadResult>").toString()), b, o.versionId);
    }

    private Resp abortUpload(Req r, Bucket b) {
        b.uploads.remove(upload(r, b).id);
        return new Resp(204);
    }

    // ---------------------------------------------------------------- ACLs

    private static Grant owner(String permission) {
        return new Grant("CanonicalUser", OWNER_ID, OWNER_NAME, null, null, permission);
    }

    private static Grant group(String uri, String permission) {
        return new Grant("Group", null, null, uri, null, permission);
    }

    private static List<Grant> cannedAcl(String canned) {
        List<Grant> g = new ArrayList<>(List.of(owner("FULL_CONTROL")));
        switch (canned) {
            // aws-exec-read yields only the owner grant here, while Amazon S3 also grants READ to
            // Amazon EC2.
            case "private", "bucket-owner-read", "bucket-owner-full-control", "aws-exec-read" -> { }
            case "public-read" -> g.add(group(ALL_USERS, "READ"));
            case "public-read-write" -> {
                g.add(group(ALL_USERS, "READ"));
                g.add(group(ALL_USERS, "WRITE"));
            }
            case "authenticated-read" -> g.add(group(AUTH_USERS, "READ"));
            case "log-delivery-write" -> {
                g.add(group(LOG_DELIVERY, "WRITE"));
                g.add(group(LOG_DELIVERY, "READ_ACP"));
            }
            default -> throw new S3Error(400, "InvalidArgument", "Invalid canned ACL: " + canned);
        }
        return g;
    }

    /** The ACL given by x-amz-acl or x-amz-grant-* headers, or null when there are none. */
    private static List<Grant> aclFromHeaders(Req r) {
        if (r.h("x-amz-acl") != null) return cannedAcl(r.h("x-amz-acl").trim());
        String[][] kinds = {{"x-amz-grant-full-control", "FULL_CONTROL"}, {"x-amz-grant-read", "READ"}, {"x-amz-grant-write", "WRITE"},
                {"x-amz-grant-read-acp", "READ_ACP"}, {"x-amz-grant-write-acp", "WRITE_ACP"}};
        List<Grant> g = null;
        for (String[] kind : kinds) {
            String v = r.h(kind[0]);
            if (v == null) continue;
            if (g == null) g = new ArrayList<>();
            for (String part : v.split(",")) {
                int eq = part.indexOf('=');
                if (eq < 0) throw new S3Error(400, "InvalidArgument", "Invalid grant: " + part);
                String type = part.substring(0, eq).trim().toLowerCase(Locale.ROOT), val = part.substring(eq + 1).trim();
                if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) val = val.substring(1, val.length() - 1);
                g.add(switch (type) {
                    case "id" -> new Grant("CanonicalUser", val, val.equals(OWNER_ID) ? OWNER_NAME : null, null, null, kind[1]);
                    case "uri" -> group(val, kind[1]);
                    case "emailaddress" -> new Grant("AmazonCustomerByEmail", null, null, null, val, kind[1]);
                    default -> throw new S3Error(400, "InvalidArgument", "Invalid grantee type: " + type);
                });
            }
        }
        return g;
    }

    private static List<Grant> aclOrPrivate(Req r) {
        List<Grant> g = aclFromHeaders(r);
        return g != null ? g : cannedAcl("private");
    }

    /** PutBucketAcl / PutObjectAcl: from the headers, else from the AccessControlPolicy body. */
    private static List<Grant> aclFromRequest(Req r) {
        List<Grant> g = aclFromHeaders(r);
        if (g != null) return g;
        Element list = child(parseXml(r.body), "AccessControlList");
        if (list == null) throw malformed();
        g = new ArrayList<>();
        for (Element ge : children(list, "Grant")) {
            Element gr = child(ge, "Grantee");
            String perm = text(ge, "Permission");
            if (gr == null || perm == null) throw malformed();
            String type = null;
            for (int i = 0; i < gr.getAttributes().getLength(); i++) {
                Node a = gr.getAttributes().item(i);
                if ("type".equals(name(a))) type = a.getNodeValue();
            }
            String id = text(gr, "ID"), uri = text(gr, "URI"), email = text(gr, "EmailAddress"), display = text(gr, "DisplayName");
            if (type == null) type = id != null ? "CanonicalUser" : uri != null ? "Group" : email != null ? "AmazonCustomerByEmail" : null;
            if (type == null) throw malformed();
            if (display == null && OWNER_ID.equals(id)) display = OWNER_NAME;
            g.add(new Grant(type, id, display, uri, email, perm));
        }
        return g;
    }

    private static String aclXml(List<Grant> acl) {
        StringBuilder sb = new StringBuilder("<AccessControlPolicy xmlns=\"" + NS + "\">").append(ownerXml()).append("<AccessControlList>");
        for (Grant g : acl) {
            sb.append("<Grant><Grantee xmlns:xsi=\"" + XSI + "\" xsi:type=\"").append(esc(g.type)).append("\">");
            tag(sb, "ID", g.id);
            tag(sb, "DisplayName", g.name);
            tag(sb, "URI", g.uri);
            tag(sb, "EmailAddress", g.email);
            sb.append("</Grantee>");
            tag(sb, "Permission", g.permission);
            sb.append("</Grant>");
        }
        return sb.append("</AccessControlList></AccessControlPolicy>").toString();
    }

    private static String ownerXml() {
        return "<Owner><ID>" + OWNER_ID + "</ID><DisplayName>" + OWNER_NAME + "</DisplayName></Owner>";
    }

    // ---------------------------------------------------------------- helpers

    private static S3Error notImplemented() {
        return new S3Error(501, "NotImplemented", "A header or query you provided implies functionality that is not implemented");
    }

    private static S3Error malformed() {
        return new S3Error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema");
    }

    private static S3Error noLockConfig() {
        return new S3Error(404, "NoSuchObjectLockConfiguration", "The specified object does not have a ObjectLock configuration");
    }

    static Element parseXml(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw malformed();
        }
    }

    static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** Child elements with the given local name (all child elements when name is null). */
    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element el && (name == null || name.equals(name(c)))) out.add(el);
        }
        return out;
    }

    static Element child(Element e, String name) {
        List<Element> c = children(e, name);
        return c.isEmpty() ? null : c.get(0);
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /** The element as XML text with local names only (it goes back under the S3 default namespace). */
    static String serialize(Element e) {
        StringBuilder sb = new StringBuilder("<").append(name(e)).append('>');
        List<Element> kids = children(e, null);
        if (kids.isEmpty()) sb.append(esc(e.getTextContent().trim()));
        for (Element k : kids) sb.append(serialize(k));
        return sb.append("</").append(name(e)).append('>').toString();
    }

    static void tag(StringBuilder sb, String name, String value) {
        if (value != null) sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Percent-decodes as UTF-8; '+' becomes a space in query strings and x-amz-copy-source, as S3 reads them. */
    static String pctDecode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // keep the '%' as is
                }
            }
            if (c == '+' && plusIsSpace) out.write(' ');
            else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Instant parseInstant(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return OffsetDateTime.parse(s.trim()).toInstant();
        } catch (RuntimeException e) {
            throw new S3Error(400, "InvalidArgument", "The date is not in ISO 8601 format: " + s);
        }
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private static Resp xmlResp(String xmlText) {
        Resp resp = new Resp(200).h("Content-Type", "application/xml");
        resp.body = xml(xmlText);
        return resp;
    }

    static byte[] xml(String s) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
    }
}
