/*
 * Shared consumer for DownloadObjectRequest, built on the get-object consumer base. To that base
 * it adds key, which is set on the wrapped get-object builder, plus type and useCustomSerializer,
 * which are set on the download request itself. key and type carry NotNullValidator.INSTANCE.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.DownloadObjectRequest;

import java.util.Collections;

public class DownloadObjectRequestConsumer extends AbstractGetObjectRequestConsumer<DownloadObjectRequest> {
	
	private static volatile DownloadObjectRequestConsumer instance;
	
	private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	public static DownloadObjectRequestConsumer getInstance() {
		if(instance == null) {
			synchronized(DownloadObjectRequestConsumer.class) {
				if (instance == null) {
					instance = new DownloadObjectRequestConsumer();
				}
			}
		}
		
		return instance;
	}
	
	private DownloadObjectRequestConsumer() {
		put("key", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "key");
				// key is written to the builder returned by getObjectRequest(), not to the
				// DownloadObjectRequest, so it ends up in the wrapped get-object request.
				request.getObjectRequest().key(stringValue);
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		put("type", new ConsumerValidator<>(
			(request, value) -> {
				// type is trimmed before the blank check, so a value of only spaces fails and
				// surrounding spaces are never stored.
				String stringValue = cast.getStringProperty(value).trim();
				ValidationUtil.validNonBlankString(stringValue, "type");
				request.setType(stringValue);
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		put("useCustomSerializer", new ConsumerValidator<>(
			(request, value) -> {
				// getBooleanProperty converts the value, which is stored with
				// setUseCustomSerializer and not checked for blankness.
				request.setUseCustomSerializer(cast.getBooleanProperty(value));
			},
			Collections.emptyList()
		));
	}
}
