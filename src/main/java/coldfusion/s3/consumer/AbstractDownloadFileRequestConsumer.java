package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.filter.FusionContext;
import coldfusion.s3.request.DownloadFileRequest;
import coldfusion.util.Utils;

import java.util.Collections;

/**
 * Consumer class for {@link DownloadFileRequest}.
 * Handles the fields specific to downloading a file to a specified destination.
 * It extends {@link AbstractGetObjectRequestConsumer} to include additional fields.
 *
 * @param <T> Type of the {@link DownloadFileRequest} or its subclasses.
 */
public abstract class AbstractDownloadFileRequestConsumer<T extends DownloadFileRequest>
        extends AbstractGetObjectRequestConsumer<T> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Constructor that initializes the consumer with download-specific
     * field handlers.
     */
    public AbstractDownloadFileRequestConsumer() {
        // Required field: NotNullValidator rejects a missing value, and a blank string fails the
        // check below.
        put("destinationFile",
                new ConsumerValidator<T>((downloadFileRequest, val) -> {
                    String destinationFile = cast.getStringProperty(val);
                    ValidationUtil.validNonBlankString(destinationFile, "destinationFile");
                    // With a current FusionContext the path goes through Utils.getFileFullPath
                    // with that page context. Outside a request the string is stored exactly as
                    // given.
                    downloadFileRequest.setDestinationFile(FusionContext.getCurrent() == null ? destinationFile : Utils.getFileFullPath(destinationFile, FusionContext.
                            getCurrent().pageContext, true));
                }, Collections.singletonList(NotNullValidator.INSTANCE)
                )
        );
    }
}
