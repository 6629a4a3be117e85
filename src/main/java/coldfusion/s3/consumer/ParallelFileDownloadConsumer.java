/*
 * Adds a chunkLengthInBytes handler on top of whatever the AbstractDownloadFileRequestConsumer
 * constructor registers, and shares one lazily built instance. The handler casts the value to an
 * int, checks it against bounds of 5 and 256 times S3FieldNames.MB, and stores it on the
 * ParallelFileDownloadRequest.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.ParallelFileDownloadRequest;

import java.util.Collections;

public class ParallelFileDownloadConsumer extends AbstractDownloadFileRequestConsumer<ParallelFileDownloadRequest> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile ParallelFileDownloadConsumer instance;

    public static ParallelFileDownloadConsumer getInstance() {
        if (instance == null) {
            synchronized (ParallelFileDownloadConsumer.class) {
                if (instance == null) {
                    instance = new ParallelFileDownloadConsumer();
                }
            }
        }
        return instance;
    }

    private ParallelFileDownloadConsumer() {
        // The parent constructor runs first, so this key is registered after anything the parent
        // adds.
        super();

        put("chunkLengthInBytes", new ConsumerValidator<>(
                (parallelFileDownloadRequest, value) -> {
                    int v = cast.getIntegerProperty(value);
                    // chunk length must lie between 5 MiB and 256 MiB
                    ValidationUtil.validNumberInRange(v, 5 * S3FieldNames.MB, 256 * S3FieldNames.MB, "chunkLengthInBytes");
                    parallelFileDownloadRequest.setChunkLengthInBytes(v);
                }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
