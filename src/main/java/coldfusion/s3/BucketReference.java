package coldfusion.s3;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.SerializationUtil;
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
import coldfusion.s3.consumer.BucketLifecycleConfigurationConsumer;
import coldfusion.s3.consumer.DeleteObjectRequestConsumer;
import coldfusion.s3.consumer.DownloadFileRequestConsumer;
import coldfusion.s3.consumer.DownloadObjectRequestConsumer;
import coldfusion.s3.consumer.FileMultipartUploadRequestConsumer;
import coldfusion.s3.consumer.GetObjectAclRequestConsumer;
import coldfusion.s3.consumer.GetObjectDetailConsumer;
import coldfusion.s3.consumer.GetObjectLegalHoldRequestConsumer;
import coldfusion.s3.consumer.GetObjectPresignedRequestConsumer;
import coldfusion.s3.consumer.GetObjectRetentionRequestConsumer;
import coldfusion.s3.consumer.GetObjectTaggingRequestConsumer;
import coldfusion.s3.consumer.LifecycleRuleConsumer;
import coldfusion.s3.consumer.ListObjectVersionsRequestConsumer;
import coldfusion.s3.consumer.ListObjectsRequestConsumer;
import coldfusion.s3.consumer.ObjectCopyRequestConsumer;
import coldfusion.s3.consumer.ObjectLockConfigurationConsumer;
import coldfusion.s3.consumer.ParallelFileDownloadConsumer;
import coldfusion.s3.consumer.PutBucketAclRequestConsumer;
import coldfusion.s3.consumer.PutBucketPolicyRequestConsumer;
import coldfusion.s3.consumer.PutObjectAclRequestConsumer;
import coldfusion.s3.consumer.PutObjectLegalHoldRequestConsumer;
import coldfusion.s3.consumer.PutObjectLockConfigurationRequestConsumer;
import coldfusion.s3.consumer.PutObjectPresignedRequestConsumer;
import coldfusion.s3.consumer.PutObjectRetentionRequestConsumer;
import coldfusion.s3.consumer.PutPublicAccessBlockRequestConsumer;
import coldfusion.s3.consumer.TaggingConsumer;
import coldfusion.s3.consumer.UploadDirectoryS3RequestConsumer;
import coldfusion.s3.consumer.UploadFileRequestConsumer;
import coldfusion.s3.consumer.UploadObjectRequestConsumer;
import coldfusion.s3.exception.S3APIException;
import coldfusion.s3.request.DownloadFileRequest;
import coldfusion.s3.request.DownloadObjectRequest;
import coldfusion.s3.request.FileMultipartUploadRequest;
import coldfusion.s3.request.GetObjectPresignedRequest;
import coldfusion.s3.request.ObjectCopyRequest;
import coldfusion.s3.request.ObjectTagging;
import coldfusion.s3.request.ObjectVersioning;
import coldfusion.s3.request.ParallelFileDownloadRequest;
import coldfusion.s3.request.PutObjectPresignRequest;
import coldfusion.s3.request.UploadDirectoryS3Request;
import coldfusion.s3.request.UploadFileRequest;
import coldfusion.s3.request.UploadObjectRequest;
import coldfusion.s3.request.VersionConsumer;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import jakarta.servlet.jsp.PageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.internal.http.InterruptMonitor;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.internal.signing.DefaultS3Presigner;
import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CopyObjectResponse;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteBucketLifecycleRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetBucketAclRequest;
import software.amazon.awssdk.services.s3.model.GetBucketAclResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyResponse;
import software.amazon.awssdk.services.s3.model.GetBucketRequestPaymentRequest;
import software.amazon.awssdk.services.s3.model.GetBucketRequestPaymentResponse;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningRequest;
import software.amazon.awssdk.services.s3.model.GetBucketVersioningResponse;
import software.amazon.awssdk.services.s3.model.GetObjectAclRequest;
import software.amazon.awssdk.services.s3.model.GetObjectAclResponse;
import software.amazon.awssdk.services.s3.model.GetObjectLegalHoldRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLegalHoldResponse;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRetentionRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRetentionResponse;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;
import software.amazon.awssdk.services.s3.model.GetPublicAccessBlockRequest;
import software.amazon.awssdk.services.s3.model.GetPublicAccessBlockResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.InventoryOptionalField;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.MFADelete;
import software.amazon.awssdk.services.s3.model.Payer;
import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;
import software.amazon.awssdk.services.s3.model.PutBucketAclRequest;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.PutBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.PutBucketRequestPaymentRequest;
import software.amazon.awssdk.services.s3.model.PutBucketVersioningRequest;
import software.amazon.awssdk.services.s3.model.PutObjectAclRequest;
import software.amazon.awssdk.services.s3.model.PutObjectLegalHoldRequest;
import software.amazon.awssdk.services.s3.model.PutObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRetentionRequest;
import software.amazon.awssdk.services.s3.model.PutObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.PutPublicAccessBlockRequest;
import software.amazon.awssdk.services.s3.model.RequestPaymentConfiguration;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;
import software.amazon.awssdk.services.s3.model.VersioningConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.utils.CollectionUtils;
import software.amazon.awssdk.utils.Md5Utils;
import software.amazon.awssdk.utils.StringUtils;

/**
 * One instance is bound to the bucket name it was built with, and keeps the S3Client, executor and
 * monitoring tags that all of its operations share.
 */
@GenerateCFInvoke
@GenerateCFNamedInvoke
public class BucketReference implements RootReference, NamedInvokable {

