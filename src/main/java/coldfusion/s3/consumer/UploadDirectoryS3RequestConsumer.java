/*
 * Builds the field table used to fill an UploadDirectoryS3Request from named input values. Each
 * key maps to a ConsumerValidator whose lambda converts the raw value and sets one request
 * property. The table is populated once in the constructor and then read by whatever applies a
 * ConsumerMap to a request. Only sourceDirectory carries a NotNullValidator; prefix and
 * uploadNestedDirectory register an empty validator list.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.filter.FusionContext;
import coldfusion.s3.request.UploadDirectoryS3Request;
import coldfusion.util.Utils;

import java.util.Collections;
import java.util.Optional;

public class UploadDirectoryS3RequestConsumer extends ConsumerMap<UploadDirectoryS3Request> {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public UploadDirectoryS3RequestConsumer() {
        this.put("prefix", new ConsumerValidator<>((uploadDirectoryS3Request, value) -> {
            // Trimming happens before the blank check, so " logs/ " is stored as "logs/", and an
            // all-space value fails validation instead of being stored.
            String input = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(input, "prefix");
            uploadDirectoryS3Request.setPrefix(input);
        }, Collections.emptyList()));

        this.put("sourceDirectory", new ConsumerValidator<>((uploadDirectoryS3Request, value) -> {
            String input = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(input, "sourceDirectory");
            // Resolve against the current page when a page context is available
            String srcFile =Optional.ofNullable(FusionContext.getCurrent()).isPresent() && Optional.ofNullable(FusionContext.getCurrent().pageContext).isPresent()?Utils.getFileFullPath(input, FusionContext.getCurrent().pageContext,true):input;
            uploadDirectoryS3Request.setSrcDirectory(srcFile);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));

        this.put("uploadNestedDirectory", new ConsumerValidator<>(( uploadDirectoryS3Request, value) -> {
            uploadDirectoryS3Request.setUploadNestedDirectory(cast.getBooleanProperty(value));
        }, Collections.emptyList()));

    }
}
