/*
 * Singleton table mapping baseDelay and maxBackoffTime to setters on the AWS SDK's
 * FullJitterBackoffStrategy.Builder. Each value is first cast to a string and rejected under its
 * field name when blank. It is then converted with getDurationProperty, so an empty string never
 * reaches the duration parser.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import software.amazon.awssdk.core.retry.backoff.FullJitterBackoffStrategy;

public class AWSFullJitterStrategyMetadata {
    /**
     * Volatile, with double-checked locking in getInstance, so only one instance exists.
     */
    static volatile AWSFullJitterStrategyMetadata instance = null;
    /**
     * Package-visible and shared by all callers; setConsumerMap swaps it for everyone.
     */
    ConsumerMap<FullJitterBackoffStrategy.Builder> consumerMap = new ConsumerMap<>();

    public static AWSFullJitterStrategyMetadata getInstance(){
        if(instance == null) {
            synchronized (AWSFullJitterStrategyMetadata.class) {
                if (instance == null) {
                    instance = new AWSFullJitterStrategyMetadata();
                }
            }
        }
        return instance;
    }
    private AWSFullJitterStrategyMetadata(){
        consumerMap.put("baseDelay",new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"baseDelay");
            filler.baseDelay(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("maxBackoffTime", new ConsumerValidator<>((filler,val)-> {
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"maxBackoffTime");
            filler.maxBackoffTime(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
    }

    public ConsumerMap<FullJitterBackoffStrategy.Builder> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<FullJitterBackoffStrategy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
