/*
 * Lazily created singleton consumer for DownloadObjectRequest that adds nothing to what
 * AbstractGetObjectRequestConsumer provides.
 */
package coldfusion.s3.consumer;

import coldfusion.s3.request.DownloadObjectRequest;

public class GetObjectDetailConsumer extends
		AbstractGetObjectRequestConsumer<DownloadObjectRequest> {

	private static volatile GetObjectDetailConsumer instance;
	public static GetObjectDetailConsumer getInstance() {

		if (instance == null) {
			synchronized (GetObjectDetailConsumer.class) {
				if (instance == null) {
					instance = new GetObjectDetailConsumer();
				}
			}
		}

		return instance;
	}

	private GetObjectDetailConsumer() {
	}
	
}
