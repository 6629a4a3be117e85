/*
 * Singleton consumer that fills an UploadObjectRequest, on top of the entries its parent
 * AbstractUploadRequestConsumer registers. The key, object and type entries are all screened by
 * NotNullValidator. Key and type are also trimmed and must be non-blank, while object is passed
 * unconverted to setInputObject.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.UploadObjectRequest;

import java.util.Collections;

public class UploadObjectRequestConsumer extends AbstractUploadRequestConsumer<UploadObjectRequest>{
    /**
     * Declared volatile for the double-checked locking in getInstance.
     */
    private static volatile UploadObjectRequestConsumer instance;

    public static UploadObjectRequestConsumer getInstance(){
        if(instance == null) {
            synchronized (UploadObjectRequestConsumer.class) {
                if (instance == null) {
                    instance = new UploadObjectRequestConsumer();
                }
            }
        }
        return instance;
    }

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private UploadObjectRequestConsumer(){
        this.put("key", new ConsumerValidator<>((request, value)-> {
            String input = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(input, "key");
            // The key is written straight onto the request's embedded put-object builder rather
            // than held in a field of its own.
            request.getPutObjectRequest().key(input);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
        // The method reference takes the raw value as-is: there is no typecast and no blank check,
        // only the null check.
        this.put("object",new ConsumerValidator<>(UploadObjectRequest::setInputObject, Collections.singletonList(NotNullValidator.INSTANCE)));
        this.put("type", new ConsumerValidator<>(((uploadObjectRequest, value) -> {
            String input = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(input,"type");
            uploadObjectRequest.setType(input);
        }),Collections.singletonList(NotNullValidator.INSTANCE)));
        this.put("useCustomSerializer", new ConsumerValidator<>((uploadObjectRequest, value) -> {
            uploadObjectRequest.setUseCustomSerializer(cast.getBooleanProperty(value));
        }, Collections.emptyList()));
    }
}
