package coldfusion.s3.consumer;

import coldfusion.s3.request.DownloadFileRequest;

public class DownloadFileRequestConsumer extends AbstractDownloadFileRequestConsumer<DownloadFileRequest> {

	private static DownloadFileRequestConsumer instance;
	
	public static DownloadFileRequestConsumer getInstance() {
		if(instance == null) {
			synchronized(DownloadFileRequestConsumer.class) {
				instance = new DownloadFileRequestConsumer();
			}
		}
		
		return instance;
	}
	
	private DownloadFileRequestConsumer() {}
}
