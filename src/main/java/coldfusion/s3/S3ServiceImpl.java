/*
 * Exposes Amazon S3 bucket operations to ColdFusion code: getting or creating bucket references
 * (plain or wrapped as a "root"), listing and deleting buckets, and producing presigned download
 * URLs. Calls arrive through invoke, which looks up a handler in a static name-to-lambda map. Each
 * handler chooses an overload by how many named arguments were passed and casts them to the right
 * types. Struct arguments are copied into AWS SDK request builders by the shared ValidatorFiller
 * with a request-specific consumer, and every request goes through the instance's S3Client. Each
 * public operation sends a monitoring start event and an end event tagged get, post or delete plus
 * Success or Failure, and SDK failures come back as S3APIException with a localized message.
 */
package coldfusion.s3;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.CloudMonitoringUtil;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.s3.consumer.BucketDeleteRequestConsumer;
import coldfusion.s3.consumer.CreateBucketRequestConsumer;
import coldfusion.s3.consumer.GetObjectRequestConsumer;
import coldfusion.s3.exception.S3APIException;
import coldfusion.s3.request.BucketDeleteRequest;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import jakarta.servlet.jsp.PageContext;

import java.net.URISyntaxException;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.internal.signing.DefaultS3Presigner;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ObjectVersion;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectVersionsIterable;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

