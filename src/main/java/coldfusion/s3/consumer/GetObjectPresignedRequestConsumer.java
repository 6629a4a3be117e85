/*
 * Lazily created singleton consumer for presigned download requests that adds a required duration
 * option on top of AbstractGetObjectRequestConsumer.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.s3.request.GetObjectPresignedRequest;

import java.util.Collections;

public class GetObjectPresignedRequestConsumer extends AbstractGetObjectRequestConsumer<GetObjectPresignedRequest> {

	private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

	private static volatile GetObjectPresignedRequestConsumer instance;
	public static GetObjectPresignedRequestConsumer getInstance() {

		if (instance == null) {
			synchronized (GetObjectPresignedRequestConsumer.class) {
				if (instance == null) {
					instance = new GetObjectPresignedRequestConsumer();
				}
			}
		}

		return instance;
	}

	private GetObjectPresignedRequestConsumer() {
		// The duration arrives as text, is rejected when blank, and is then parsed by
		// getDurationProperty before being stored, so that parser alone decides the accepted
		// format.
		put("duration", new ConsumerValidator<>((getObjectPresignedRequest, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "duration");
			getObjectPresignedRequest.setDuration(cast.getDurationProperty(input));
		}, Collections.singletonList(NotNullValidator.INSTANCE)));
	}

}
