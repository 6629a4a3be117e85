/*
 * Singleton table mapping option names to setters on the AWS SDK's
 * ClientOverrideConfiguration.Builder. The two timeouts are read as non-blank strings and
 * converted to Durations. headers turns a map of names to values into a map of names to string
 * lists. retryPolicy fills a fresh RetryPolicy.Builder from a nested map using
 * AWSRetryPolicyMetadata's table through ValidatorFiller, then builds it. All entries pass null as
 * the validator list.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;

public class AWSClientOverrideConfigMetadata {
    static volatile AWSClientOverrideConfigMetadata instance = null;
    /**
     * Shared by all callers of the singleton; setConsumerMap swaps it for everyone.
     */
    ConsumerMap<ClientOverrideConfiguration.Builder> consumerMap = new ConsumerMap<>();

    public static AWSClientOverrideConfigMetadata getInstance(){
        if(instance == null) {
            synchronized (AWSClientOverrideConfigMetadata.class) {
                if (instance == null) {
                    instance = new AWSClientOverrideConfigMetadata();
                }
            }
        }
        return instance;
    }
    private AWSClientOverrideConfigMetadata(){
        consumerMap.put("apiCallTimeout", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"apiCallTimeout");
            filler.apiCallTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("apiCallAttemptTimeout", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"apiCallAttemptTimeout");
            filler.apiCallAttemptTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("headers", new ConsumerValidator<>((filler,val)-> {
            Map< String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            // The map is built fresh on each call and always handed to the builder, so a null
            // source map yields an empty header map instead of skipping the call.
            Map<String, List<String>> headers = new HashMap<>();
            if(map!= null) {
                map.entrySet()
                        .forEach(entry -> headers.put(entry.getKey(), FieldTypecastUtil.INSTANCE.getListProperty(entry.getValue())));
            }
            filler.headers(headers);
        },null));

        consumerMap.put("retryPolicy", new ConsumerValidator<>((filler,val)->{
            RetryPolicy.Builder builder = RetryPolicy.builder();
            Map<String, Object> policyMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            // Nested keys are looked up in the retry-policy table, not this one. Only they shape
            // the built RetryPolicy; every other setting keeps the SDK builder's default.
            ValidatorFiller.INSTANCE.fillObject(builder,policyMap,AWSRetryPolicyMetadata.getInstance().getConsumerMap());
            filler.retryPolicy(builder.build());
        },null));
    }

    public ConsumerMap<ClientOverrideConfiguration.Builder> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<ClientOverrideConfiguration.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
