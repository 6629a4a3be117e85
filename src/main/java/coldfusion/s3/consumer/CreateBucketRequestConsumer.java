/*
 * Maps loosely typed input values onto an AWS SDK CreateBucketRequest builder. It uses the same
 * put-per-field pattern: strings are converted, checked for blankness and then set, acl uses
 * BucketCannedACL.valueOf, and the object-lock flag is converted to a Boolean. No entry here
 * passes a non-empty validator list, bucket included.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.BucketCannedACL;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;

public class CreateBucketRequestConsumer extends ConsumerMap<CreateBucketRequest.Builder> {

	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	public CreateBucketRequestConsumer() {
		// BucketCannedACL is a different enum from the object ACL, so its constant names must
		// match its own valueOf exactly; an unmatched name throws IllegalArgumentException.
		put("acl", new ConsumerValidator<>(
			(request, value) -> request.acl(BucketCannedACL.valueOf(cast.getStringProperty(value))),
			Collections.emptyList()
		));
		
		put("bucket", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "bucket");
				request.bucket(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantFullControl", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantFullControl");
				request.grantFullControl(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantRead", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantRead");
				request.grantRead(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantReadACP", new ConsumerValidator<>(
			(request, value) -> {
				// As in the copy consumer, only grantReadACP is trimmed before the blank check;
				// the other grant strings are kept exactly as given.
				String stringValue = cast.getStringProperty(value).trim();
				ValidationUtil.validNonBlankString(stringValue, "grantReadACP");
				request.grantReadACP(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantWrite", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantWrite");
				request.grantWrite(stringValue);
			},
			Collections.emptyList()
		));
		
		put("grantWriteACP", new ConsumerValidator<>(
			(request, value) -> {
				String stringValue = cast.getStringProperty(value);
				ValidationUtil.validNonBlankString(stringValue, "grantWriteACP");
				request.grantWriteACP(stringValue);
			},
			Collections.emptyList()
		));
		
		// The only non-string field here; getBooleanProperty does the conversion and there is no
		// blank check.
		put("objectLockEnabledForBucket", new ConsumerValidator<>(
			(request, value) -> request.objectLockEnabledForBucket(cast.getBooleanProperty(value)),
			Collections.emptyList()
		));
	}
}
