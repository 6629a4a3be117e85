/*
 * Lists the operations available on a bucket-level root: listing, bucket policies, uploads and
 * downloads by file or request, delete, copy and directory upload. Each one answers with a Struct.
 */
package coldfusion.s3;

import coldfusion.runtime.Struct;

import java.util.Map;

public interface RootReference {

	Struct listAll();

	Struct listAll(Map listRequest);

	Struct putPolicy(Map structRequest);

	Struct getPolicies();

	Struct deletePolicies();

	Struct uploadFile(String srcFile, String key);

	Struct uploadFile(Map uploadRequest);

	Struct uploadObject(Map uploadRequest);

	Struct downloadObject(Map downloadRequest);

	Struct downloadToFile(String destinationFile, String key);

	Struct downloadToFile(Map downloadRequest);

	Struct delete(Object key);

	Struct copy(Map copyRequest);

	Struct uploadDirectory(Map uploadDirectoryRequest);
}
