/*
 * Adapts a stored AWS credential to the SDK's credentials provider interface, which the S3 client
 * builder uses to sign requests.
 */
package coldfusion.s3;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.aws.AWSUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class S3Utils extends AWSUtils {
	public static AwsCredentialsProvider getAWSCredential(AWSCredential awsCred) {

		return new AwsCredentialsProvider() {
			@Override
			public AwsCredentials resolveCredentials() {
				// Credentials are resolved on every SDK request. Without a session token they are
				// plain key and secret; with one, they are session credentials that include the
				// token.
				if (awsCred.sessionToken() == null) {
					return new AwsCredentials() {
						@Override
						public String secretAccessKey() {
							return awsCred.secretAccessKey();
						}

						@Override
						public String accessKeyId() {
							return awsCred.accessKeyId();
						}
					};
				} else {
					return AwsSessionCredentials.create(awsCred.accessKeyId(), awsCred.secretAccessKey(), awsCred.sessionToken());
				}
			}
		};
	}
}
