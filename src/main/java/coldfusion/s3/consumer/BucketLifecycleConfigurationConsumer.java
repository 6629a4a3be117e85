package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.LifecycleRule;

/**
 * Consumer class for handling the lifecycle
 * configuration of S3 buckets.
 * This class is responsible for processing and building the
 * lifecycle rules for an S3 bucket.
 */
public class BucketLifecycleConfigurationConsumer
        extends ConsumerMap<BucketLifecycleConfiguration.Builder> {

    // Utility for typecasting values to specific types
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    // Singleton instance for this consumer
    private static volatile BucketLifecycleConfigurationConsumer instance;

    /**
     * Method to get a singleton instance of the BucketLifecycleConfigurationConsumer.
     *
     * @return BucketLifecycleConfigurationConsumer instance
     */
    public static BucketLifecycleConfigurationConsumer getInstance() {
        // Double-checked locking. The volatile field ensures other threads only see a fully
        // constructed instance. The second null check stops two threads that both passed the first
        // one from each building a copy.
        if (instance == null) {
            synchronized (BucketLifecycleConfigurationConsumer.class) {
                if (instance == null) {
                    instance = new BucketLifecycleConfigurationConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Constructor to initialize the consumer with specific rules
     * for building bucket lifecycle configurations.
     */
    public BucketLifecycleConfigurationConsumer() {
        // Adding a consumer for "rules" in the lifecycle configuration
        put("rules",
                new ConsumerValidator<BucketLifecycleConfiguration.Builder>((s3BucketLifecycleConfiguration, valToConsume) -> {
                    // Casting the value to a list of objects
                    List<Object> list = cast.getListProperty(valToConsume);
                    // Mapping each object to a LifecycleRule
                    List<LifecycleRule> rules = list.stream()
                            .map(l -> {
                                // Entries are processed in input order, each cast to a map and
                                // filled by the shared LifecycleRuleConsumer singleton. A fresh
                                // LifecycleRule.Builder is used for each entry.
                                LifecycleRule.Builder builder = LifecycleRule.builder();
                                ValidatorFiller.INSTANCE.fillObject(builder, cast.getMapProperty(l),
                                        LifecycleRuleConsumer.getInstance());
                                // Each rule is built immediately, so the list holds finished
                                // LifecycleRule objects. The "rules" field itself is required
                                // through NotNullValidator.
                                return builder.build();
                            })
                            .collect(Collectors.toList());
                    // Setting the rules on the configuration builder
                    s3BucketLifecycleConfiguration.rules(rules);
                }, Collections.singletonList(NotNullValidator.INSTANCE))
        );
    }

}
