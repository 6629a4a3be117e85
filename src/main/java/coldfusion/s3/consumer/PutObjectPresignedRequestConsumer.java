/*
 * Extends AbstractUploadRequestConsumer for PutObjectPresignRequest and registers a not-null
 * "duration" handler that writes into the request object itself rather than into an SDK builder.
 * getInstance creates the single instance lazily.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.PutObjectPresignRequest;

import java.util.Collections;

public class PutObjectPresignedRequestConsumer extends AbstractUploadRequestConsumer<PutObjectPresignRequest> {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static volatile PutObjectPresignedRequestConsumer instance;

    /**
     * Double-checked locking with a volatile field, so callers that race here share one instance.
     */
    public static PutObjectPresignedRequestConsumer getInstance() {
        if(instance == null) {
            synchronized (PutObjectPresignedRequestConsumer.class) {
                if (instance == null) {
                    instance = new PutObjectPresignedRequestConsumer();
                }
            }
        }
        return instance;
    }

    private PutObjectPresignedRequestConsumer() {
        put("duration", new ConsumerValidator<>((putObjectPresignRequest, value) -> {
            // The duration is read as a string, rejected if blank, and only then converted by
            // getDurationProperty before setDuration; the NotNullValidator covers a null value.
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "duration");
            putObjectPresignRequest.setDuration(cast.getDurationProperty(param));
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
