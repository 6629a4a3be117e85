/*
 * Singleton consumer that fills an UploadFileRequest, adding a srcFile entry on top of whatever
 * the parent AbstractUploadRequestConsumer registers. The value is trimmed, rejected if blank, and
 * turned into a full path when a current page context exists. A null value is screened by
 * NotNullValidator.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.filter.FusionContext;
import coldfusion.s3.request.UploadFileRequest;
import coldfusion.util.Utils;

import java.util.Collections;
import java.util.Optional;

public class UploadFileRequestConsumer extends AbstractUploadRequestConsumer<UploadFileRequest> {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile UploadFileRequestConsumer instance;

    public static UploadFileRequestConsumer getInstance(){
        if(instance == null) {
            synchronized (UploadFileRequestConsumer.class) {
                if (instance == null) {
                    instance = new UploadFileRequestConsumer();
                }
            }
        }
        return instance;
    }
    /**
     * The constructor is private, so getInstance is the only way to obtain the shared table.
     */
    private UploadFileRequestConsumer(){
        this.put("srcFile", new ConsumerValidator<>((uploadFileRequest, value) -> {
            String input = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(input, "srcFile");

            // Resolve against the current page when a page context is available
            String srcFile = Optional.ofNullable(FusionContext.getCurrent()).isPresent() && Optional.ofNullable(FusionContext.getCurrent().pageContext).isPresent()?Utils.getFileFullPath(input, FusionContext.getCurrent().pageContext,true):input;
            uploadFileRequest.setSrcFile(srcFile);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }

}
