/*
 * Exposes one S3 bucket as a root reference, passing every operation to the wrapped
 * BucketReference and returning its Struct result unchanged. It also lets script code call these
 * operations by name with named arguments. A static table maps each method name to an invoker. The
 * invoker chooses an overload by counting the named arguments, then casts each value to the
 * parameter type. invoke() looks the name up in that table, logs the start, runs the invoker and
 * logs the elapsed time.
 */
package coldfusion.s3;

import coldfusion.log.Logger;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFInvoke;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

@GenerateCFInvoke
@GenerateCFNamedInvoke
public class BucketAsRootReference implements RootReference, NamedInvokable {

	/**
	 * Used only by invoke() to log the start and the finish time of each named call.
	 */
	private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.s3");
	/**
	 * Set once by the constructor; every operation of this class is forwarded to it.
	 */
	private BucketReference bucketReference;

	/**
	 * Built once when the class loads and shared by all instances, so adding a callable method
	 * means adding an entry here as well as the Java method.
	 */
	static private InvokeNamedMethodInvocationMap<BucketAsRootReference> namedMethodInvocationMap;

	static {
		namedMethodInvocationMap = new InvokeNamedMethodInvocationMap<BucketAsRootReference>();

		// A null argument map counts as zero arguments, so listAll with no arguments reaches the
		// no-argument overload. One argument is read under the name listRequest and cast to a Map.
		namedMethodInvocationMap.put("listAll", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 0:
						return obj.listAll();
					case 1:
						argColl = new ArgumentCollection(new String[]{"listRequest"}, pNamedArgs);
						return obj.listAll(Cast._Map(argColl.get("listRequest")));
					default:
						// Any other count, for example two arguments, is rejected with the method
						// name and this object rather than being passed on.
						throw new CfJspPage.UnsupportedBaseTypeException("listAll", obj);
				}
			}
		});

		// Unlike listAll, putPolicy has no zero-argument form, so calling it with no arguments
		// falls to the default branch and throws.
		namedMethodInvocationMap.put("putPolicy", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"structRequest"}, pNamedArgs);
						return obj.putPolicy(Cast._Map(argColl.get("structRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("putPolicy", obj);
				}
			}
		});

		// getPolicies and deletePolicies accept only zero arguments; passing even one named
		// argument throws.
		namedMethodInvocationMap.put("getPolicies", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 0:
						return obj.getPolicies();
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("getPolicies", obj);
				}
			}
		});

		namedMethodInvocationMap.put("deletePolicies", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 0:
						return obj.deletePolicies();
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("deletePolicies", obj);
				}
			}
		});

		// The argument count picks the overload. For example, {srcFile: "a.txt", key:
		// "docs/a.txt"} has two entries and goes to uploadFile(String, String). A single entry is
		// read as uploadRequest.
		namedMethodInvocationMap.put("uploadFile", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"uploadRequest"}, pNamedArgs);
						return obj.uploadFile(Cast._Map(argColl.get("uploadRequest")));
					case 2:
						argColl = new ArgumentCollection(new String[]{"srcFile", "key"}, pNamedArgs);
						return obj.uploadFile(Cast._String(argColl.get("srcFile")), Cast._String(argColl.get("key")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("uploadFile", obj);
				}
			}
		});

		namedMethodInvocationMap.put("uploadObject", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"uploadRequest"}, pNamedArgs);
						return obj.uploadObject(Cast._Map(argColl.get("uploadRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("uploadObject", obj);
				}
			}
		});

		namedMethodInvocationMap.put("downloadObject", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"downloadRequest"}, pNamedArgs);
						return obj.downloadObject(Cast._Map(argColl.get("downloadRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("downloadObject", obj);
				}
			}
		});

		// Follows the same pattern as uploadFile: one argument is a request map, and two are the
		// destinationFile and key strings.
		namedMethodInvocationMap.put("downloadToFile", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"downloadRequest"}, pNamedArgs);
						return obj.downloadToFile(Cast._Map(argColl.get("downloadRequest")));
					case 2:
						argColl = new ArgumentCollection(new String[]{"destinationFile", "key"}, pNamedArgs);
						return obj.downloadToFile(Cast._String(argColl.get("destinationFile")), Cast._String(argColl.get("key")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("downloadToFile", obj);
				}
			}
		});

		namedMethodInvocationMap.put("delete", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"key"}, pNamedArgs);
						// The key is passed on without a cast, so delete(Object) can still tell a
						// request struct from a plain key.
						return obj.delete(argColl.get("key"));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("delete", obj);
				}
			}
		});

		namedMethodInvocationMap.put("copy", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"copyRequest"}, pNamedArgs);
						return obj.copy(Cast._Map(argColl.get("copyRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("copy", obj);
				}
			}
		});

		namedMethodInvocationMap.put("uploadDirectory", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"uploadDirectoryRequest"}, pNamedArgs);
						return obj.uploadDirectory(Cast._Map(argColl.get("uploadDirectoryRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("uploadDirectory", obj);
				}
			}
		});

		// The two parallel operations are not part of RootReference, so script code reaches them
		// through these entries.
		namedMethodInvocationMap.put("parallelUploadFile", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"parallelUploadRequest"}, pNamedArgs);
						return obj.parallelUploadFile(Cast._Map(argColl.get("parallelUploadRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("parallelUploadFile", obj);
				}
			}
		});

		namedMethodInvocationMap.put("parallelDownloadFile", new NamedMethodInvoker<BucketAsRootReference>() {
			@Override
			public Object invoke(BucketAsRootReference obj, Map pNamedArgs) throws Throwable {
				ArgumentCollection argColl = null;
				int count = pNamedArgs != null ? pNamedArgs.size() : 0;
				switch (count) {
					case 1:
						argColl = new ArgumentCollection(new String[]{"parallelDownloadRequest"}, pNamedArgs);
						return obj.parallelDownloadFile(Cast._Map(argColl.get("parallelDownloadRequest")));
					default:
						throw new CfJspPage.UnsupportedBaseTypeException("parallelDownloadFile", obj);
				}
			}
		});
	}

	public BucketAsRootReference(BucketReference bucketReference) {
		this.bucketReference = bucketReference;
	}

	@Override
	public Struct listAll() {
		return bucketReference.listAll();
	}

	@Override
	public Struct listAll(Map listRequest) {

		return bucketReference.listAll(listRequest);
	}

	@Override
	public Struct putPolicy(Map structRequest) {

		return bucketReference.putPolicy(structRequest);
	}

	@Override
	public Struct getPolicies() {

		return bucketReference.getPolicies();
	}

	@Override
	public Struct deletePolicies() {

		return bucketReference.deletePolicies();
	}

	@Override
	public Struct uploadFile(String srcFile, String key) {
		return bucketReference.uploadFile(srcFile, key);
	}

	@Override
	public Struct uploadFile(Map uploadRequest) {
		return bucketReference.uploadFile(uploadRequest);
	}

	@Override
	public Struct uploadObject(Map uploadRequest) {
		return bucketReference.uploadObject(uploadRequest);
	}

	@Override
	public Struct downloadObject(Map downloadRequest) {
		return bucketReference.downloadObject(downloadRequest);
	}

	@Override
	public Struct downloadToFile(String destinationFile, String key) {
		return bucketReference.downloadToFile(destinationFile, key);
	}

	@Override
	public Struct downloadToFile(Map downloadRequest) {
		return bucketReference.downloadToFile(downloadRequest);
	}

	/**
	 * The type of the argument picks the form. A Struct goes to the request-map overload. Anything
	 * else is turned into text with String.valueOf, so the number 42 becomes the key "42" and null
	 * becomes "null".
	 */
	@Override
	public Struct delete(Object key) {
		if (key instanceof Struct) {
			// Struct is not a String, so this cast resolves to the private delete(Map) overload.
			return delete((Struct) key);
		} else {
			return delete(String.valueOf(key));
		}
	}

	private Struct delete(String key) {
		return bucketReference.delete(key);
	}

	private Struct delete(Map deleteRequest) {
		return bucketReference.delete(deleteRequest);
	}

	@Override
	public Struct copy(Map copyRequest) {
		return bucketReference.copy(copyRequest);
	}

	@Override
	public Struct uploadDirectory(Map uploadDirectoryRequest) {
		return bucketReference.uploadDirectory(uploadDirectoryRequest);
	}

	/**
	 * Not declared in RootReference; reachable only through this class or through the
	 * named-invocation table.
	 */
	public Struct parallelUploadFile(Map parallelUploadRequest) {
		return bucketReference.parallelUploadFile(parallelUploadRequest);
	}

	public Struct parallelDownloadFile(Map parallelDownloadRequest) {
		return bucketReference.parallelDownloadFile(parallelDownloadRequest);
	}

	/**
	 * An unknown name throws before anything is logged or timed. If the invoker throws, the
	 * exception propagates and the finish line is never logged.
	 */
	@Override
	public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
		NamedMethodInvoker<BucketAsRootReference> invoker = namedMethodInvocationMap.get(methodName);
		if (invoker == null) {
			throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
		}
		logger.info("s3 service method " + methodName + " invoked and started excecution... ");
		long startTime = System.currentTimeMillis();

		Object invokeObject = invoker.invoke(this, args);

		long endTime = System.currentTimeMillis();
		// Wall-clock milliseconds around the invoker call alone; for example, a start of 1000 and
		// an end of 1250 log 250.
		long timeElapsed = endTime - startTime;
		logger.info("s3 service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
		return invokeObject;

	}
}