/**
 * Holds one client and credential per instance, and every reference it returns is built with a
 * pointer back to this object.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class S3ServiceImpl implements S3Service, NamedInvokable {
    /**
     * Logger category shared by all S3 service messages; debug lines trace bucket lookups and
     * force-delete progress.
     */
    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.s3");
    /**
     * Client used for every bucket, object and listing call; never reassigned after construction.
     */
    private S3Client s3Client;
    /**
     * Supplies the credentials provider and region for the presigner, which is built separately
     * from s3Client.
     */
    private AWSCredential credential;
    /**
     * Attached to every end event so monitoring can attribute these calls to the S3 service.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.S3.name());
    /**
     * Shared filler that copies keys of a ColdFusion Struct onto an SDK builder, guided by the
     * consumer passed with each call.
     */
    private ValidatorFiller filler = ValidatorFiller.INSTANCE;


    /**
     * Key and values used both in returned result structs, e.g. {status: "Success"}, and as the
     * status argument of end events.
     */
    private final String STATUS = "status";
    private final String SUCCESS = "Success";
    private final String FAILURE = "Failure";

    /**
     * Package-private constructor that receives a ready client and credential; this class never
     * replaces either afterwards.
     */
    S3ServiceImpl(S3Client s3Client, AWSCredential credential) {
        this.s3Client = s3Client;
        this.credential = credential;
    }

    /**
     * Leaves client and credential null, and nothing in this class assigns them later.
     */
    public S3ServiceImpl() {

    }

    /**
     * Chooses by runtime type: a Struct is read as a CreateBucketRequest description, anything
     * else becomes text via String.valueOf, so the number 42 becomes "42" and null becomes "null".
     */
    public RootReference bucket(Object bucket) {
        if (bucket instanceof Struct) {
            return bucket((Struct) bucket);
        }
        return bucket(String.valueOf(bucket));
    }

    /**
     * Returns a reference only after isBucketExists finds the exact name in the account listing; a
     * missing name reports a get Failure and throws ValidationException with the bucketNotFound
     * message.
     */
    private RootReference bucket(String bucketName) {
        RequestMonitorEventProcessor.onFunctionStart("bucket", true);
        logger.debug("getting bucket reference bucketName : " + bucketName);
        if (!isBucketExists(bucketName)) {
            CloudMonitoringUtil.onCloudFunctionEnd("bucket", "get", FAILURE, tagAttributeList);
            throw new ValidationException(RB.getString(S3ServiceImpl.class, "bucketNotFound"));
        }
        RootReference ref = new BucketReference(this, bucketName);
        CloudMonitoringUtil.onCloudFunctionEnd("bucket", "get", SUCCESS, tagAttributeList);
        return ref;
    }

    /**
     * Three outcomes: bucket missing with createIfNotExists true creates it and reports post;
     * bucket present reports get and returns a reference; bucket missing with createIfNotExists
     * false also returns a reference and reports get Success without creating anything. For
     * example ("logs", true) on an account without "logs" issues one listing, then one create
     * call.
     */
    public RootReference bucket(String bucketName, boolean createIfNotExists) {
        RequestMonitorEventProcessor.onFunctionStart("bucket", true);
        String action = "get";
        String statusCode = SUCCESS;
        try {
            // The existence check sits inside the try, so an S3APIException from the listing is
            // caught below and reported as a Failure before being rethrown.
            if (!isBucketExists(bucketName) && createIfNotExists) {
                action = "post";
                CreateBucketRequest request = CreateBucketRequest.builder().bucket(bucketName).build();
                RootReference ref = createBucket(request);
                CloudMonitoringUtil.onCloudFunctionEnd("bucket", action, statusCode, tagAttributeList);
                return ref;
            }
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            logger.info("bucket exits!", e);
            statusCode = FAILURE;
            CloudMonitoringUtil.onCloudFunctionEnd("bucket", action, statusCode, tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } catch (S3APIException e) {
            statusCode = FAILURE;
            CloudMonitoringUtil.onCloudFunctionEnd("bucket", action, statusCode, tagAttributeList);
            throw e;
        } catch (Exception e) {
            logger.error("Error while creating bucket", e);
            statusCode = FAILURE;
            CloudMonitoringUtil.onCloudFunctionEnd("bucket", action, statusCode, tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        }
        RootReference ref = new BucketReference(this, bucketName);
        CloudMonitoringUtil.onCloudFunctionEnd("bucket", action, statusCode, tagAttributeList);
        return ref;
    }

    /**
     * Fills a CreateBucketRequest builder from the Struct only to read its bucket name; nothing is
     * created here. For example {bucket: "logs"} checks whether "logs" exists.
     */
    private RootReference bucket(Struct createBucketRequest) {
        RequestMonitorEventProcessor.onFunctionStart("bucket", true);
        String statusCode = SUCCESS;
        CreateBucketRequest.Builder builder = CreateBucketRequest.builder();
        filler.fillObject(builder, createBucketRequest, new CreateBucketRequestConsumer());
        CreateBucketRequest request = builder.build();
        if (!isBucketExists(request.bucket())) {
            statusCode = FAILURE;
            CloudMonitoringUtil.onCloudFunctionEnd("bucket", "get", statusCode, tagAttributeList);
            throw new ValidationException(RB.getString(S3ServiceImpl.class, "bucketNotFound"));
        }
        RootReference ref = new BucketReference(this, request.bucket());
        CloudMonitoringUtil.onCloudFunctionEnd("bucket", "get", statusCode, tagAttributeList);
        return ref;
    }

    /**
     * Bare create with no monitoring and no exception handling; callers add both. Always returns a
     * BucketReference, which the root variants rely on when they cast it.
     */
    private RootReference createBucket(CreateBucketRequest request) throws S3APIException {
        s3Client.createBucket(request);
        RootReference ref = new BucketReference(this, request.bucket());
        return ref;
    }

    /**
     * Creates without checking existence first, so S3 itself decides whether the name is
     * available; exceptions are sorted exactly as in bucket(String, boolean).
     */
    public RootReference createBucket(Struct createBucketRequest) {
        RequestMonitorEventProcessor.onFunctionStart("createBucket", true);
        CreateBucketRequest.Builder builder = CreateBucketRequest.builder();
        filler.fillObject(builder, createBucketRequest, new CreateBucketRequestConsumer());
        CreateBucketRequest request = builder.build();
        RootReference ref = null;
        try {
            ref = createBucket(request);
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            logger.info("bucket exits!", e);
            CloudMonitoringUtil.onCloudFunctionEnd("createBucket", "post", "Failure", tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } catch (S3APIException e) {
            CloudMonitoringUtil.onCloudFunctionEnd("createBucket", "post", "Failure", tagAttributeList);
            throw e;
        } catch (Exception e) {
            logger.error("Error while creating bucket", e);
            CloudMonitoringUtil.onCloudFunctionEnd("createBucket", "post", "Failure", tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        }
        // Reached only after createBucket returned, because every catch above throws.
        CloudMonitoringUtil.onCloudFunctionEnd("createBucket", "post", "Success", tagAttributeList);
        return ref;
    }

    @Override
    public RootReference root(Object rootName) {
        if (rootName instanceof Struct) {
            return root((Struct) rootName);
        }
        return root(String.valueOf(rootName));
    }

    /**
     * Same check as bucket(String); the existing bucket's reference is wrapped in
     * BucketAsRootReference.
     */
    private RootReference root(String rootName) {
        RequestMonitorEventProcessor.onFunctionStart("root", true);
        String statusCode = SUCCESS;
        logger.debug("getting bucket reference bucketName : " + rootName);
        if (!isBucketExists(rootName)) {
            statusCode = FAILURE;
            CloudMonitoringUtil.onCloudFunctionEnd("root", "get", statusCode, tagAttributeList);
            throw new ValidationException(RB.getString(S3ServiceImpl.class, "bucketNotFound"));
        }
        RootReference rootReference = new BucketAsRootReference(new BucketReference(this, rootName));
        CloudMonitoringUtil.onCloudFunctionEnd("root", "get", statusCode, tagAttributeList);
        return rootReference;
    }

    /**
     * Makes the same decisions as bucket(String, boolean), but reports through a single finally
     * block, so exactly one end event is sent on every path, using whatever action and status were
     * set when control left the try.
     */
    public RootReference root(String rootName, boolean createIfNotExists) {
        RequestMonitorEventProcessor.onFunctionStart("root", true);
        String statusCode = SUCCESS;
        String action = "get";
        try {
            if (!isBucketExists(rootName) && createIfNotExists) {
                CreateBucketRequest request = CreateBucketRequest.builder().bucket(rootName).build();
                // Set before the create call so a failing create is still reported as a post.
                action = "post";
                // The return runs the finally block, which reports post with Success.
                return new BucketAsRootReference((BucketReference) createBucket(request));
            }
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            logger.info("bucket exits!", e);
            // Each catch sets FAILURE before throwing, because the finally block reads statusCode
            // after the throw begins.
            statusCode = FAILURE;
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } catch (S3APIException e) {
            statusCode = FAILURE;
            throw e;
        } catch (Exception e) {
            statusCode = FAILURE;
            logger.error("Error while creating bucket", e);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } finally {
            CloudMonitoringUtil.onCloudFunctionEnd("root", action, statusCode, tagAttributeList);
        }
        // Reached when the bucket already exists or creation was not requested; the action stays
        // get.
        return new BucketAsRootReference(new BucketReference(this, rootName));
    }

    /**
     * Struct variant: the request is built only to extract the bucket name for the existence
     * check.
     */
    private RootReference root(Struct rootName) {
        RequestMonitorEventProcessor.onFunctionStart("root", true);
        CreateBucketRequest.Builder builder = CreateBucketRequest.builder();
        filler.fillObject(builder, rootName, new CreateBucketRequestConsumer());
        CreateBucketRequest request = builder.build();
        if (!isBucketExists(request.bucket())) {
            CloudMonitoringUtil.onCloudFunctionEnd("root", "get", FAILURE, tagAttributeList);
            throw new ValidationException(RB.getString(S3ServiceImpl.class, "bucketNotFound"));
        }
        RootReference ref = new BucketAsRootReference(new BucketReference(this, request.bucket()));
        CloudMonitoringUtil.onCloudFunctionEnd("root", "get", SUCCESS, tagAttributeList);
        return ref;
    }

    /**
     * Calls the client directly rather than the private createBucket, so every exception,
     * including already-exists cases, is wrapped in createBucketError. The success end event is
     * reported under the name root.
     */
    private RootReference createRoot(CreateBucketRequest createRootRequest) {
        RequestMonitorEventProcessor.onFunctionStart("createRoot", true);
        try {
            s3Client.createBucket(createRootRequest);
        } catch (Exception e) {
            logger.error("Error while creating bucket", e);
            CloudMonitoringUtil.onCloudFunctionEnd("createRoot", "post", "Failure", tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        }
        RootReference ref = new BucketAsRootReference(new BucketReference(this, createRootRequest.bucket()));
        CloudMonitoringUtil.onCloudFunctionEnd("root", "post", "Success", tagAttributeList);
        return ref;
    }

    /**
     * Always attempts creation; the finally block reports one post event whose status reflects
     * whichever path ran.
     */
    public RootReference createRoot(Struct createRootRequest) {
        RequestMonitorEventProcessor.onFunctionStart("createRoot", true);
        CreateBucketRequest.Builder builder = CreateBucketRequest.builder();
        filler.fillObject(builder, createRootRequest, new CreateBucketRequestConsumer());
        CreateBucketRequest request = builder.build();
        String statusCode = SUCCESS;
        try {
            // The cast holds because the private createBucket always returns a BucketReference.
            RootReference ref = new BucketAsRootReference((BucketReference) createBucket(request));
            return ref;
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            logger.info("bucket exits!", e);
            statusCode = FAILURE;
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } catch (S3APIException e) {
            statusCode = FAILURE;
            throw e;
        } catch (Exception e) {
            statusCode = FAILURE;
            logger.error("Error while creating bucket", e);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "createBucketError"), e);
        } finally {
            CloudMonitoringUtil.onCloudFunctionEnd("createRoot", "post", statusCode, tagAttributeList);
        }
    }

    @Override
    public List<Struct> listAll() {
        RequestMonitorEventProcessor.onFunctionStart("listAll", true);
        // Initial value is replaced by the listing result; a failed listing throws before it is
        // read.
        List<Bucket> buckets = new LinkedList<>();
        try {
            buckets = s3Client.listBuckets().buckets();
        } catch (Exception e) {
            logger.error("Error while listing bucket", e);
            CloudMonitoringUtil.onCloudFunctionEnd("listAll", "get", FAILURE, tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "listAllBucketError"), e);
        }
        // Tolerates a null bucket list and null entries, so the mapping step sees only real Bucket
        // objects.
        List<Struct> res = Optional.ofNullable(buckets).orElse(new LinkedList<>()).stream().filter(Objects::nonNull).map(bucket -> {
            Struct bucketStruct = new Struct();
            bucketStruct.put("name", bucket.name());
            // creationDate is an Instant, whose toString gives ISO-8601 UTC text.
            bucketStruct.put("creationDate", bucket.creationDate().toString());
            return bucketStruct;
        }).collect(Collectors.toList());
        CloudMonitoringUtil.onCloudFunctionEnd("listAll", "get", SUCCESS, tagAttributeList);
        return res;
    }


    @Override
    public Struct delete(Object bucket) {
        if (bucket instanceof Struct) {
            return delete((Struct) bucket);
        }
        return delete(String.valueOf(bucket));
    }

    /**
     * Plain delete by name; S3 rejects deleting a bucket that still holds objects, and that error
     * is wrapped in deleteBucketError. On success returns {status: "Success"}.
     */
    private Struct delete(String bucketName) {
        RequestMonitorEventProcessor.onFunctionStart("delete", true);
        DeleteBucketRequest request = DeleteBucketRequest.builder().bucket(bucketName).build();
        String statusCode = SUCCESS;
        try {
            s3Client.deleteBucket(request);
            Struct structResponse = new Struct();
            structResponse.put(STATUS, SUCCESS);
            return structResponse;
        } catch (Exception e) {
            logger.error("Error while creating bucket", e);
            statusCode = FAILURE;
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "deleteBucketError"), e);
        } finally {
            CloudMonitoringUtil.onCloudFunctionEnd("delete", "delete", statusCode, tagAttributeList);
        }
    }

    /**
     * The Struct fills a BucketDeleteRequest, which carries the delete builder plus forceDelete,
     * requestPayer, mfa and bypassGovernanceRetention.
     */
    private Struct delete(Struct deleteRequest) {
        RequestMonitorEventProcessor.onFunctionStart("delete", true);
        BucketDeleteRequest request = new BucketDeleteRequest();
        String statusCode = SUCCESS;
        try {
            filler.fillObject(request, deleteRequest, new BucketDeleteRequestConsumer());
            DeleteBucketRequest deleteBucketRequest = request.getDeleteBucketRequest().build();
            // S3 only deletes empty buckets, so force deletion first removes every object version,
            // then every remaining object, before the bucket delete below.
            if (request.isForceDelete()) {
                // delete all object versions before the bucket itself can be removed.
                boolean isTruncated = true;
                // Built once; iterating the paginator walks every page, issuing further list
                // requests as needed.
                ListObjectVersionsIterable versionList = s3Client.listObjectVersionsPaginator(ListObjectVersionsRequest.builder().bucket(deleteBucketRequest.bucket()).build());
                logger.debug("deleting versioned objects of bucketdelete");
                // After each full walk isTruncated holds the flag of the last page seen; once that
                // page reports not truncated, the loop stops.
                while (isTruncated) {
                    for (ListObjectVersionsResponse response : versionList) {
                        for (ObjectVersion vs : response.versions()) {
                            // Deleting by both key and versionId removes that exact version;
                            // payer, governance bypass and MFA options are carried onto each call.
                            s3Client.deleteObject(DeleteObjectRequest.builder().bucket(deleteBucketRequest.bucket()).key(vs.key()).versionId(vs.versionId()).requestPayer(request.getRequestPayer()).bypassGovernanceRetention(request.getBypassGovernanceRetention()).mfa(request.getMfa()).build());
                        }
                        // Delete markers are versions too and must be removed, or the bucket still
                        // counts as non-empty.
                        response.deleteMarkers().forEach(marker -> s3Client.deleteObject(DeleteObjectRequest.builder().bucket(deleteBucketRequest.bucket()).key(marker.key()).versionId(marker.versionId()).requestPayer(request.getRequestPayer()).bypassGovernanceRetention(request.getBypassGovernanceRetention()).mfa(request.getMfa()).build()));
                        isTruncated = response.isTruncated();
                    }
                }


                //delete all non versioned objects.
                isTruncated = true;
                logger.debug("deleting non-versioned object of bucket : " + deleteBucketRequest.bucket());
                // Second pass for objects the version listing did not return; this paginator is
                // rebuilt on each outer pass and passes requestPayer to the listing.
                while (isTruncated) {
                    ListObjectsV2Iterable objectListing = s3Client.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(deleteBucketRequest.bucket()).requestPayer(request.getRequestPayer()).build());
                    for (ListObjectsV2Response response : objectListing) {
                        for (S3Object s3Object : response.contents()) {
                            s3Client.deleteObject(DeleteObjectRequest.builder().bucket(deleteBucketRequest.bucket()).key(s3Object.key()).mfa(request.getMfa()).bypassGovernanceRetention(request.getBypassGovernanceRetention()).requestPayer(request.getRequestPayer()).build());
                        }
                        isTruncated = response.isTruncated();
                    }
                }
            }
            // Builds a new DeleteBucketRequest from the same builder; every deleteObject above has
            // completed by this point.
            s3Client.deleteBucket(request.getDeleteBucketRequest().build());
            Struct structResponse = new Struct();
            structResponse.put(STATUS, SUCCESS);
            return structResponse;
        } catch (Exception e) {
            // Any failure, including a partially emptied bucket, reports a delete Failure and
            // throws deleteBucketError.
            logger.error("Error while creating bucket", e);
            statusCode = FAILURE;
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "deleteBucketError"), e);
        } finally {
            CloudMonitoringUtil.onCloudFunctionEnd("delete", "delete", statusCode, tagAttributeList);
        }
    }

    /**
     * Returns {status, url, method} for a GET of the object described by the Struct, e.g. {bucket:
     * "logs", key: "a.txt"}.
     */
    public Struct getPreSignedUrl(Struct getPresignedRequest) {
        String res = "";
        RequestMonitorEventProcessor.onFunctionStart("getPreSignedUrl", true);
        // A new presigner is built for each call from the stored credential and its region, and
        // the try-with-resources below closes it.
        S3Presigner presigner = DefaultS3Presigner.builder().credentialsProvider(S3Utils.getAWSCredential(credential)).region(Region.of(credential.getRegion())).build();
        GetObjectRequest.Builder getObjectRequest = GetObjectRequest.builder();
        // The consumer maps Struct keys onto the GetObjectRequest builder; the builder is only
        // built inside the try.
        filler.fillObject(getObjectRequest, getPresignedRequest, GetObjectRequestConsumer.getInstance());
        try (presigner) {
            // Validity is fixed at five minutes; it cannot be set from the Struct.
            GetObjectPresignRequest request = GetObjectPresignRequest.builder().getObjectRequest(getObjectRequest.build()).signatureDuration(Duration.ofMinutes(5)).build();
            PresignedGetObjectRequest presignedGetObjectRequest = presigner.presignGetObject(request);
            // Only the URI conversion throws a checked exception here; other runtime failures pass
            // through without being wrapped.
            res = presignedGetObjectRequest.url().toURI().toString();
            Struct struct = new Struct();
            struct.put(STATUS, SUCCESS);
            struct.put("url", res);
            // The HTTP method comes from the signed request itself, so the struct reports the
            // method the URL was signed for.
            struct.put("method", presignedGetObjectRequest.httpRequest().method().name());
            CloudMonitoringUtil.onCloudFunctionEnd("getPreSignedUrl", "get", SUCCESS, tagAttributeList);
            return struct;
        } catch (URISyntaxException e) {
            logger.error("Error while creating presigned url", e);
            CloudMonitoringUtil.onCloudFunctionEnd("getPreSignedUrl", "get", FAILURE, tagAttributeList);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "getPreSignedUrlError"), e);
        }
    }

    /**
     * Checks existence by listing every bucket in the account and comparing names exactly, so each
     * call costs one listing request and the match is case-sensitive. Only S3Exception is wrapped
     * as errorCheckingBucketExistence; other exceptions propagate.
     */
    private boolean isBucketExists(String bucketName) {
        RequestMonitorEventProcessor.onFunctionStart("isBucketExists", true);
        List<Bucket> buckets = new LinkedList<>();
        try {
            buckets = s3Client.listBuckets().buckets();
        } catch (S3Exception e) {
            logger.error("Error while creating bucket", e);
            throw new S3APIException(RB.getString(S3ServiceImpl.class, "errorCheckingBucketExistence"), e);
        }
        // A null name never matches, because equals(null) is false.
        boolean res = buckets.stream().anyMatch(bucket -> bucket.name().equals(bucketName));
        CloudMonitoringUtil.onCloudFunctionEnd("isBucketExists", "get", SUCCESS, tagAttributeList);
        return res;
    }

    /**
     * Package-private accessor for other code in this package.
     */
    AWSCredential getCredential() {
        return credential;
    }

    /**
     * Package-private accessor exposing the shared client.
     */
    S3Client getS3Client() {
        return s3Client;
    }

    /**
     * Static and filled once in the static block, so every instance dispatches through the same
     * handlers.
     */
    private static InvokeNamedMethodInvocationMap<S3ServiceImpl> namedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();

    static {
        // Chooses the overload by argument count: one argument, named "bucket", goes to
        // bucket(Object); two, "bucketName" and "createIfNotExists", go to bucket(String,
        // boolean). For example {bucketName: "logs", createIfNotExists: true} has size 2. Zero or
        // three or more arguments throw UnsupportedBaseTypeException.
        namedMethodInvocationMap.put("bucket", (target, argMap) -> {
            S3ServiceImpl obj = (S3ServiceImpl) target;
            Map args = (Map) argMap;
            ArgumentCollection argColl = null;

            // A null map counts as zero arguments, which this handler rejects.
            int count = args != null ? args.size() : 0;

            switch (count) {
                case 1: {
                    argColl = new ArgumentCollection(new String[]{
                            "bucket"
                    }, args);

                    return obj.bucket(argColl.get("bucket"));
                }
                case 2: {
                    argColl = new ArgumentCollection(new String[]{
                            "bucketName",
                            "createIfNotExists"
                    }, args);

                    // Both values are converted with Cast, so the flag may arrive as any value
                    // that Cast._boolean converts.
                    return obj.bucket(Cast._String(argColl.get("bucketName")), Cast._boolean(argColl.get("createIfNotExists")));
                }
                default:
                    throw new CfJspPage.UnsupportedBaseTypeException("bucket", obj);
            }
        });
        // Accepts exactly one argument, which must convert to a Struct.
        namedMethodInvocationMap.put(
                "createBucket", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 1: {
                            argColl = new ArgumentCollection(new String[]{
                                    "createBucketRequest"
                            }, args);

                            // Converts the argument to a Struct before the call.
                            return obj.createBucket((Struct) Cast._castForInvokeGen(argColl.get("createBucketRequest"), Struct.class));
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("createBucket", obj);
                    }
                });
        // Same count-based choice as the bucket handler, with "rootName" in place of "bucket" and
        // "bucketName".
        namedMethodInvocationMap.put(
                "root", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 1: {
                            argColl = new ArgumentCollection(new String[]{
                                    "rootName"
                            }, args);

                            return obj.root(argColl.get("rootName"));
                        }
                        case 2: {
                            argColl = new ArgumentCollection(new String[]{
                                    "rootName",
                                    "createIfNotExists"
                            }, args);

                            return obj.root(Cast._String(argColl.get("rootName")), Cast._boolean(argColl.get("createIfNotExists")));
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("root", obj);
                    }
                });
        // Accepts exactly one argument, converted to a Struct for the public createRoot.
        namedMethodInvocationMap.put(
                "createRoot", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 1: {
                            argColl = new ArgumentCollection(new String[]{
                                    "createRootRequest"
                            }, args);

                            return obj.createRoot((Struct) Cast._castForInvokeGen(argColl.get("createRootRequest"), Struct.class));
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("createRoot", obj);
                    }
                });
        // Accepts no arguments; a null or empty map both give count 0.
        namedMethodInvocationMap.put(
                "listAll", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 0: {
                            return obj.listAll();
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("listAll", obj);
                    }
                });
        // One argument named "bucket"; delete(Object) then decides between the name and Struct
        // forms.
        namedMethodInvocationMap.put(
                "delete", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 1: {
                            argColl = new ArgumentCollection(new String[]{
                                    "bucket"
                            }, args);

                            return obj.delete(argColl.get("bucket"));
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
                    }
                });
        // One argument, converted to a Struct and passed to getPreSignedUrl.
        namedMethodInvocationMap.put(
                "getPreSignedUrl", (target, argMap) -> {
                    S3ServiceImpl obj = (S3ServiceImpl) target;
                    Map args = (Map) argMap;
                    ArgumentCollection argColl = null;

                    int count = args != null ? args.size() : 0;

                    switch (count) {
                        case 1: {
                            argColl = new ArgumentCollection(new String[]{
                                    "getPresignedRequest"
                            }, args);

                            return obj.getPreSignedUrl((Struct) Cast._castForInvokeGen(argColl.get("getPresignedRequest"), Struct.class));
                        }
                        default:
                            throw new CfJspPage.UnsupportedBaseTypeException("getPreSignedUrl", obj);
                    }
                });
    }

    /**
     * Entry point for calls by name: finds the handler, runs it and logs elapsed wall-clock time
     * in milliseconds.
     */
    public Object invoke(String methodName, Map args, PageContext pageContext)
            throws Throwable {
        NamedMethodInvoker<S3ServiceImpl> invoker = namedMethodInvocationMap.get(methodName);

        // Names not in the map are rejected before anything is logged or sent to S3.
        if (invoker == null) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }

        logger.info("s3 service method " + methodName + " invoked and started excecution... ");

        long startTime = System.currentTimeMillis();
        // Exceptions from the handler propagate unchanged, so the finish log below is written only
        // for calls that return.
        Object invokeObject = invoker.invoke(this, args);
        long endTime = System.currentTimeMillis();

        long timeElapsed = endTime - startTime;

        logger.info("s3 service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");

        return invokeObject;

    }
}
