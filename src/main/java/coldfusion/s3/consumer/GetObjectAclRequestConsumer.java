/*
 * Maps option names onto an SDK GetObjectAclRequest.Builder: key is required and blank-checked,
 * versionId is optional but must not be blank, and requestPayer must spell a RequestPayer constant
 * name exactly.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.GetObjectAclRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class GetObjectAclRequestConsumer extends ConsumerMap<GetObjectAclRequest.Builder> {

	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

	/**
	 * Volatile field plus a second null check under the class lock, so concurrent first calls
	 * build the entry table only once and every caller shares it.
	 */
	private static volatile GetObjectAclRequestConsumer instance;
	public static GetObjectAclRequestConsumer getInstance() {

		if (instance == null) {
			synchronized (GetObjectAclRequestConsumer.class) {
				if (instance == null) {
					instance = new GetObjectAclRequestConsumer();
				}
			}
		}

		return instance;
	}
	private GetObjectAclRequestConsumer() {
		put("key", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "key");
			builder.key(input);
		}, Collections.singletonList(NotNullValidator.INSTANCE)));
		
		put("versionId", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input, "versionId");
			builder.versionId(input);
		},  Collections.emptyList()));
		put("requestPayer",
				new ConsumerValidator<>((builder, value) -> builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))),
						Collections.emptyList()));
	
	}
	
}
