/*
 * Supplies one lazily created, shared consumer for DownloadFileRequest. The constructor is empty
 * and registers nothing, so every entry it has comes from AbstractDownloadFileRequestConsumer.
 */
package coldfusion.s3.consumer;

import coldfusion.s3.request.DownloadFileRequest;

public class DownloadFileRequestConsumer extends AbstractDownloadFileRequestConsumer<DownloadFileRequest> {

	private static volatile DownloadFileRequestConsumer instance;
	
	public static DownloadFileRequestConsumer getInstance() {
		if(instance == null) {
			synchronized(DownloadFileRequestConsumer.class) {
				if (instance == null) {
					instance = new DownloadFileRequestConsumer();
				}
			}
		}
		
		return instance;
	}
	
	private DownloadFileRequestConsumer() {}
}
