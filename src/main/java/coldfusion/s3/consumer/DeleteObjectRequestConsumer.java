/*
 * Maps loosely typed input values onto an AWS SDK DeleteObjectRequest builder through one shared,
 * lazily created instance. key, mfa and versionId are converted and checked for blankness before
 * they are set, requestPayer goes through RequestPayer.valueOf, and bypassGovernanceRetention is
 * converted to a Boolean. Only key carries a non-empty validator list.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class DeleteObjectRequestConsumer extends ConsumerMap<DeleteObjectRequest.Builder> {

	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	/**
	 * volatile supports the unlocked first read in getInstance by making sure a published instance
	 * is fully constructed.
	 */
	private static volatile DeleteObjectRequestConsumer instance;
	
	public static DeleteObjectRequestConsumer getInstance() {
		if(instance == null) {
			synchronized(DeleteObjectRequestConsumer.class) {
				if (instance == null) {
					instance = new DeleteObjectRequestConsumer();
				}
			}
		}
		
		return instance;
	}
	
	private DeleteObjectRequestConsumer() {
		// key is the one entry with NotNullValidator.INSTANCE, and it is also checked for
		// blankness inside the lambda.
		put("key", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "key");
				request.key(stringValue);
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		put("mfa", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "mfa");
				request.mfa(stringValue);
			},
			Collections.emptyList()
		));
		
		put("versionId", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "versionId");
				request.versionId(stringValue);
			},
			Collections.emptyList()
		));
		
		// RequestPayer.valueOf needs the exact constant name; any other text throws
		// IllegalArgumentException and leaves requestPayer unset.
		put("requestPayer", new ConsumerValidator<>(
			(request, value) -> request.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		// getBooleanProperty converts the value, and there is no blank check on this field.
		put("bypassGovernanceRetention", new ConsumerValidator<>(
			(request, value) -> request.bypassGovernanceRetention(cast.getBooleanProperty(value)),
			Collections.emptyList()
		));
	}
}