	/**
	 * Key under which listAll and listAllVersions return their list of per-object structs.
	 */
	private static final String RESPONSE = "response";
	/**
	 * Receives every caught failure before it is wrapped, progress lines from parallel downloads,
	 * and the timing lines written by invoke.
	 */
	private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.s3");
	/**
	 * Pool shared by parallelDownloadFile, uploadDirectory and parallelUploadFile; idle threads
	 * are released through the core-thread timeout set in the constructor.
	 */
	private ExecutorService executorService;
	/**
	 * Bucket that every request is sent to; setBucketName changes it for requests built
	 * afterwards, but the 'bucket' monitoring tag keeps the name given at construction.
	 */
	private String bucketName;
	/**
	 * Taken from the service once at construction and reused by every call, including the calls
	 * made from pool threads.
	 */
	private S3Client s3Client;
	/**
	 * Kept for the credential, whose region and keys the presigned-URL methods read to build their
	 * own presigner.
	 */
	private S3ServiceImpl s3Service;
	/**
	 * Copies entries from the caller's map into a builder or holder, guided by the consumer passed
	 * with each call.
	 */
	private ValidatorFiller filler = ValidatorFiller.INSTANCE;
	/**
	 * Part size that both multipart uploads use when the request gives none: 1024 × 1024 × 32 =
	 * 33,554,432 bytes (32 MiB).
	 */
	private Integer DEFAULT_PART_SIZE = 1024 * 1024 * 32;
	/**
	 * Smallest remainder allowed after a part: 1024 × 1024 × 5 = 5,242,880 bytes. When fewer bytes
	 * than this would be left after the next part, the multipart loops put the whole remainder
	 * into that part instead.
	 */
	private Integer MINIMUM_PART_SIZE = 1024 * 1024 * 5;
	/**
	 * Key for the Success marker that most responses carry.
	 */
	private final String STATUS = "status";
	/**
	 * Tag attribute name under which putBucketAcl and getObjectAcl report their outcome to the
	 * monitor.
	 */
	private final String STATUS_CODE = "statusCode";
	/**
	 * Each monitored method starts with this value and switches to FAILURE in its catch blocks, so
	 * the finally block reports the real outcome.
	 */
	private final String SUCCESS = "Success";
	private final String FAILURE = "Failure";
	/**
	 * Base monitoring tags: service=S3 here, plus bucket=<name> added by the constructor; passed
	 * to every end event.
	 */
	private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.S3.name());

	/**
	 * Binds the instance to one service and bucket, and builds the pool that the parallel
	 * operations share.
	 */
	BucketReference(S3ServiceImpl s3Service, String bucketName) {
		this.bucketName = bucketName;
		this.s3Service = s3Service;
		this.s3Client = s3Service.getS3Client();
		tagAttributeList.addTagAttribute("bucket", bucketName);
		int cores = Runtime.getRuntime().availableProcessors();
		// Core and maximum sizes are both twice the available processors, and the queue is
		// unbounded, so extra tasks wait instead of being rejected. With 4 processors, that is 8
		// threads.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(cores * 2, cores * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		// Lets even core threads exit after 60 idle seconds, so an instance that is no longer used
		// holds no threads.
		pool.allowCoreThreadTimeOut(true);
		executorService = pool;
	}

	/**
	 * Affects only the target of requests built later; the client and the monitoring tags stay as
	 * they were built.
	 */
	void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * Reads the bucket's region through GetBucketLocation and returns it under 'location' with
	 * status Success.
	 */
	public Struct getLocation() {
		RequestMonitorEventProcessor.onFunctionStart("getLocation", true);
		String statusCode = SUCCESS;
		GetBucketLocationRequest request = GetBucketLocationRequest.builder().bucket(bucketName).build();
		try {
			String location = s3Client.getBucketLocation(request).locationConstraintAsString();
			// S3 reports the us-east-1 region as an empty location constraint, so an empty or null
			// answer is mapped to that name.
			location=StringUtils.isEmpty(location)?"us-east-1":location;
			Struct response = new Struct();
			response.put("location", location);
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getLocation : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getBucketLocationError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getLocation : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getBucketLocationError"), e);
		} finally {
			// Runs on success and failure alike, reporting the action label and the final status
			// code with the base tags.
			CloudMonitoringUtil.onCloudFunctionEnd("getLocation", "get", statusCode, tagAttributeList);
		}
	}

	@Override
	public Struct listAll() {
		return listAll(null);
	}

	@Override
	public Struct listAll(Map listRequest) {
		RequestMonitorEventProcessor.onFunctionStart("listAll", true);
		ListObjectsRequest.Builder request = ListObjectsRequest.builder().bucket(bucketName);
		// The null check lets the no-argument overload skip filling altogether.
		if (Objects.nonNull(listRequest)) {
			filler.fillObject(request, listRequest, new ListObjectsRequestConsumer());
		}
		String statusCode = SUCCESS;
		try {
			ListObjectsResponse listObjectsResponse = s3Client.listObjects(request.build());
			// Each S3Object becomes a struct of key, eTag, lastModified as ISO-8601 text, owner
			// id, storage-class name and size, kept in the order S3 listed them.
			List<Struct> list = listObjectsResponse.contents().stream().map(s3Object -> {
				Struct objectStruct = new Struct();
				objectStruct.put("key", s3Object.key());
				objectStruct.put("eTag", s3Object.eTag());
				objectStruct.put("lastModified", s3Object.lastModified().toString());
				objectStruct.put("ownerId", s3Object.owner().id());
				objectStruct.put("storageClass", s3Object.storageClass().name());
				objectStruct.put("size", s3Object.size());
				return objectStruct;
			}).collect(Collectors.toList());
			Struct response = new Struct();
			// Unlike most methods here, the list response carries no status key, only 'response'.
			response.put(RESPONSE, list);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in listAll : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "listAllObjectError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in listAll : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "listAllObjectError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("listAll", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Passes an empty Struct rather than null; listAllVersions(Map) accepts either.
	 */
	public Struct listAllVersions() {
		Struct listRequest = new Struct();
		return listAllVersions(listRequest);
	}

	/**
	 * Lists object versions in one ListObjectVersions call and returns them under 'response'.
	 */
	public Struct listAllVersions(Map listRequest) {
		RequestMonitorEventProcessor.onFunctionStart("listAllVersions", true);
		ListObjectVersionsRequest.Builder request = ListObjectVersionsRequest.builder().bucket(bucketName);

		if (Objects.nonNull(listRequest)) {
			// Only runs when a map was given; the fields it sets come from the consumer's mapping.
			filler.fillObject(request, listRequest, new ListObjectVersionsRequestConsumer());
		}
		String statusCode = SUCCESS;
		try {
			ListObjectVersionsResponse response = s3Client.listObjectVersions(request.build());
			// Only versions() are mapped, so delete markers in the response are left out. Each
			// entry adds versionId but, unlike listAll, has no size.
			List<Struct> list = response.versions().stream().map(s3Object -> {
				Struct objectStruct = new Struct();
				objectStruct.put("key", s3Object.key());
				objectStruct.put("eTag", s3Object.eTag());
				objectStruct.put("versionId", s3Object.versionId());
				objectStruct.put("lastModified", s3Object.lastModified().toString());
				objectStruct.put("ownerId", s3Object.owner().id());
				objectStruct.put("storageClass", s3Object.storageClass().toString());
				return objectStruct;
			}).collect(Collectors.toList());
			Struct objectVersionStruct = new Struct();
			objectVersionStruct.put(RESPONSE, list);
			return objectVersionStruct;
		} catch (S3Exception e) {
			logger.error("Error occurred in listAllVersions : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "listAllVersionError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in listAllVersions : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "listAllVersionError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("listAllVersions", "get", statusCode, tagAttributeList);
		}

	}

	@Override
	public Struct putPolicy(Map putPolicyRequest) {
		RequestMonitorEventProcessor.onFunctionStart("putPolicy", true);
		PutBucketPolicyRequest.Builder builder = PutBucketPolicyRequest.builder().bucket(bucketName);
		filler.fillObject(builder, putPolicyRequest, new PutBucketPolicyRequestConsumer());
		String statusCode = SUCCESS;
		PutBucketPolicyRequest request = builder.build();
		try {
			s3Client.putBucketPolicy(request);
			Struct response = new Struct();
			response.put("status", SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in putPolicy : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putPolicyError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in putPolicy : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putPolicyError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("putPolicy", "put", statusCode, tagAttributeList);
		}

	}

	@Override
	public Struct getPolicies() {
		RequestMonitorEventProcessor.onFunctionStart("getPolicies", true);
		GetBucketPolicyRequest.Builder builder = GetBucketPolicyRequest.builder().bucket(bucketName);
		String statusCode = SUCCESS;
		GetBucketPolicyRequest request = builder.build();
		try {
			GetBucketPolicyResponse policyResponse = s3Client.getBucketPolicy(request);
			Struct response = new Struct();
			response.put("policy", policyResponse.policy());
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getPolicies : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getPoliciesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getPolicies : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getPoliciesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getPolicies", "get", statusCode, tagAttributeList);
		}
	}

	@Override
	public Struct deletePolicies() {
		RequestMonitorEventProcessor.onFunctionStart("deletePolicies", true);
		DeleteBucketPolicyRequest.Builder builder = DeleteBucketPolicyRequest.builder().bucket(bucketName);
		String statusCode = SUCCESS;
		DeleteBucketPolicyRequest request = builder.build();
		try {
			s3Client.deleteBucketPolicy(request);
			statusCode = SUCCESS;
			Struct struct = new Struct();
			struct.put(STATUS, SUCCESS);
			return struct;
		} catch (S3Exception e) {
			logger.error("Error occurred in deletePolicies : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deletePoliciesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in deletePolicies : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deletePoliciesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("deletePolicies", "delete", statusCode, tagAttributeList);
		}
	}

	@Override
	public Struct uploadFile(String srcFile, String key) {
		Struct struct = new Struct();
		struct.put("srcFile", srcFile);
		struct.put("key", key);
		return uploadFile(struct);
	}

	@Override
	public Struct uploadFile(Map uploadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("uploadFile", true);
		String statusCode = SUCCESS;
		try {
			return performUploadFile(uploadRequest);
		} catch (S3APIException e) {
			statusCode = FAILURE;
			throw e;
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("uploadFile", "put", statusCode, null, (String) uploadRequest.get("key"), tagAttributeList);
		}
	}

	/**
	 * Performs the PutObject for one local or VFS file and returns Success, plus versionId when S3
	 * reports one. uploadDirectory's pool tasks call it directly for each file, so those per-file
	 * uploads emit no monitoring events.
	 */
	private Struct performUploadFile(Map uploadRequest) {
		UploadFileRequest uploadFileRequest = new UploadFileRequest();
		filler.fillObject(uploadFileRequest, uploadRequest, UploadFileRequestConsumer.getInstance());
		String srcFileName = uploadFileRequest.getSrcFile();
		try {
			// The Content-MD5 is computed over the whole file before sending, so S3 rejects the
			// upload if the bytes it receives differ. The file is read once for the digest and
			// again for the upload.
			if (uploadFileRequest.isValidateContentMD5()) {
				String md5 = Md5Utils.md5AsBase64(VFSFileFactory.getFileObject(srcFileName));
				uploadFileRequest.getPutObjectRequest().contentMD5(md5);
			}

			// bucket is applied after the filler ran, so it overrides any bucket value left in the
			// holder's builder.
			PutObjectRequest request = uploadFileRequest.getPutObjectRequest().bucket(bucketName).build();
			PutObjectResponse response;
			File file = VFSFileFactory.getFileObject(uploadFileRequest.getSrcFile());
			// Virtual files are streamed with their known length because they are not reached
			// through a local Path; ordinary files go through the SDK's Path body.
			if (file instanceof VFile) {
				// try-with-resources closes the VFS stream once the put returns or throws.
				try (InputStream is = VFSFileFactory.getInputStream(file)) {
					response = s3Client.putObject(request, RequestBody.fromInputStream(is, file.length()));
				}

			} else {
				response = s3Client.putObject(request, file.toPath());
			}
			Struct structResponse = new Struct();
			structResponse.put(STATUS, SUCCESS);
			// versionId is added only when the response carries one; otherwise the struct holds
			// just the status.
			if (Objects.nonNull(response.versionId())) {
				structResponse.put("versionId", response.versionId());
			}
			return structResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in uploadFile : ", e);
			throw new S3APIException(RB.getString(BucketReference.class, "uploadFileError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in uploadFile : ", e);
			throw new S3APIException(RB.getString(BucketReference.class, "uploadFileError"), e);
		}
	}

	@Override
	public Struct uploadObject(Map uploadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("uploadObject", true);
		UploadObjectRequest uploadObjectRequest = new UploadObjectRequest();
		String statusCode = SUCCESS;
		try {
			filler.fillObject(uploadObjectRequest, uploadRequest, UploadObjectRequestConsumer.getInstance());
			Object inputObject = uploadObjectRequest.getInputObject();
			String serializedString = SerializationUtil.Serialize(inputObject, uploadObjectRequest.getType(), uploadObjectRequest.isUseCustomSerializer());
			if (uploadObjectRequest.isValidateContentMD5()) {
				// the body is sent as UTF-8, so the digest must cover the same bytes
				String md5 = Md5Utils.md5AsBase64(serializedString.getBytes(StandardCharsets.UTF_8));
				uploadObjectRequest.getPutObjectRequest().contentMD5(md5);
			}
			// bucket is set on the holder's builder after filling, just before build.
			PutObjectRequest request = uploadObjectRequest.getPutObjectRequest().bucket(bucketName).build();
			PutObjectResponse response = s3Client.putObject(request, RequestBody.fromString(serializedString));
			Struct structResponse = new Struct();
			structResponse.put(STATUS, SUCCESS);
			if (Objects.nonNull(response.versionId())) {
				structResponse.put("versionId", response.versionId());
			}
			return structResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in uploadObject : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "uploadObjectError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in uploadObject : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "uploadObjectError"), e);
		} finally {

			// The key for the end event comes from the raw request map rather than from the built
			// request.
			CloudMonitoringUtil.onCloudFunctionEnd("uploadObject", "put", statusCode, null, (String) uploadRequest.get("key"), tagAttributeList);
		}
	}

	@Override
	public Struct downloadObject(Map downloadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("downloadObject", true);
		DownloadObjectRequest downloadObjectRequest = new DownloadObjectRequest();
		String statusCode = SUCCESS;
		try {
			filler.fillObject(downloadObjectRequest, downloadRequest, DownloadObjectRequestConsumer.getInstance());
			GetObjectRequest request = downloadObjectRequest.getObjectRequest().bucket(bucketName).build();
			ResponseInputStream<GetObjectResponse> responseInputStream = s3Client.getObject(request);
			// Headers are taken from the stream before reading; the versionId reported below comes
			// from them.
			GetObjectResponse response = responseInputStream.response();
			StringBuilder textBuilder = new StringBuilder();
			// Reads one char at a time through a buffered reader; closing the reader at the end of
			// the block also closes the response stream.
			try (Reader reader = new BufferedReader(new InputStreamReader(responseInputStream, StandardCharsets.UTF_8))) {
				int c = 0;
				while ((c = reader.read()) != -1) {
					textBuilder.append((char) c);
				}
			}
			String serializedString = textBuilder.toString();
			Object object = SerializationUtil.Deserialize(serializedString, downloadObjectRequest.getType(), downloadObjectRequest.isUseCustomSerializer());
			Struct structResponse = new Struct();
			structResponse.put(STATUS, SUCCESS);
			structResponse.put("object", object);
			if (Objects.nonNull(response.versionId())) {
				structResponse.put("versionId", response.versionId());
			}
			return structResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in downloadObject : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "downloadObjectError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in downloadObject : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "downloadObjectError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("downloadObject", "get", statusCode, tagAttributeList);
		}
	}

	@Override
	public Struct downloadToFile(String destinationFile, String key) {
		Struct downloadRequest = new Struct();
		downloadRequest.put("key", key);
		downloadRequest.put("destinationFile", destinationFile);
		return downloadToFile(downloadRequest);
	}

	@Override
	public Struct downloadToFile(Map downloadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("downloadToFile", true);
		DownloadFileRequest downloadFileRequest = new DownloadFileRequest();
		filler.fillObject(downloadFileRequest, downloadRequest, DownloadFileRequestConsumer.getInstance());
		GetObjectRequest request = downloadFileRequest.getObjectRequest().bucket(bucketName).build();
		String statusCode = SUCCESS;
		// Stays empty when the destination did not exist, so the finally block has nothing to
		// restore.
		Optional<File> backupFile = Optional.empty();
		try {
			File destFile = VFSFileFactory.getFileObject(downloadFileRequest.getDestinationFile());
			// The backup is taken before any network call, so the original file is absent from its
			// path while the download runs.
			backupFile = backupDestinationFile(destFile);
			// Virtual destinations are written through the toFile transformer; local ones through
			// the SDK's Path transformer.
			if (destFile instanceof VFile) {
				s3Client.getObject(request, toFile((VFile) destFile));
			} else {
				s3Client.getObject(request, destFile.toPath());
			}
		} catch (S3Exception e) {
			logger.error("Error occurred in downloadToFile : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "downloadFileError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in downloadToFile : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "downloadFileError"), e);
		} finally {
			// Restores only after a failure and only when a backup exists. If the restore itself
			// throws, that S3APIException leaves the finally block in place of the download error.
			if (statusCode.equalsIgnoreCase(FAILURE) && backupFile.isPresent()) {
				restoreBackupFile(backupFile.get(), downloadFileRequest.getDestinationFile());
			}
			// The backup is not removed now; in both outcomes it is marked for deletion when the
			// JVM exits.
			backupFile.ifPresent(File::deleteOnExit);
			// The request was built before the try, so its key is available for the end event even
			// after a failure.
			CloudMonitoringUtil.onCloudFunctionEnd("downloadToFile", "get", statusCode, null, request.key(), tagAttributeList);
		}

		// Reached only when the try completed, since every catch rethrows.
		Struct structResponse = new Struct();
		structResponse.put(STATUS, SUCCESS);
		return structResponse;
	}

	/**
	 * Builds a ResponseTransformer that copies the response body into a VFS file with
	 * FileUtils.bufferCopy and returns the response object unchanged. An interrupt of the calling
	 * thread is checked before the copy starts.
	 */
	static <ResponseT> ResponseTransformer<ResponseT, ResponseT> toFile(VFile vFile) {
		return (resp, in) -> {
			try {
				InterruptMonitor.checkInterrupted();
				FileUtils.bufferCopy(in, vFile);
				return resp;
			} catch (IOException copyException) {
				// Adds the target path to the error, so the failure names the file being written.
				throw new IOException("Failed to read response into file: " + vFile.getPath(), copyException);
			}
		};
	}

	/**
	 * Deletes whatever the failed download left at the destination, then copies the backup back to
	 * that path. A copy failure is logged and rethrown as S3APIException.
	 */
	private void restoreBackupFile(File backupFile, String destinationFile) {
		VFSFileFactory.getFileObject(destinationFile).delete();
		try {
			FileUtils.copyFile(backupFile, destinationFile);
		} catch (IOException e) {
			logger.error("Error occurred in restoreBackupFile : ", e);
			throw new S3APIException(RB.getString(BucketReference.class, "restoreBackupFileError"), e);
		}
	}

	/**
	 * Copies an existing destination to a sibling file and deletes the original, returning the
	 * backup. Returns empty when the destination does not exist, so there is nothing to protect.
	 */
	private Optional<File> backupDestinationFile(File destinationFile) throws IOException {
		if (!destinationFile.exists())
			return Optional.empty();
		long currentTimeStamp = System.currentTimeMillis();
		logger.info("taking backup for file : " + destinationFile.getAbsolutePath());
		String backupFileName = destinationFile.getName() + currentTimeStamp + ".bck";
		File backupFile = VFSFileFactory.getFileObject(destinationFile.getParent() + File.separator + backupFileName);
		int count = 1;
		while (backupFile.exists()) {
			backupFileName = destinationFile.getName() + currentTimeStamp + "-" + (count++) + ".bck";
			backupFile = VFSFileFactory.getFileObject(destinationFile.getParent() + File.separator + backupFileName);
		}
		// The copy runs first and the delete second, so the backup holds the full content before
		// the original is removed.
		FileUtils.copyFile(destinationFile, backupFile.getPath());
		destinationFile.delete();
		return Optional.ofNullable(backupFile);
	}

	@Override
	public Struct delete(Object key) {
		if (key instanceof Struct) {
			return delete((Struct) key);
		} else {
			return delete(String.valueOf(key));
		}

	}

	/**
	 * Builds a one-entry request map and returns its own Success struct, which matches what the
	 * map overload returns.
	 */
	private Struct delete(String key) {
		Struct structRequest = new Struct();
		structRequest.put("key", key);
		delete(structRequest);
		Struct structResponse = new Struct();
		structResponse.put(STATUS, SUCCESS);
		return structResponse;
	}

	/**
	 * Issues DeleteObject with the key and any other fields the consumer reads from the map.
	 */
	private Struct delete(Map deleteRequest) {
		RequestMonitorEventProcessor.onFunctionStart("delete", true);
		DeleteObjectRequest.Builder builder = DeleteObjectRequest.builder().bucket(bucketName);
		DeleteObjectRequestConsumer consumer = DeleteObjectRequestConsumer.getInstance();
		filler.fillObject(builder, deleteRequest, consumer);
		DeleteObjectRequest request = builder.build();
		String statusCode = SUCCESS;
		try {
			s3Client.deleteObject(request);
			Struct structResponse = new Struct();
			structResponse.put(STATUS, SUCCESS);
			return structResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in delete : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deleteObjectError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in delete : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deleteObjectError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("delete", "delete", statusCode, null, request.key(), tagAttributeList);
		}

	}

	@Override
	public Struct copy(Map copyRequest) {
		RequestMonitorEventProcessor.onFunctionStart("copy", true);
		ObjectCopyRequest objectCopyRequest = new ObjectCopyRequest();
		filler.fillObject(objectCopyRequest, copyRequest, new ObjectCopyRequestConsumer());
		String statusCode = SUCCESS;
		// Starts empty so the finally block has a key to report even when building the request
		// fails.
		String key = "";
		try {
			// The copy source is "bucket/key" URL-encoded as one string: for sourceBucket src and
			// sourceKey dir/x.txt it becomes src%2Fdir%2Fx.txt.
			String encodedUrl = URLEncoder.encode(objectCopyRequest.getSourceBucket() + '/' + objectCopyRequest.getSourceKey(), StandardCharsets.UTF_8.toString());
			objectCopyRequest.getObjectCopyRequest().bucket(bucketName).copySource(encodedUrl);
			CopyObjectRequest request = objectCopyRequest.getObjectCopyRequest().build();
			key = request.key();
			CopyObjectResponse response = s3Client.copyObject(request);
			Struct cfResponse = new Struct();
			cfResponse.put("versionId", response.versionId());
			cfResponse.put("requestCharged", response.requestCharged());
			return cfResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in copy : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "copyObjectError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in copy : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "copyObjectError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("copy", "put", statusCode, null,  key, tagAttributeList);
		}
	}

	/**
	 * No request map: filling receives null, and the versioning holder keeps its initial values.
	 */
	public void enableVersioning() {
		enableVersioning(null);
	}

	/**
	 * Sets the bucket's versioning status to Enabled and passes mfaDelete, mfa and contentMD5 from
	 * the request to the PutBucketVersioning call. The method is void, so scripts see null.
	 */
	public void enableVersioning(Map enableVersioningRequest) {
		RequestMonitorEventProcessor.onFunctionStart("enableVersioning", true);
		String statusCode = SUCCESS;
		ObjectVersioning versioningRequest = new ObjectVersioning();
		VersionConsumer versionConsumer = new VersionConsumer();
		filler.fillObject(versioningRequest, enableVersioningRequest, versionConsumer);
		PutBucketVersioningRequest.Builder builder = PutBucketVersioningRequest.builder().bucket(bucketName);
		// The status is fixed here whatever the request says; only the MFA-related values and the
		// digest come from the caller.
		builder.versioningConfiguration(
				VersioningConfiguration.builder().mfaDelete(versioningRequest.getMfaDelete()).status(BucketVersioningStatus.ENABLED).build())
				.contentMD5(versioningRequest.getContentMD5()).mfa(versioningRequest.getMfa());
		PutBucketVersioningRequest request = builder.build();
		try {
			s3Client.putBucketVersioning(request);
		} catch (S3Exception e) {
			logger.error("Error occurred in enableVersioning : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "enableVersioningError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in enableVersioning : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "enableVersioningError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("enableVersioning", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * No request map: filling receives null, as in enableVersioning().
	 */
	public void suspendVersioning() {
		suspendVersioning(null);
	}

	/**
	 * Same flow as enableVersioning, except the status is Suspended and errors carry the
	 * suspendVersioningError message.
	 */
	public void suspendVersioning(Map suspendVersioningRequest) {
		RequestMonitorEventProcessor.onFunctionStart("suspendVersioning", true);
		String statusCode = SUCCESS;
		ObjectVersioning versioningRequest = new ObjectVersioning();
		VersionConsumer versionConsumer = new VersionConsumer();
		filler.fillObject(versioningRequest, suspendVersioningRequest, versionConsumer);
		PutBucketVersioningRequest.Builder builder = PutBucketVersioningRequest.builder().bucket(bucketName);
		builder.versioningConfiguration(
				VersioningConfiguration.builder().mfaDelete(versioningRequest.getMfaDelete()).status(BucketVersioningStatus.SUSPENDED).build())
				.contentMD5(versioningRequest.getContentMD5()).mfa(versioningRequest.getMfa());
		PutBucketVersioningRequest request = builder.build();
		try {
			s3Client.putBucketVersioning(request);
		} catch (S3Exception e) {
			logger.error("Error occurred in suspendVersioning : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "suspendVersioningError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in suspendVersioning : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "suspendVersioningError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("suspendVersioning", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Reads the bucket's versioning state and fills in defaults when S3 omits fields.
	 */
	public Struct getVersioningStatus() {
		RequestMonitorEventProcessor.onFunctionStart("getVersioningStatus", true);
		GetBucketVersioningRequest request = GetBucketVersioningRequest.builder().bucket(bucketName).build();
		String statusCode = SUCCESS;
		try {
			GetBucketVersioningResponse bucketVersioningResponse = s3Client.getBucketVersioning(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			// mfaDelete is absent unless it was configured, so absence is reported as DISABLED.
			if (Objects.nonNull(bucketVersioningResponse.mfaDelete())) {
				response.put("mfaDelete", bucketVersioningResponse.mfaDelete().name());
			} else {
				response.put("mfaDelete", MFADelete.DISABLED.name());
			}
			// A bucket that was never versioned has no status; that case is reported as SUSPENDED,
			// stored as the enum constant rather than as its name string as in the other branch.
			if (Objects.nonNull(bucketVersioningResponse.status())) {
				response.put("versionStatus", bucketVersioningResponse.status().name());
			} else {
				response.put("versionStatus", BucketVersioningStatus.SUSPENDED);
			}
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getVersioningStatus : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getVersioningStatusError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getVersioningStatus : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getVersioningStatusError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getVersioningStatus", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Builds a complete lifecycle configuration from the request and puts it, replacing whatever
	 * rules the bucket had; appendRules keeps the existing rules instead.
	 */
	public void setRules(Map setRulesRequest) {
		RequestMonitorEventProcessor.onFunctionStart("setRules", true);
		String statusCode = SUCCESS;
		BucketLifecycleConfiguration.Builder bucketLifecycleConfiguration = BucketLifecycleConfiguration.builder();
		filler.fillObject(bucketLifecycleConfiguration, setRulesRequest, new BucketLifecycleConfigurationConsumer());
		PutBucketLifecycleConfigurationRequest.Builder builder = PutBucketLifecycleConfigurationRequest.builder().bucket(bucketName)
				.lifecycleConfiguration(bucketLifecycleConfiguration.build());
		PutBucketLifecycleConfigurationRequest request = builder.build();
		try {
			s3Client.putBucketLifecycleConfiguration(request);
		} catch (S3Exception e) {
			logger.error("Error occurred in setRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "setRulesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in setRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "setRulesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("setRules", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Removes the bucket's entire lifecycle configuration in one call.
	 */
	public Struct deleteRules() {
		RequestMonitorEventProcessor.onFunctionStart("deleteRules", true);
		String statusCode = SUCCESS;
		DeleteBucketLifecycleRequest request = DeleteBucketLifecycleRequest.builder().bucket(bucketName).build();
		try {
			s3Client.deleteBucketLifecycle(request);
			Struct structResponse = new Struct();
			structResponse.put(STATUS, SUCCESS);
			return structResponse;
		} catch (S3Exception e) {
			logger.error("Error occurred in deleteRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deleteRulesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in deleteRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "deleteRulesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("deleteRules", "delete", statusCode, tagAttributeList);
		}
	}

	/**
	 * Reads the current rules, places them before the new ones, and writes the combined
	 * configuration back in one PutBucketLifecycleConfiguration call.
	 */
	public void appendRules(Map appendRulesRequest) {
		RequestMonitorEventProcessor.onFunctionStart("appendRules", true);
		String statusCode = SUCCESS;
		BucketLifecycleConfiguration.Builder bucketLifecycleConfiguration = BucketLifecycleConfiguration.builder();
		filler.fillObject(bucketLifecycleConfiguration, appendRulesRequest, new BucketLifecycleConfigurationConsumer());
		PutBucketLifecycleConfigurationRequest.Builder builder = PutBucketLifecycleConfigurationRequest.builder()
				.bucket(bucketName).lifecycleConfiguration(bucketLifecycleConfiguration.build());
		PutBucketLifecycleConfigurationRequest request = builder.build();
		try {
			List<LifecycleRule> existingRules = null;
			try {
				// getBucketRule lets S3Exception through unwrapped, so the catch below can tell a
				// missing configuration from other errors, which are rethrown to the outer catch.
				existingRules = getBucketRule(GetBucketLifecycleConfigurationRequest.builder().bucket(bucketName).build());
			} catch (S3Exception e) {
				// no rules yet: the appended rules become the configuration
				if (!"NoSuchLifecycleConfiguration".equals(e.awsErrorDetails().errorCode())) {
					throw e;
				}
			}
			// With existing rules the request is rebuilt: two existing rules plus one new rule
			// give a three-rule configuration with the existing two first. With none, the request
			// built above is sent as it is. Rules that share an ID are not merged.
			if (!CollectionUtils.isNullOrEmpty(existingRules)) {
				List<LifecycleRule> allRules = new LinkedList<>(existingRules);
				allRules.addAll(request.lifecycleConfiguration().rules());
				request = builder.lifecycleConfiguration(bucketLifecycleConfiguration.rules(allRules).build()).build();
			}
			s3Client.putBucketLifecycleConfiguration(request);
		} catch (S3Exception e) {
			logger.error("Error occurred in appendRules : ", e);
			statusCode = FAILURE;
			// Errors use the same setRulesError message as setRules.
			throw new S3APIException(RB.getString(BucketReference.class, "setRulesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in appendRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "setRulesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("appendRules", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Returns the bucket's rules, converted to structs by LifecycleRuleConsumer, under 'rules'
	 * with no status key. A bucket with no configuration is reported by S3 as an error, so here it
	 * ends as getRulesError.
	 */
	public Struct getRules() {
		RequestMonitorEventProcessor.onFunctionStart("getRules", true);
		String statusCode = SUCCESS;
		GetBucketLifecycleConfigurationRequest.Builder builder = GetBucketLifecycleConfigurationRequest.builder()
				.bucket(bucketName);
		Struct response = new Struct();
		GetBucketLifecycleConfigurationRequest request = builder.build();
		try {
			List<LifecycleRule> rules = getBucketRule(request);
			// A null rules list becomes an empty list, so callers receive an array either way.
			List<Struct> list = Optional.ofNullable(rules).orElse(new LinkedList<>()).stream().map(lifecycleRule -> {
				return LifecycleRuleConsumer.getInstance().getRuleStruct(lifecycleRule);
			}).collect(Collectors.toList());
			response.put("rules", list);
		} catch (S3Exception e) {
			logger.error("Error occurred in getRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRulesError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getRules : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRulesError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getRules", "get", statusCode, tagAttributeList);
		}
		return response;
	}

	/**
	 * Thin call shared by getRules and appendRules; it does no wrapping, so callers see the raw
	 * S3Exception.
	 */
	private List<LifecycleRule> getBucketRule(GetBucketLifecycleConfigurationRequest request) {
		GetBucketLifecycleConfigurationResponse s3Response = s3Client.getBucketLifecycleConfiguration(request);
		return s3Response.rules();
	}

	/**
	 * Sets the tag set of one object, or of one version. PutObjectTagging replaces the object's
	 * existing tags with the given ones, so tags not listed are removed. The request is built
	 * before the try.
	 */
	public void addTags(Map addTagsRequest) {
		RequestMonitorEventProcessor.onFunctionStart("addTags", true);
		String statusCode = SUCCESS;
		ObjectTagging objectTagging = new ObjectTagging();
		filler.fillObject(objectTagging, addTagsRequest, TaggingConsumer.getInstance());
		PutObjectTaggingRequest.Builder builder = PutObjectTaggingRequest.builder().bucket(bucketName)
				.key(objectTagging.getKey()).contentMD5(objectTagging.getContentMD5())
				.versionId(objectTagging.getVersionId()).tagging(Tagging.builder().tagSet(objectTagging.getTags()).build());
		PutObjectTaggingRequest request = builder.build();
		try {
			s3Client.putObjectTagging(request);
		} catch (S3Exception e) {
			logger.error("Error occurred in addTags : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "addTagError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in addTags : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "addTagError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("addTags", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Accepts a request map or a plain key; a non-map value is turned into a key with
	 * String.valueOf.
	 */
	public Struct getObjectDetails(Object getObejctDetailRequest) {
		if (getObejctDetailRequest instanceof Map) {
			return getObjectDetails((Map) getObejctDetailRequest);
		} else {
			return getObjectDetails(String.valueOf(getObejctDetailRequest));
		}
	}

	private Struct getObjectDetails(String key) {
		Struct struct = new Struct();
		struct.put("key", key);
		return getObjectDetails(struct);
	}

	/**
	 * Starts a GetObject, keeps only the response headers, and aborts the body stream so the
	 * object's content is not read.
	 */
	private Struct getObjectDetails(Map getObejctDetailRequest) {
		RequestMonitorEventProcessor.onFunctionStart("getObjectDetails", true);
		String statusCode = SUCCESS;
		DownloadObjectRequest downloadObjectRequest = new DownloadObjectRequest();
		filler.fillObject(downloadObjectRequest, getObejctDetailRequest, GetObjectDetailConsumer.getInstance());
		GetObjectRequest request = downloadObjectRequest.getObjectRequest().bucket(bucketName).build();
		try {
			ResponseInputStream<GetObjectResponse> inputStream = s3Client.getObject(request);
			GetObjectResponse getObjectResponse = inputStream.response();
			// abort drops the connection instead of draining the body, so a large object is not
			// transferred just to read its headers.
			inputStream.abort();
			Struct response = new Struct();
			response.put("deleteMarker", getObjectResponse.deleteMarker());
			response.put("eTag", getObjectResponse.eTag());
			response.put("expiration", getObjectResponse.expiration());
			// String.valueOf turns absent dates into the text "null" instead of leaving the key
			// out; the same holds for lastModified and objectLockRetainUntilDate.
			response.put("expires", String.valueOf(getObjectResponse.expires()));
			response.put("lastModified", String.valueOf(getObjectResponse.lastModified()));
			response.put("metadata", getObjectResponse.metadata());
			response.put("missingData", getObjectResponse.missingMeta());
			// Lock status and mode are added only when S3 sent them, stored by enum name.
			Optional.ofNullable(getObjectResponse.objectLockLegalHoldStatus())
					.ifPresent(objectLockLegalHoldStatus -> response.put("objectLockLegalHoldStatus", objectLockLegalHoldStatus.name()));
			Optional.ofNullable(getObjectResponse.objectLockMode())
					.ifPresent(objectLockMode -> response.put("objectLockMode", objectLockMode.name()));
			response.put("objectLockRetainUntilDate", String.valueOf(getObjectResponse.objectLockRetainUntilDate()));
			// The key here is the InventoryOptionalField.REPLICATION_STATUS constant itself, not a
			// string literal like the other entries.
			response.put(InventoryOptionalField.REPLICATION_STATUS, getObjectResponse.replicationStatus());
			response.put("restore", getObjectResponse.restore());
			response.put("contentLength", getObjectResponse.contentLength());
			response.put("websiteRedirectLocation", getObjectResponse.websiteRedirectLocation());
			response.put("contentLanguage", getObjectResponse.contentLanguage());
			response.put("contentType", getObjectResponse.contentType());
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getObjectDetails : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectDetailError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getObjectDetails : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectDetailError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getObjectDetails", "get", statusCode, null, request.key(),
					tagAttributeList);
		}
	}

	/**
	 * Accepts a request map or a plain key, as getObjectDetails does.
	 */
	public Struct getObjectMetadata(Object getMetadataRequest) {
		if (getMetadataRequest instanceof Map) {
			return getObjectMetadata((Map) getMetadataRequest);
		} else {
			return getObjectMetadata(String.valueOf(getMetadataRequest));
		}
	}

	private Struct getObjectMetadata(String key) {
		Struct struct = new Struct();
		struct.put("key", key);
		return getObjectMetadata(struct);
	}

	/**
	 * Uses the same header-only GetObject as getObjectDetails, but returns user metadata merged
	 * with the standard content headers.
	 */
	private Struct getObjectMetadata(Map getMetadataRequest) {
		RequestMonitorEventProcessor.onFunctionStart("getObjectMetadata", true);
		String statusCode = SUCCESS;
		DownloadObjectRequest downloadObjectRequest = new DownloadObjectRequest();
		filler.fillObject(downloadObjectRequest, getMetadataRequest, GetObjectDetailConsumer.getInstance());
		GetObjectRequest request = downloadObjectRequest.getObjectRequest().bucket(bucketName).build();
		try {
			ResponseInputStream<GetObjectResponse> response = s3Client.getObject(request);
			response.abort();
			Struct struct = new Struct();
			// User metadata goes in first, so a user key equal to one of the names below, such as
			// contentType, is overwritten by the header value.
			struct.putAll(response.response().metadata());
			struct.put("cacheControl", response.response().cacheControl());
			struct.put("contentDisposition", response.response().contentDisposition());
			struct.put("contentEncoding", response.response().contentEncoding());
			struct.put("contentLanguage", response.response().contentLanguage());
			struct.put("contentType", response.response().contentType());
			// expires is set only when present; the other headers are put even when null.
			Optional.ofNullable(response.response().expires()).ifPresent(expiresDate -> struct.put("expires", expiresDate.toString()));
			struct.put("websiteRedirectLocation", response.response().websiteRedirectLocation());
			return struct;
		} catch (S3Exception e) {
			logger.error("Error occurred in getObjectMetadata : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectMetadataError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getObjectMetadata : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectMetadataError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getObjectMetadata", "get", statusCode, null, request.key(),
					tagAttributeList);
		}
	}

	/**
	 * Tags of the object's current version.
	 */
	public Struct getTagObjects(String key) {
		return getTagObjects(key, null);
	}

	/**
	 * Reads the tag set of an object, or of one version when versionId is non-blank. The tags are
	 * converted by the same consumer that filled the request and merged beside status Success.
	 */
	public Struct getTagObjects(String key, String versionId) {
		RequestMonitorEventProcessor.onFunctionStart("getTagObjects", true);
		String statusCode = SUCCESS;
		GetObjectTaggingRequest.Builder builder = GetObjectTaggingRequest.builder();
		Struct request = new Struct();
		request.put("key", key);
		// Blank or null version ids are left out, so S3 targets the latest version.
		if (StringUtils.isNotBlank(versionId)) {
			request.put("versionId", versionId);
		}

		filler.fillObject(builder, request, GetObjectTaggingRequestConsumer.getInstance());
		GetObjectTaggingRequest getObjectTaggingRequest = builder.bucket(bucketName).build();

		try {
			GetObjectTaggingResponse response = s3Client.getObjectTagging(getObjectTaggingRequest);
			Struct struct = new Struct();
			struct.put(STATUS, SUCCESS);
			struct.putAll(GetObjectTaggingRequestConsumer.getInstance().getObjectTagging(response));
			return struct;
		} catch (S3Exception e) {
			logger.error("Error occurred in getTagObjects : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getTaggedObjectsError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getTagObjects : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getTaggedObjectsError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getTagObjects", "get", statusCode, null, key, tagAttributeList);
		}
	}

	/**
	 * Downloads an object into a file by splitting it into byte ranges that are fetched
	 * concurrently on the shared pool and written at their offsets through one RandomAccessFile. A
	 * HeadObject supplies the total length. Unlike the other operations, it emits no monitoring
	 * start or end event.
	 */
	public Struct parallelDownloadFile(Map fileDownloadRequest) {
		ParallelFileDownloadRequest parallelFileDownloadRequest = new ParallelFileDownloadRequest();
		filler.fillObject(parallelFileDownloadRequest, fileDownloadRequest, ParallelFileDownloadConsumer.getInstance());
		// Each build() on the holder's builder creates a new request; this one only supplies the
		// key.
		String key = parallelFileDownloadRequest.getObjectRequest().build().key();
		RandomAccessFile randomAccessFile = null;
		try {
			// HeadObject carries over the conditional headers, version, payer and SSE-C fields of
			// the get request, so the length matches the object that the range requests will read.
			HeadObjectResponse headObjectResponse = s3Client.headObject(
					HeadObjectRequest.builder().bucket(bucketName).ifMatch(parallelFileDownloadRequest.getObjectRequest().build().ifMatch())
							.ifModifiedSince(parallelFileDownloadRequest.getObjectRequest().build().ifModifiedSince())
							.ifNoneMatch(parallelFileDownloadRequest.getObjectRequest().build().ifNoneMatch())
							.ifUnmodifiedSince(parallelFileDownloadRequest.getObjectRequest().build().ifUnmodifiedSince())
							.requestPayer(parallelFileDownloadRequest.getObjectRequest().build().requestPayer())
							.versionId(parallelFileDownloadRequest.getObjectRequest().build().versionId())
							.sseCustomerAlgorithm(parallelFileDownloadRequest.getObjectRequest().build().sseCustomerAlgorithm())
							.sseCustomerKey(parallelFileDownloadRequest.getObjectRequest().build().sseCustomerKey())
							.sseCustomerKeyMD5(parallelFileDownloadRequest.getObjectRequest().build().sseCustomerKeyMD5()).key(key).build());
			File file = VFSFileFactory.getFileObject(parallelFileDownloadRequest.getDestinationFile());
			// Any existing destination is deleted, not backed up as in downloadToFile, and an
			// empty file is created in its place.
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
			// One RandomAccessFile is shared by all chunk tasks; their writes are serialized on it
			// below.
			randomAccessFile = VFSFileFactory.getRandomAccessFile(file,"rw");
			long bytesRemaining = headObjectResponse.contentLength();
			int chunkLength = parallelFileDownloadRequest.getChunkLengthInBytes();
			long offset = 0;
			int count = 0;
			ExecutorCompletionService<Integer> completionService = new ExecutorCompletionService(executorService);
			List<Future> futures = new ArrayList<>();
			// With length 25 and chunk 10, three tasks are submitted: (offset 0, 10 bytes), (10,
			// 10) and (20, 5). bytesRemaining goes 25, 15, 5, -5, and the loop stops.
			while (bytesRemaining > 0) {
				// cl caps the last chunk at what remains, so its buffer is no larger than the data
				// left.
				int cl = (int) Math.min(chunkLength, bytesRemaining);
				bytesRemaining -= chunkLength;
				// Loop values are copied into effectively final locals so the lambda can capture
				// them.
				long finalOffset = offset;
				count++;
				int finalCount = count;
				RandomAccessFile finalRandomAccessFile = randomAccessFile;
				// Each task works on a copy of the request builder, so setting its range does not
				// change the builder that the other tasks copy.
				futures.add(completionService.submit(() -> {
					// The Range header starts at this chunk's offset; the task reads at most cl
					// bytes from the stream before the try closes it.
					try (ResponseInputStream<GetObjectResponse> objectStream = s3Client.getObject(parallelFileDownloadRequest.getObjectRequest().copy()
								.bucket(bucketName).range("bytes="+finalOffset+"-"+ (finalOffset + chunkLength)).build())) {
						byte[] bytes = new byte[cl];
						// a single read may return only part of the chunk
						int downloaded = 0;
						int read;
						// A single read may stop short, so the loop continues until cl bytes
						// arrived or the stream ended.
						while (downloaded < cl && (read = objectStream.read(bytes, downloaded, cl - downloaded)) != -1) {
							downloaded += read;
						}
						// Seek and write must happen together for each chunk; the lock on the
						// shared file keeps another task from moving the file pointer between
						// them.
						synchronized (finalRandomAccessFile) {
							finalRandomAccessFile.seek(finalOffset);
							// Writes the whole buffer at this chunk's offset; chunks may land in
							// any order because each one seeks first.
							finalRandomAccessFile.write(bytes);
						}
						logger.info("written to file from offset : "+finalOffset);
						logger.info("part number : "+ finalCount);
						// The number of bytes actually read is returned and summed into
						// totaldownloads for the log line.
						return downloaded;
					} catch (S3Exception | IOException e1) {
						logger.error("Error occurred in parallelDownloadFile", e1);
						// Wrapped inside the task; the calling thread receives it as the cause of
						// an ExecutionException from get.
						throw new S3APIException(RB.getString(BucketReference.class, "parallelDownloadFileError"), e1);
					}
						}));
				offset += chunkLength;
			}
			long totaldownloads = 0;
			// The futures list only sets the count. take() hands back tasks in completion order,
			// and get() rethrows a task's failure, which the catch below wraps again.
			for (Future future : futures) {
				totaldownloads += completionService.take().get(5, TimeUnit.MINUTES);
			}
			logger.info("Total bytes downloaded "+totaldownloads);
			Struct struct = new Struct();
			struct.put(STATUS, SUCCESS);
			return struct;
		} catch (Exception e) {
			// Wrapped without logging here; per-chunk errors were already logged inside the tasks.
			throw new S3APIException(RB.getString(BucketReference.class, "parallelDownloadFileError"), e);
		} finally {
			// The file is closed in every outcome; a close error is only logged.
			try {
				if (Objects.nonNull(randomAccessFile)) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				logger.error("parallelDownloadFileError", e);
			}
		}
	}

	@Override
	public Struct uploadDirectory(Map uploadDirectoryRequest) {
		RequestMonitorEventProcessor.onFunctionStart("uploadDirectory", true);
		String statusCode = SUCCESS;
		UploadDirectoryS3Request request = new UploadDirectoryS3Request();
		filler.fillObject(request, uploadDirectoryRequest, new UploadDirectoryS3RequestConsumer());
		File file = VFSFileFactory.getFileObject(request.getSrcDirectory());
		ExecutorCompletionService<Struct> completionService = new ExecutorCompletionService(executorService);
		List<Struct> filesUploadStatus = new LinkedList<>();
		try {
			// All tasks are submitted before the first wait, and the results list fills in
			// completion order, not directory order.
			List<Future> futures = uploadDirectory(request, file, completionService);
			for (Future future : futures) {
				// The first failed file surfaces as ExecutionException and ends the call; files
				// already queued keep running, and their results are not collected.
				filesUploadStatus.add(completionService.take().get(5, TimeUnit.MINUTES));
			}
			Struct response = new Struct();
			response.put("result", filesUploadStatus);
			return response;
		} catch (InterruptedException | ExecutionException e) {
			logger.error("Error occurred in uploadDirectory : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "uploadDirectoryError"), e);
		} catch (TimeoutException e) {
			logger.error("Error occurred in uploadDirectory : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "uploadDirectoryError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in uploadDirectory : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "uploadDirectoryError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("uploadDirectory", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Walks one directory level, recursing into subdirectories only when nested upload is on, and
	 * returns the futures of every file task submitted beneath it.
	 */
	private List<Future> uploadDirectory(UploadDirectoryS3Request request, File file,
			ExecutorCompletionService<Struct> completionService) {
		// the source must be a directory
		if (!file.isDirectory()) {
			// Raised before any task is submitted, so nothing is uploaded when the source is not a
			// directory.
			throw new ValidationException(request.getSrcDirectory() + " is not a directory.");
		}
		List<Future> futures = new ArrayList<>();
		// list() returns null on an I/O error, which is treated here as an empty directory.
		String[] fileNames = Optional.ofNullable(file.list()).orElse(new String[0]);
		for (String fileName : fileNames) {
			File childFile = VFSFileFactory.getFileObject(file.getAbsolutePath() + File.separator + fileName);
			if (childFile.isDirectory()) {
				if (request.isUploadNestedDirectory()) {
					futures.addAll(uploadDirectory(request, childFile, completionService));
				}
			} else {
				futures.add(completionService.submit(new Callable<Struct>() {
					@Override
					public Struct call() throws Exception {
						String srcFile = childFile.getAbsolutePath();
						// The key is the optional prefix plus the file's path with the source
						// directory and a separator stripped: for source /data/in, prefix backup/
						// and file /data/in/sub/a.txt, it is backup/sub/a.txt. The strip is a
						// plain text replace, so it removes the directory only where
						// getSrcDirectory() appears verbatim in the absolute path; deeper
						// separators stay as the platform's separator.
						String key = Optional.ofNullable(request.getPrefix()).orElse("") + childFile.getAbsolutePath()
								.replace(request.getSrcDirectory() + File.separator, "");
						Struct struct = new Struct();
						struct.put("srcFile", srcFile);
						struct.put("key", key);
						// Calls performUploadFile directly, so a failed file throws S3APIException
						// into the future and adds no monitoring event of its own.
						return performUploadFile(struct);
					}
				}));
			}
		}
		return futures;
	}

	/**
	 * Multipart upload of one file. It creates the upload, reads the file into parts on the
	 * calling thread, uploads the parts concurrently on the shared pool, then completes the upload
	 * with each part's number and ETag.
	 */
	public Struct parallelUploadFile(Map parallelUploadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("parallelUploadFile", true);
		String statusCode = SUCCESS;
		FileMultipartUploadRequest fileMultipartUploadRequest = new FileMultipartUploadRequest();
		try {
			filler.fillObject(fileMultipartUploadRequest, parallelUploadRequest, new FileMultipartUploadRequestConsumer());
			CreateMultipartUploadRequest request = fileMultipartUploadRequest.getPartUploadRequest().bucket(bucketName)
					.build();
			CreateMultipartUploadResponse createMultipartUploadResponse = s3Client.createMultipartUpload(request);
			File file = VFSFileFactory.getFileObject(fileMultipartUploadRequest.getSrcFile());
			// The file is read sequentially from this one stream while the part uploads run in the
			// background.
			InputStream inputStream = VFSFileFactory.getInputStream(file);
			long count = 0;
			// A missing partSize falls back to DEFAULT_PART_SIZE.
			int partSize = Optional.ofNullable(fileMultipartUploadRequest.getPartSize()).orElse(DEFAULT_PART_SIZE);
			long length = file.length();
			int part = 1;
			List<CompletedPart> completedParts = new ArrayList<>();
			List<Future> futures = new ArrayList<>();
			ExecutorCompletionService<UploadPartResponse> completionService = new ExecutorCompletionService(
					executorService);
			// Tasks finish in any order, so ETags are collected by part number in a concurrent map
			// that the pool threads write.
			Map<Integer, UploadPartResponse> partResponseMap = new ConcurrentHashMap<>();
			while (count < length) {
				// Takes up to partSize bytes, capped by available(). If that would leave less than
				// MINIMUM_PART_SIZE, the rest of the file goes into this part. With 32 MiB parts
				// and available() at least that large, a 70 MiB file gives 32, 32 and 6 MiB; a 36
				// MiB file gives one 36 MiB part, because 36 - 32 = 4 < 5.
				int contentSize = Integer.min(inputStream.available(), partSize);
				if (length - count - contentSize < MINIMUM_PART_SIZE) {
					contentSize = (int) (length - count);
				}
				byte[] bytes = new byte[contentSize];
				int readCount = inputStream.read(bytes);
				// count advances by the bytes actually read, and that number is sent as the part's
				// content length.
				count += readCount;
				RequestBody requestBody = RequestBody.fromBytes(bytes);
				// Each part repeats the payer and SSE-C fields of the create request, and carries
				// an optional Content-MD5 of its buffer.
				UploadPartRequest partRequest = UploadPartRequest.builder().bucket(bucketName).key(request.key())
						.requestPayer(request.requestPayer())
						.contentMD5(fileMultipartUploadRequest.isValidateContentMD5() ? Md5Utils.md5AsBase64(bytes) : null)
						.sseCustomerAlgorithm(request.sseCustomerAlgorithm()).sseCustomerKey(request.sseCustomerKey())
						.sseCustomerKeyMD5(request.sseCustomerKeyMD5()).uploadId(createMultipartUploadResponse.uploadId())
						.partNumber(part).contentLength((long) readCount).build();
				// Copied into an effectively final local so the lambda records this iteration's
				// part number.
				Integer partNumber = part;
				// The loop does not wait for uploads, so every part's byte buffer is read and
				// queued before the first result is taken; memory held grows with the file size.
				Future<UploadPartResponse> future = completionService.submit(() -> {
					UploadPartResponse response = s3Client.uploadPart(partRequest, requestBody);
					partResponseMap.put(partNumber, response);
					return response;
				});
				futures.add(future);
				part++;
			}
			inputStream.close();
			// One take per submitted part. take blocks until the next part finishes, and get then
			// returns that part's response or rethrows its failure.
			for (int i = 0; i < futures.size(); i++) {
				completionService.take()
						.get(fileMultipartUploadRequest.getTimeOutInSeconds(), TimeUnit.SECONDS);
			}

			// Builds the completed-part list from the map once every part has returned.
			partResponseMap.forEach((key, value) -> {
				CompletedPart completedPart = CompletedPart.builder().eTag(value.eTag()).partNumber(key).build();
				completedParts.add(completedPart);
			});

			CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder()
					.parts(completedParts).build();

			CompleteMultipartUploadRequest.Builder multipartUploadRequest = CompleteMultipartUploadRequest.builder()
					.bucket(bucketName).key(request.key()).multipartUpload(completedMultipartUpload)
					.uploadId(createMultipartUploadResponse.uploadId());

			// requestPayer is set on the completion only when the create request had one.
			Optional.ofNullable(request.requestPayer()).ifPresent(multipartUploadRequest::requestPayer);

			CompleteMultipartUploadResponse multipartUploadResponse = s3Client
					.completeMultipartUpload(multipartUploadRequest.build());

			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			if (Objects.nonNull(multipartUploadResponse.versionId())) {
				response.put("versionId", multipartUploadResponse.versionId());
			}
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in parallelUploadFile : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "parallelUploadError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in parallelUploadFile : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "parallelUploadError"), e);
		} finally {
			// Rebuilds the request from the holder only to read the key for the end event.
			CloudMonitoringUtil.onCloudFunctionEnd("parallelUploadFile", "put", statusCode, null, fileMultipartUploadRequest.getPartUploadRequest().build().key(), tagAttributeList);
		}
	}

	/**
	 * Uses the same part sizing and completion as parallelUploadFile, but each part is uploaded on
	 * the calling thread before the next is read. Only one part buffer is held at a time, and
	 * parts are listed in ascending order.
	 */
	public Struct multipartUpload(Map multipartUploadRequest) {
		RequestMonitorEventProcessor.onFunctionStart("mulitipartUpload", true);
		String statusCode = SUCCESS;
		FileMultipartUploadRequest fileMultipartUploadRequest = new FileMultipartUploadRequest();
		filler.fillObject(fileMultipartUploadRequest, multipartUploadRequest, new FileMultipartUploadRequestConsumer());
		CreateMultipartUploadRequest request = fileMultipartUploadRequest.getPartUploadRequest().bucket(bucketName).build();
		// The multipart upload is created before the try, so an error here propagates as thrown
		// and skips the end event.
		CreateMultipartUploadResponse createMultipartUploadResponse = s3Client.createMultipartUpload(request);
		File file = VFSFileFactory.getFileObject(fileMultipartUploadRequest.getSrcFile());
		// try-with-resources closes the file stream on every path.
		try (InputStream inputStream = VFSFileFactory.getInputStream(file)) {
			long count = 0;

			int partSize = Optional.ofNullable(fileMultipartUploadRequest.getPartSize()).orElse(DEFAULT_PART_SIZE);

			long length = file.length();

			int part = 1;
			List<CompletedPart> completedParts = new ArrayList<>();
			while (count < length) {
				int contentSize = Integer.min(inputStream.available(), partSize);
				// Same remainder rule as in parallelUploadFile: a trailing piece under
				// MINIMUM_PART_SIZE is merged into the current part.
				if(length - count - contentSize < MINIMUM_PART_SIZE) {
					contentSize = (int) (length - count);
				}
				byte[] bytes = new byte[contentSize];
				int readCount = inputStream.read(bytes);
				count += readCount;
				RequestBody requestBody = RequestBody.fromBytes(bytes);
				UploadPartRequest partRequest = UploadPartRequest.builder().bucket(bucketName).key(request.key())
						.requestPayer(request.requestPayer()).contentMD5(fileMultipartUploadRequest.isValidateContentMD5() ? Md5Utils.md5AsBase64(bytes) : null)
						.sseCustomerAlgorithm(request.sseCustomerAlgorithm()).sseCustomerKey(request.sseCustomerKey())
						.sseCustomerKeyMD5(request.sseCustomerKeyMD5()).uploadId(createMultipartUploadResponse.uploadId())
						.partNumber(part).contentLength((long) readCount).build();
				// Uploads synchronously and records the ETag under this part number at once.
				UploadPartResponse uploadPartResponse = s3Client.uploadPart(partRequest, requestBody);
				CompletedPart completedPart = CompletedPart.builder().eTag(uploadPartResponse.eTag()).partNumber(part)
						.build();
				completedParts.add(completedPart);
				part++;
			}

			CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder().parts(completedParts)
					.build();

			CompleteMultipartUploadRequest.Builder multipartUploadRequestBuilder = CompleteMultipartUploadRequest
					.builder().bucket(bucketName).key(request.key()).multipartUpload(completedMultipartUpload)
					.uploadId(createMultipartUploadResponse.uploadId());

			Optional.ofNullable(request.requestPayer()).ifPresent(multipartUploadRequestBuilder::requestPayer);

			CompleteMultipartUploadResponse multipartUploadResponse = s3Client
					.completeMultipartUpload(multipartUploadRequestBuilder.build());

			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			if (Objects.nonNull(multipartUploadResponse.versionId())) {
				response.put("versionId", multipartUploadResponse.versionId());
			}
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in mulitipartUpload : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "mulitipartUploadError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in mulitipartUpload : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "mulitipartUploadError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("mulitipartUpload", "get", statusCode, null, fileMultipartUploadRequest.getPartUploadRequest().build().key(), tagAttributeList);
		}
	}

	/**
	 * Reads an object's retention. mode is added only when S3 returns a retention, and
	 * retainUntilDate only when that retention also has a date.
	 */
	public Struct getRetentionLock(Map retentionRequest) {
		RequestMonitorEventProcessor.onFunctionStart("getRetentionLock", true);
		String statusCode = SUCCESS;
		GetObjectRetentionRequest.Builder builder = GetObjectRetentionRequest.builder().bucket(bucketName);
		filler.fillObject(builder, retentionRequest, new GetObjectRetentionRequestConsumer());
		GetObjectRetentionRequest request = builder.build();
		try {
			GetObjectRetentionResponse retentionResponse = s3Client.getObjectRetention(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			if (retentionResponse.retention() != null) {
				response.put("mode", retentionResponse.retention().modeAsString());
				if (retentionResponse.retention().retainUntilDate() != null) {
					response.put("retainUntilDate", retentionResponse.retention().retainUntilDate().toString());
				}
			}
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getRetentionLock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRetentionLockError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getRetentionLock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRetentionLockError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getRetentionLock", "get", statusCode, null, request.key(), tagAttributeList);
		}
	}

	/**
	 * Applies the retention mode and date from the request to one object through
	 * PutObjectRetention; only a status comes back.
	 */
	public Struct acquireRetentionLock(Map retentionRequest) {
		RequestMonitorEventProcessor.onFunctionStart("acquireRetentionLock", true);
		String statusCode = SUCCESS;
		PutObjectRetentionRequest.Builder builder = PutObjectRetentionRequest.builder().bucket(bucketName);
		filler.fillObject(builder, retentionRequest, PutObjectRetentionRequestConsumer.getInstance());
		PutObjectRetentionRequest request = builder.build();
		try {
			s3Client.putObjectRetention(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in acquireRetentionLock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "acquireRetentionLockError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in acquireRetentionLock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "acquireRetentionLockError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("acquireRetentionLock", "put", statusCode, null, request.key(), tagAttributeList);
		}
	}

	/**
	 * Returns the object's legal-hold status under 'legalHold' as the enum name, such as ON or
	 * OFF.
	 */
	public Struct getLegalHold(Map legalHoldRequest) {
		RequestMonitorEventProcessor.onFunctionStart("getLegalHold", true);
		String statusCode = SUCCESS;
		GetObjectLegalHoldRequest.Builder builder = GetObjectLegalHoldRequest.builder().bucket(bucketName);
		filler.fillObject(builder, legalHoldRequest, new GetObjectLegalHoldRequestConsumer());
		GetObjectLegalHoldRequest request = builder.build();
		try {
			GetObjectLegalHoldResponse legalHoldResponse = s3Client.getObjectLegalHold(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			response.put("legalHold", legalHoldResponse.legalHold().status().name());
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getLegalHold : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getLegalHoldError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getLegalHold : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getLegalHoldError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getLegalHold", "get", statusCode, null, request.key(), tagAttributeList);
		}
	}

	/**
	 * Sets an object's legal-hold status from the request through PutObjectLegalHold.
	 */
	public Struct acquireLegalHold(Map legalHoldRequest) {
		RequestMonitorEventProcessor.onFunctionStart("acquireLegalHold", true);
		String statusCode = SUCCESS;
		PutObjectLegalHoldRequest.Builder builder = PutObjectLegalHoldRequest.builder().bucket(bucketName);
		filler.fillObject(builder, legalHoldRequest, PutObjectLegalHoldRequestConsumer.getInstance());
		PutObjectLegalHoldRequest request = builder.build();
		try {
			s3Client.putObjectLegalHold(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in acquireLegalHold : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "acquireLegalHoldError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in acquireLegalHold : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "acquireLegalHoldError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("acquireLegalHold", "put", statusCode, null, request.key(), tagAttributeList);
		}
	}

	/**
	 * Returns the bucket's object-lock configuration, converted to a struct by
	 * ObjectLockConfigurationConsumer, under 'objectLockConfiguration'.
	 */
	public Struct getObjectLockConfiguration() {
		RequestMonitorEventProcessor.onFunctionStart("getObjectLockConfiguration", true);
		String statusCode = SUCCESS;
		GetObjectLockConfigurationRequest.Builder builder = GetObjectLockConfigurationRequest.builder().bucket(bucketName);
		GetObjectLockConfigurationRequest request = builder.build();
		try {
			GetObjectLockConfigurationResponse lockConfigurationResponse = s3Client.getObjectLockConfiguration(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			response.put("objectLockConfiguration", ObjectLockConfigurationConsumer.getInstance().getStruct(lockConfigurationResponse.objectLockConfiguration()));
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getObjectLockConfiguration : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectLockConfigurationError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getObjectLockConfiguration : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectLockConfigurationError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getObjectLockConfiguration", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Writes the bucket's object-lock configuration, including the default retention rule, from
	 * the request.
	 */
	public Struct putObjectLockConfiguration(Map putObjectLockConfigurationRequest) {
		RequestMonitorEventProcessor.onFunctionStart("putObjectLockConfiguration", true);
		String statusCode = SUCCESS;
		PutObjectLockConfigurationRequest.Builder builder = PutObjectLockConfigurationRequest.builder().bucket(bucketName);
		filler.fillObject(builder, putObjectLockConfigurationRequest,
				PutObjectLockConfigurationRequestConsumer.getInstance());
		PutObjectLockConfigurationRequest request = builder.build();
		try {
			// A default retention may give days or years, not both. The ValidationException is
			// thrown inside the try, so it reaches the caller wrapped as
			// putObjectLockConfigurationError, as does an error from a configuration that has no
			// rule or no default retention.
			if(request.objectLockConfiguration().rule().defaultRetention().days() != null
					&& request.objectLockConfiguration().rule().defaultRetention().years() != null) {
				throw new ValidationException(RB.getString(BucketReference.class, "EitherDaysOrYear"));
			}
			s3Client.putObjectLockConfiguration(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in putObjectLockConfiguration : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putObjectLockConfigurationError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in putObjectLockConfiguration : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putObjectLockConfigurationError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("putObjectLockConfiguration", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Lists grants as grantee text and permission name, plus the owner id; the response has no
	 * status key.
	 */
	public Struct getBucketAcl() {
		RequestMonitorEventProcessor.onFunctionStart("getBucketAcl", true);
		String statusCode = SUCCESS;
		GetBucketAclRequest request = GetBucketAclRequest.builder().bucket(bucketName).build();
		try {
			GetBucketAclResponse aclResponse = s3Client.getBucketAcl(request);
			Struct response = new Struct();
			List<Struct> grants = aclResponse.grants().stream().map(grant -> {
				Struct grantStruct = new Struct();
				grantStruct.put("grantee", grant.grantee().toString());
				grantStruct.put("permission", grant.permission().name());
				return grantStruct;
			}).collect(Collectors.toList());
			response.put("grants", grants);
			response.put("ownerId", aclResponse.owner().id());
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getBucketAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getBucketAclError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getBucketAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getBucketAclError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getBucketAcl", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Replaces the bucket ACL with the grants or canned ACL that the consumer copies from the
	 * request.
	 */
	public Struct putBucketAcl(Map putBucketAclRequest) {
		RequestMonitorEventProcessor.onFunctionStart("putBucketAcl", true);
		String statusCode = SUCCESS;
		PutBucketAclRequest.Builder builder = PutBucketAclRequest.builder().bucket(bucketName);
		filler.fillObject(builder, putBucketAclRequest,new PutBucketAclRequestConsumer());
		PutBucketAclRequest request = builder.build();
		try {
			s3Client.putBucketAcl(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in putBucketAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putBucketAclError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in putBucketAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putBucketAclError"), e);
		} finally {
			// Ends monitoring through onFunctionEnd directly rather than CloudMonitoringUtil,
			// adding action and statusCode attributes to the tag list obtained from getInstance
			// with the base tags.
			RequestMonitorEventProcessor.onFunctionEnd("putBucketAcl", null,
					TagAttributeList.getInstance(tagAttributeList).addTagAttribute("action", "put").addTagAttribute(STATUS_CODE, statusCode).getTagAttributes(), true);
		}

	}

	/**
	 * Accepts a request map or a plain key, as getObjectDetails does.
	 */
	public Struct getObjectAcl(Object getObjectAclRequest) {
		if (getObjectAclRequest instanceof Map) {
			return getObjectAcl((Map) getObjectAclRequest);
		} else {
			return getObjectAcl(String.valueOf(getObjectAclRequest));
		}
	}

	private Struct getObjectAcl(String key) {
		Struct struct = new Struct();
		struct.put("key", key);
		return getObjectAcl(struct);
	}

	/**
	 * Same shape as getBucketAcl, for one object and with status Success added.
	 */
	private Struct getObjectAcl(Map getObjectAclRequest) {
		RequestMonitorEventProcessor.onFunctionStart("getObjectAcl", true);
		String statusCode = SUCCESS;
		GetObjectAclRequest.Builder builder = GetObjectAclRequest.builder();
		filler.fillObject(builder, getObjectAclRequest, GetObjectAclRequestConsumer.getInstance());
		GetObjectAclRequest request = builder.bucket(bucketName).build();
		try {
			GetObjectAclResponse aclResponse = s3Client.getObjectAcl(request);
			Struct response = new Struct();
			List<Struct> grants = aclResponse.grants().stream().map(grant -> {
				Struct grantStruct = new Struct();
				grantStruct.put("grantee", grant.grantee().toString());
				grantStruct.put("permission", grant.permission().name());
				return grantStruct;
			}).collect(Collectors.toList());
			response.put(STATUS, SUCCESS);
			response.put("grants", grants);
			response.put("ownerId", aclResponse.owner().id());
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in getObjectAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectAclError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getObjectAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getObjectAclError"), e);
		} finally {
			// Also tags the end event with the object key.
			RequestMonitorEventProcessor.onFunctionEnd("getObjectAcl", null,
					TagAttributeList.getInstance(tagAttributeList).addTagAttribute("action", "get").addTagAttribute(STATUS_CODE, statusCode).addTagAttribute("object", request.key()).getTagAttributes(), true);
		}
	}

	/**
	 * Replaces one object's ACL with the values the consumer copies from the request.
	 */
	public Struct putObjectAcl(Map putObjectAclRequest) {
		RequestMonitorEventProcessor.onFunctionStart("putObjectAcl", true);
		String statusCode = SUCCESS;
		PutObjectAclRequest.Builder builder = PutObjectAclRequest.builder().bucket(bucketName);
		filler.fillObject(builder, putObjectAclRequest, new PutObjectAclRequestConsumer());
		PutObjectAclRequest request = builder.build();
		try {
			s3Client.putObjectAcl(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in putObjectAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putObjectAclError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in putObjectAcl : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putObjectAclError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("putObjectAcl", "put", statusCode, null, request.key(), tagAttributeList);
		}

	}

	/**
	 * Writes the bucket's public access block flags from the request.
	 */
	public Struct putSecurityAccessBlock(Map putSecurityAccessBlockRequest) {
		RequestMonitorEventProcessor.onFunctionStart("putSecurityAccessBlock", true);
		String statusCode = SUCCESS;
		PutPublicAccessBlockRequest.Builder builder = PutPublicAccessBlockRequest.builder().bucket(bucketName);
		filler.fillObject(builder, putSecurityAccessBlockRequest, new PutPublicAccessBlockRequestConsumer());
		PutPublicAccessBlockRequest request = builder.build();
		try {
			s3Client.putPublicAccessBlock(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in putSecurityAccessBlock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putSecurityAccessBlockError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in putSecurityAccessBlock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "putSecurityAccessBlockError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("putSecurityAccessBlock", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Returns the four public access block flags as booleans; the response has no status key.
	 */
	public Struct getSecurityAccessBlock() {
		RequestMonitorEventProcessor.onFunctionStart("getSecurityAccessBlock", true);
		String statusCode = SUCCESS;
		GetPublicAccessBlockRequest.Builder builder = GetPublicAccessBlockRequest.builder().bucket(bucketName);
		GetPublicAccessBlockRequest request = builder.build();
		try {
			GetPublicAccessBlockResponse response = s3Client.getPublicAccessBlock(request);
			PublicAccessBlockConfiguration configuration = response.publicAccessBlockConfiguration();
			Struct struct = new Struct();
			struct.put("restrictPublicBuckets", configuration.restrictPublicBuckets());
			struct.put("blockPublicPolicy", configuration.blockPublicPolicy());
			struct.put("ignorePublicAcls", configuration.ignorePublicAcls());
			struct.put("blockPublicAcls", configuration.blockPublicAcls());
			return struct;
		} catch (S3Exception e) {
			logger.error("Error occurred in getSecurityAccessBlock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getSecurityAccessBlockError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getSecurityAccessBlock : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getSecurityAccessBlockError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getSecurityAccessBlock", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Sets the payer to Requester, so request and download charges go to the caller's account
	 * instead of the bucket owner.
	 */
	public Struct enableRequesterPay() {
		RequestMonitorEventProcessor.onFunctionStart("enableRequesterPay", true);
		PutBucketRequestPaymentRequest request = PutBucketRequestPaymentRequest.builder().bucket(bucketName)
				.requestPaymentConfiguration(RequestPaymentConfiguration.builder().payer(Payer.REQUESTER).build())
				.build();
		String statusCode = SUCCESS;
		try {
			s3Client.putBucketRequestPayment(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in enableRequesterPay : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "enableRequesterPayError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in enableRequesterPay : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "enableRequesterPayError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("enableRequesterPay", "put", statusCode, tagAttributeList);
		}
	}

	/**
	 * Sets the payer back to BucketOwner.
	 */
	public Struct disableRequesterPay() {
		RequestMonitorEventProcessor.onFunctionStart("disableRequesterPay", true);
		PutBucketRequestPaymentRequest request = PutBucketRequestPaymentRequest.builder().bucket(bucketName)
				.requestPaymentConfiguration(RequestPaymentConfiguration.builder().payer(Payer.BUCKET_OWNER).build())
				.build();
		String statusCode = SUCCESS;
		try {
			s3Client.putBucketRequestPayment(request);
			Struct response = new Struct();
			response.put(STATUS, SUCCESS);
			return response;
		} catch (S3Exception e) {
			logger.error("Error occurred in disableRequesterPay : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "disableRequesterPayError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in disableRequesterPay : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "disableRequesterPayError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("disableRequesterPay", "put", statusCode, tagAttributeList);
		}
	}

	public Struct getRequesterPayStatus() {
		RequestMonitorEventProcessor.onFunctionStart("getRequesterPayStatus", true);
		String statusCode = SUCCESS;
		try {
			GetBucketRequestPaymentRequest request = GetBucketRequestPaymentRequest.builder().bucket(bucketName)
					.build();
			GetBucketRequestPaymentResponse response = s3Client.getBucketRequestPayment(request);
			Struct struct = new Struct();
			struct.put(STATUS, SUCCESS);
			// A missing payer falls back to BUCKET_OWNER; name() gives the constant name,
			// BUCKET_OWNER or REQUESTER.
			struct.put("payer", Optional.ofNullable(response.payer()).orElse(Payer.BUCKET_OWNER).name());
			return struct;
		} catch (S3Exception e) {
			logger.error("Error occurred in getRequesterPayStatus : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRequesterPayStatusError"), e);
		} catch (Exception e) {
			logger.error("Error occurred in getRequesterPayStatus : ", e);
			statusCode = FAILURE;
			throw new S3APIException(RB.getString(BucketReference.class, "getRequesterPayStatusError"), e);
		} finally {
			CloudMonitoringUtil.onCloudFunctionEnd("getRequesterPayStatus", "get", statusCode, tagAttributeList);
		}
	}

	/**
	 * Signs a GET URL locally, without sending a request to S3. A presigner is built for each call
	 * from the service credential's region and keys, used once and closed.
	 */
	public Struct generateGetPresignedUrl(Map presignedGetRequest) {
		RequestMonitorEventProcessor.onFunctionStart("generateGetPresignedUrl", true);
		GetObjectPresignedRequest getObjectPresignedRequest = new GetObjectPresignedRequest();
		filler.fillObject(getObjectPresignedRequest, presignedGetRequest,
				GetObjectPresignedRequestConsumer.getInstance());
		S3Presigner presigner = DefaultS3Presigner.builder()
				.region(Region.of(this.s3Service.getCredential().getRegion()))
				.credentialsProvider(S3Utils.getAWSCredential(this.s3Service.getCredential())).build();
		// signatureDuration sets how long the URL stays valid; the object request gets this bucket
		// name after the filler ran.
		PresignedGetObjectRequest presignedGetObjectRequest = presigner
				.presignGetObject(presignRequest -> presignRequest.signatureDuration(getObjectPresignedRequest.getDuration())
						.getObjectRequest(getObjectPresignedRequest.getObjectRequest().bucket(bucketName).build()));
		presigner.close();
		URL url = presignedGetObjectRequest.url();
		Struct struct = new Struct();
		struct.put(STATUS, SUCCESS);
		struct.put("url", url.toString());
		// There is no try block: an exception from filling or signing propagates as thrown and no
		// end event is recorded, so this event always reports Success.
		CloudMonitoringUtil.onCloudFunctionEnd("generateGetPresignedUrl", "post", SUCCESS, tagAttributeList);
		return struct;
	}

	/**
	 * Same as the GET variant, and also returns the HTTP method that the URL must be used with.
	 */
	public Struct generatePutPresignedUrl(Map presignedPutRequest) {
		RequestMonitorEventProcessor.onFunctionStart("generatePutPresignedUrl", true);
		PutObjectPresignRequest putObjectPresignRequest = new PutObjectPresignRequest();
		filler.fillObject(putObjectPresignRequest, presignedPutRequest, PutObjectPresignedRequestConsumer.getInstance());
		S3Presigner presigner = DefaultS3Presigner.builder()
				.region(Region.of(this.s3Service.getCredential().getRegion()))
				.credentialsProvider(S3Utils.getAWSCredential(this.s3Service.getCredential())).build();
		PresignedPutObjectRequest presignedPutObjectRequest = presigner
				.presignPutObject(presignRequest -> presignRequest.signatureDuration(putObjectPresignRequest.getDuration())
						.putObjectRequest(putObjectPresignRequest.getPutObjectRequest().bucket(bucketName).build()));
		presigner.close();
		URL url = presignedPutObjectRequest.url();
		Struct struct = new Struct();
		struct.put(STATUS, SUCCESS);
		struct.put("url", url.toString());
		// The method name comes from the signed request, which is PUT for presignPutObject.
		struct.put("method", presignedPutObjectRequest.httpRequest().method().name());
		CloudMonitoringUtil.onCloudFunctionEnd("generatePutPresignedUrl", "post", SUCCESS, tagAttributeList);
		return struct;
	}

	/**
	 * Name-to-handler table, filled once by the static block below and shared by all instances.
	 */
	private static InvokeNamedMethodInvocationMap<BucketReference> namedInvocationMap = new InvokeNamedMethodInvocationMap<BucketReference>();

	/**
	 * Entry point for script calls: finds the handler for methodName, runs it with the
	 * named-argument map and logs the elapsed milliseconds. An unknown name raises
	 * UnsupportedBaseTypeException.
	 */
	public Object invoke(String methodName, Map args, PageContext pc) throws Throwable {
		NamedMethodInvoker invoker = namedInvocationMap.get(methodName);
		if (invoker == null) {
			throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
		}
		logger.info("s3 service method " + methodName + " invoked and started excecution... ");
		long startTime = System.currentTimeMillis();
		// Exceptions from the handler propagate unchanged, so the finish log line is written only
		// for calls that returned.
		Object invokeObject = invoker.invoke(this, args);
		long endTime = System.currentTimeMillis();
		long timeElapsed = endTime - startTime;
		logger.info("s3 service method " + methodName + " finished execution successfully. Turn around time : "
				+ timeElapsed + " milli secs");

		return invokeObject;
	}

	static {
		// Each handler casts the target, counts the named arguments and picks the overload by that
		// count alone; any other count raises UnsupportedBaseTypeException. The ArgumentCollection
		// is built with the chosen overload's parameter names, and arguments are read from it by
		// those names.
		namedInvocationMap.put("getLocation", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			// A null argument map counts as zero arguments.
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getLocation();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getLocation", obj);
			}
		});
		namedInvocationMap.put("listAll", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.listAll();
				return result;
			}

			case 1: {
				argColl = new ArgumentCollection(new String[] { "listRequest" }, args);
				// Map arguments pass through Cast._castForInvokeGen to Map before the call.
				Object result = obj.listAll((Map) Cast._castForInvokeGen(argColl.get("listRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("listAll", obj);
			}
		});
		namedInvocationMap.put("listAllVersions", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.listAllVersions();
				return result;
			}
			case 1: {
				argColl = new ArgumentCollection(new String[] { "listRequest" }, args);
				Object result = obj.listAllVersions((Map) Cast._castForInvokeGen(argColl.get("listRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("listAllVersions", obj);
			}
		});
		namedInvocationMap.put("putPolicy", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "putPolicyRequest" }, args);
				Object result = obj
						.putPolicy((Map) Cast._castForInvokeGen(argColl.get("putPolicyRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("putPolicy", obj);
			}
		});
		namedInvocationMap.put("getPolicies", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getPolicies();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getPolicies", obj);
			}
		});
		namedInvocationMap.put("deletePolicies", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.deletePolicies();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("deletePolicies", obj);
			}
		});
		namedInvocationMap.put("uploadFile", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "uploadRequest" }, args);
				Object result = obj
						.uploadFile((Map) Cast._castForInvokeGen(argColl.get("uploadRequest"), Map.class));
				return result;
			}
			// Two arguments select the srcFile/key shortcut; one argument selects the map form.
			case 2: {
				argColl = new ArgumentCollection(new String[] { "srcFile", "key" }, args);
				// Cast._String converts the script values to strings.
				Object result = obj.uploadFile(Cast._String(argColl.get("srcFile")), Cast._String(argColl.get("key")));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("uploadFile", obj);
			}

		});
		namedInvocationMap.put("uploadObject", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "uploadRequest" }, args);
				Object result = obj
						.uploadObject((Map) Cast._castForInvokeGen(argColl.get("uploadRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("uploadObject", obj);
			}

		});
		namedInvocationMap.put("downloadObject", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "downloadRequest" }, args);
				Object result = obj
						.downloadObject((Map) Cast._castForInvokeGen(argColl.get("downloadRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("downloadObject", obj);
			}
		});
		namedInvocationMap.put("downloadToFile", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "downloadRequest" }, args);
				Object result = obj
						.downloadToFile((Map) Cast._castForInvokeGen(argColl.get("downloadRequest"), Map.class));
				return result;
			}
			// Two arguments select the destinationFile/key shortcut, mirroring uploadFile.
			case 2: {
				argColl = new ArgumentCollection(new String[] { "destinationFile", "key" }, args);
				Object result = obj.downloadToFile(Cast._String(argColl.get("destinationFile")),
						Cast._String(argColl.get("key")));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("downloadToFile", obj);
			}
		});
		namedInvocationMap.put("delete", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "key" }, args);
				// The raw value is passed on, so delete(Object) decides between the map form and a
				// key.
				Object result = obj.delete(argColl.get("key"));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
			}

		});
		namedInvocationMap.put("copy", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "copyRequest" }, args);
				Object result = obj.copy((Map) Cast._castForInvokeGen(argColl.get("copyRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("copy", obj);
			}

		});
		namedInvocationMap.put("enableVersioning", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				// Void methods answer null to the script.
				obj.enableVersioning();
				return null;
			}
			case 1: {
				argColl = new ArgumentCollection(new String[] { "enableVersioningRequest" }, args);
				obj.enableVersioning((Map) Cast._castForInvokeGen(argColl.get("enableVersioningRequest"), Map.class));
				return null;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("enableVersioning", obj);
			}

		});
		namedInvocationMap.put("suspendVersioning", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				obj.suspendVersioning();
				return null;
			}
			case 1: {
				argColl = new ArgumentCollection(new String[] { "suspendVersioningRequest" }, args);
				obj.suspendVersioning(
						(Map) Cast._castForInvokeGen(argColl.get("suspendVersioningRequest"), Map.class));
				return null;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("suspendVersioning", obj);
			}

		});
		namedInvocationMap.put("getVersioningStatus", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getVersioningStatus();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getVersioningStatus", obj);
			}
		});
		namedInvocationMap.put("setRules", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "setRulesRequest" }, args);
				obj.setRules((Map) Cast._castForInvokeGen(argColl.get("setRulesRequest"), Map.class));
				return null;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("setRules", obj);
			}
		});
		namedInvocationMap.put("deleteRules", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.deleteRules();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("deleteRules", obj);
			}
		});
		namedInvocationMap.put("appendRules", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "appendRulesRequest" }, args);
				obj.appendRules((Map) Cast._castForInvokeGen(argColl.get("appendRulesRequest"), Map.class));
				return null;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("appendRules", obj);
			}
		});
		namedInvocationMap.put("getRules", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getRules();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getRules", obj);
			}
		});
		namedInvocationMap.put("addTags", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "addTagsRequest" }, args);
				obj.addTags((Map) Cast._castForInvokeGen(argColl.get("addTagsRequest"), Map.class));
				return null;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("addTags", obj);
			}
		});
		namedInvocationMap.put("getObjectDetails", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "getObejctDetailRequest" }, args);
				// The raw value is passed on; getObjectDetails, getObjectMetadata and getObjectAcl
				// choose the map or key form themselves.
				Object result = obj.getObjectDetails(argColl.get("getObejctDetailRequest"));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getObjectDetails", obj);
			}
		});
		namedInvocationMap.put("getObjectMetadata", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "getMetadataRequest" }, args);
				Object result = obj.getObjectMetadata(argColl.get("getMetadataRequest"));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getObjectMetadata", obj);
			}
		});
		namedInvocationMap.put("getTagObjects", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "key" }, args);
				Object result = obj.getTagObjects(Cast._String(argColl.get("key")));
				return result;
			}
			// A second argument adds the version id; with one argument the current version's tags
			// are read.
			case 2: {
				argColl = new ArgumentCollection(new String[] { "key", "versionId" }, args);
				Object result = obj.getTagObjects(Cast._String(argColl.get("key")),
						Cast._String(argColl.get("versionId")));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getTagObjects", obj);
			}
		});
		// parallelDownloadFile is reached only through this one-argument map form.
		namedInvocationMap.put("parallelDownloadFile", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "fileDownloadRequest" }, args);
				Object result = obj
						.parallelDownloadFile((Map) Cast._castForInvokeGen(argColl.get("fileDownloadRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("parallelDownloadFile", obj);
			}
		});
		// The recursion flag, prefix and source directory all travel inside the single request
		// map.
		namedInvocationMap.put("uploadDirectory", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "uploadDirectoryRequest" }, args);
				Object result = obj
						.uploadDirectory((Map) Cast._castForInvokeGen(argColl.get("uploadDirectoryRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("uploadDirectory", obj);
			}
		});
		// Part size and per-part timeout are read from the request map by the consumer.
		namedInvocationMap.put("parallelUploadFile", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "parallelUploadRequest" }, args);
				Object result = obj.parallelUploadFile(
						(Map) Cast._castForInvokeGen(argColl.get("parallelUploadRequest"), Map.class));

				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("parallelUploadFile", obj);
			}
		});
		// Shares the request consumer with parallelUploadFile, so the same map works for both.
		namedInvocationMap.put("multipartUpload", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "multipartUploadRequest" }, args);
				Object result = obj
						.multipartUpload((Map) Cast._castForInvokeGen(argColl.get("multipartUploadRequest"), Map.class));

				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("multipartUpload", obj);
			}
		});
		namedInvocationMap.put("getRetentionLock", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "retentionRequest" }, args);
				Object result = obj
						.getRetentionLock((Map) Cast._castForInvokeGen(argColl.get("retentionRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getRetentionLock", obj);
			}
		});
		namedInvocationMap.put("acquireRetentionLock", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "retentionRequest" }, args);
				Object result = obj
						.acquireRetentionLock((Map) Cast._castForInvokeGen(argColl.get("retentionRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("acquireRetentionLock", obj);
			}
		});
		namedInvocationMap.put("getLegalHold", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "legalHoldRequest" }, args);
				Object result = obj
						.getLegalHold((Map) Cast._castForInvokeGen(argColl.get("legalHoldRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getLegalHold", obj);
			}
		});
		namedInvocationMap.put("acquireLegalHold", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "legalHoldRequest" }, args);
				Object result = obj
						.acquireLegalHold((Map) Cast._castForInvokeGen(argColl.get("legalHoldRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("acquireLegalHold", obj);
			}
		});
		namedInvocationMap.put("getObjectLockConfiguration", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getObjectLockConfiguration();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getObjectLockConfiguration", obj);
			}
		});
		// Days-versus-years validation happens inside the method, after dispatch.
		namedInvocationMap.put("putObjectLockConfiguration", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "putObjectLockConfigurationRequest" }, args);
				Object result = obj.putObjectLockConfiguration(
						(Map) Cast._castForInvokeGen(argColl.get("putObjectLockConfigurationRequest"), Map.class));
				return result;
			}

			default:
				throw new CfJspPage.UnsupportedBaseTypeException("putObjectLockConfiguration", obj);
			}
		});
		namedInvocationMap.put("getBucketAcl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getBucketAcl();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getBucketAcl", obj);
			}
		});
		namedInvocationMap.put("putBucketAcl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "putBucketAclRequest" }, args);
				Object result = obj
						.putBucketAcl((Map) Cast._castForInvokeGen(argColl.get("putBucketAclRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("putBucketAcl", obj);
			}
		});
		// The raw value is passed on so the method can accept a bare key.
		namedInvocationMap.put("getObjectAcl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "getObjectAclRequest" }, args);
				Object result = obj.getObjectAcl(argColl.get("getObjectAclRequest"));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getObjectAcl", obj);
			}
		});
		namedInvocationMap.put("putObjectAcl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "putObjectAclRequest" }, args);
				Object result = obj
						.putObjectAcl((Map) Cast._castForInvokeGen(argColl.get("putObjectAclRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("putObjectAcl", obj);
			}
		});
		namedInvocationMap.put("putSecurityAccessBlock", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "putSecurityAccessBlockRequest" }, args);
				Object result = obj.putSecurityAccessBlock(
						(Map) Cast._castForInvokeGen(argColl.get("putSecurityAccessBlockRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("putSecurityAccessBlock", obj);
			}
		});
		namedInvocationMap.put("getSecurityAccessBlock", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getSecurityAccessBlock();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getSecurityAccessBlock", obj);
			}
		});
		namedInvocationMap.put("enableRequesterPay", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.enableRequesterPay();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("enableRequesterPay", obj);
			}
		});
		namedInvocationMap.put("disableRequesterPay", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.disableRequesterPay();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("disableRequesterPay", obj);
			}
		});
		namedInvocationMap.put("getRequesterPayStatus", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 0: {
				Object result = obj.getRequesterPayStatus();
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("getRequesterPayStatus", obj);
			}
		});
		// Presign handlers take only the map form; duration and object fields come from it.
		namedInvocationMap.put("generateGetPresignedUrl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "presignedGetRequest" }, args);
				Object result = obj
						.generateGetPresignedUrl((Map) Cast._castForInvokeGen(argColl.get("presignedGetRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("generateGetPresignedUrl", obj);
			}
		});
		// Last handler registered; the table is complete once the class is initialized.
		namedInvocationMap.put("generatePutPresignedUrl", (target, arguments) -> {
			BucketReference obj = (BucketReference) target;
			Map args = (Map) arguments;
			ArgumentCollection argColl = null;
			int count = (args != null ? args.size() : 0);
			switch (count) {
			case 1: {
				argColl = new ArgumentCollection(new String[] { "presignedPutRequest" }, args);
				Object result = obj
						.generatePutPresignedUrl((Map) Cast._castForInvokeGen(argColl.get("presignedPutRequest"), Map.class));
				return result;
			}
			default:
				throw new CfJspPage.UnsupportedBaseTypeException("generatePutPresignedUrl", obj);
			}
		});

	}

}
