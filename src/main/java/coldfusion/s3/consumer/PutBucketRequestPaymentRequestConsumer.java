/*
 * Builds the request-payment settings of a PutBucketRequestPaymentRequest from a single "payer"
 * key, which has a NotNullValidator.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

import software.amazon.awssdk.services.s3.model.Payer;
import software.amazon.awssdk.services.s3.model.PutBucketRequestPaymentRequest;
import software.amazon.awssdk.services.s3.model.RequestPaymentConfiguration;

public class PutBucketRequestPaymentRequestConsumer extends ConsumerMap<PutBucketRequestPaymentRequest.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public PutBucketRequestPaymentRequestConsumer() {
        put("payer", new ConsumerValidator<>((builder, value) -> {
            // Payer.fromValue matches the wire value, e.g. "Requester" or "BucketOwner", rather
            // than a constant name, and the payer is wrapped in a new RequestPaymentConfiguration
            // on each call.
            builder.requestPaymentConfiguration(RequestPaymentConfiguration.builder().payer(Payer.fromValue(cast.getStringProperty(value))).build());
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
