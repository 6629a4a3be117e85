/*
 * Singleton table mapping baseDelay and maxBackoffTime to setters on the AWS SDK's
 * EqualJitterBackoffStrategy.Builder. Both entries pass the raw value directly to
 * getDurationProperty, with no string cast or blank check first, and both pass null as the
 * validator list.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;

public class AWSEqualJitterStrategyMetadata {
    /**
     * Volatile, with double-checked locking in getInstance, so one instance is published.
     */
    static volatile AWSEqualJitterStrategyMetadata instance = null;
    ConsumerMap<EqualJitterBackoffStrategy.Builder> consumerMap = new ConsumerMap<>();

    public static AWSEqualJitterStrategyMetadata getInstance(){
        if(instance == null) {
            synchronized (AWSEqualJitterStrategyMetadata.class) {
                if (instance == null) {
                    instance = new AWSEqualJitterStrategyMetadata();
                }
            }
        }
        return instance;
    }
    private AWSEqualJitterStrategyMetadata(){
        consumerMap.put("baseDelay",new ConsumerValidator<>((filler,val)->filler.baseDelay(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),null));
        consumerMap.put("maxBackoffTime", new ConsumerValidator<>((filler,val)->filler.maxBackoffTime(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),null));
    }

    public ConsumerMap<EqualJitterBackoffStrategy.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the table for every caller of this singleton.
     */
    public void setConsumerMap(ConsumerMap<EqualJitterBackoffStrategy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
