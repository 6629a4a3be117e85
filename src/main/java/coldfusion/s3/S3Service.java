/*
 * Service-level S3 access: get a root reference by key, list all entries as structs, or delete by
 * key.
 */
package coldfusion.s3;

import coldfusion.cloud.CloudService;
import coldfusion.runtime.Struct;

import java.util.List;

public interface S3Service extends CloudService {

	RootReference root(Object key);

	List<Struct> listAll();

	Struct delete(Object key);

}
