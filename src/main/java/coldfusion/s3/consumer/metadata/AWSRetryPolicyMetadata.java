/*
 * Converts loosely typed configuration values (maps, lists, strings, numbers) into settings on an
 * AWS SDK RetryPolicy.Builder. A single lazily created instance registers four keys: "numRetries",
 * "retryCondition", "backoffStrategy" and "throttlingBackoffStrategy". Each key maps to a lambda
 * that applies its value to the builder. The retryCondition lambda passes its map to
 * formRetryCondition, which recurses through "and"/"or" nodes down to leaf conditions. Both
 * backoff lambdas use formBackoffStrategy, which fills jitter builders through ValidatorFiller and
 * the consumer maps of the jitter metadata classes.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.awscore.retry.conditions.RetryOnErrorCodeCondition;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.backoff.BackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.FixedDelayBackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.FullJitterBackoffStrategy;
import software.amazon.awssdk.core.retry.conditions.AndRetryCondition;
import software.amazon.awssdk.core.retry.conditions.MaxNumberOfRetriesCondition;
import software.amazon.awssdk.core.retry.conditions.OrRetryCondition;
import software.amazon.awssdk.core.retry.conditions.RetryCondition;
import software.amazon.awssdk.core.retry.conditions.RetryOnExceptionsCondition;
import software.amazon.awssdk.core.retry.conditions.RetryOnStatusCodeCondition;

/**
 * This class declares metadata for RetryPolicy class from AWS SDK
 */
public class AWSRetryPolicyMetadata {
    /**
     * Volatile so a thread that sees a non-null instance also sees the fully built consumer map,
     * which double-checked locking in getInstance relies on.
     */
    static volatile AWSRetryPolicyMetadata instance = null;
    /**
     * Keyed by configuration name; callers read it through getConsumerMap, and setConsumerMap
     * replaces it for every user of the shared instance.
     */
    ConsumerMap<RetryPolicy.Builder> consumerMap = new ConsumerMap<>();

    /**
     * The second null check inside the lock means only one instance is built when two threads pass
     * the first check together.
     */
    public static AWSRetryPolicyMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSRetryPolicyMetadata.class) {
                if (instance == null) {
                    instance = new AWSRetryPolicyMetadata();
                }
            }
        }
        return instance;
    }

    /**
     * Every entry passes null as the second ConsumerValidator argument, so only the conversions
     * inside the lambdas check the values.
     */
    private AWSRetryPolicyMetadata() {
        // Number of retries for any operation
        consumerMap.put(
                "numRetries",
                new ConsumerValidator<>(
                        (filler, val) -> filler.numRetries(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),
                        null
                )
        );

        // Retry Condition which gives the strategy of deciding whether it is required to re-try the given request from given context
        consumerMap.put(
                "retryCondition",
                new ConsumerValidator<RetryPolicy.Builder>((filler, val) -> {
                    // The value must convert to a map whose "type" key selects the condition, for
                    // example {type: "maxNumberOfRetries", retryCount: 3}.
                    Map<String, Object> conditionMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
                    filler.retryCondition(formRetryCondition(conditionMap));
                }, null));

        // Backoff strategy that determines the number of back-off seconds given a particular retry attempt.
        consumerMap.put(
                "backoffStrategy",
                new ConsumerValidator<RetryPolicy.Builder>((filler, val) -> {
                    // Expected shape: {type: "fullJitter", strategy: {...}}, where the nested map
                    // holds the settings for that type.
                    Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
                    filler.backoffStrategy(formBackoffStrategy(map));
                }, null));

        // Backoff strategy that determines the number of back-off seconds for retrying throttled attempts given a particular retry attempt.
        consumerMap.put(
                "throttlingBackoffStrategy",
                new ConsumerValidator<RetryPolicy.Builder>((filler, val) -> {
                    // Parsed exactly like backoffStrategy, so the two keys accept the same map
                    // shapes.
                    Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
                    filler.throttlingBackoffStrategy(formBackoffStrategy(map));
                }, null));

    }

    //formBackOffStrategy method is used to create a backoff strategy given backoff strategy map.
    private BackoffStrategy formBackoffStrategy(Map<String, Object> map) {
        // The type is read before map is replaced by its nested "strategy" sub-map on the next
        // line.
        String strategyType = FieldTypecastUtil.INSTANCE.getStringProperty(map.get("type"));
        // If there is no "strategy" entry, map becomes null and the method returns null at the
        // end.
        map = (Map<String, Object>) map.get("strategy");
        if (map != null) {
            switch (strategyType) {
                case "fixedDelay":
                    // Example: {type: "fixedDelay", strategy: {fixedDelay: d}} yields
                    // FixedDelayBackoffStrategy.create(d).
                    Duration duration = FieldTypecastUtil.INSTANCE.getDurationProperty(map.get("fixedDelay"));
                    if (duration != null) {
                        return FixedDelayBackoffStrategy.create(duration);
                    }
                    // A missing delay gives null, and the calling lambda then passes null to the
                    // builder setter.
                    return null;
                case "fullJitter":
                    FullJitterBackoffStrategy.Builder fullJitterStrategyBuilder = FullJitterBackoffStrategy.builder();
                    // The keys in the nested map are applied to the SDK builder by the full-jitter
                    // metadata's consumer map.
                    ValidatorFiller.INSTANCE.fillObject(fullJitterStrategyBuilder, map, AWSFullJitterStrategyMetadata.getInstance().getConsumerMap());
                    return fullJitterStrategyBuilder.build();
                case "equalJitter":
                    EqualJitterBackoffStrategy.Builder equalJitterStrategyBuilder = EqualJitterBackoffStrategy.builder();
                    ValidatorFiller.INSTANCE.fillObject(equalJitterStrategyBuilder, map, AWSEqualJitterStrategyMetadata.getInstance().getConsumerMap());
                    return equalJitterStrategyBuilder.build();
                // An unknown strategy type returns null, whereas formRetryCondition throws for an
                // unknown condition type.
                default:
                    return null;
            }
        }
         return null;
    }


    //formRetryCondition method is used to create a retry condition given retry condition map.
    private final RetryCondition formRetryCondition(Map<String, Object> conditionMap) {
        List<Object> conditionObjects = null;
        // The type string selects the branch; "and" and "or" call this method recursively for each
        // child, so conditions can nest to any depth.
        String conditionType = FieldTypecastUtil.INSTANCE.getStringProperty(conditionMap.get("type"));
        switch (conditionType) {
            case "and":
                conditionObjects = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                List<RetryCondition> retryConditions=new ArrayList<>();
              if (conditionObjects != null) {
                 // Each list element is converted to a map and built recursively, so an invalid
                 // child type anywhere in the tree throws.
                 conditionObjects.forEach(object -> retryConditions.add(formRetryCondition(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object))));
                  // Example: conditions [{type: "maxNumberOfRetries", retryCount: 3}, {type:
                  // "onStatusCode", statusCodes: [500, 503]}] gives
                  // AndRetryCondition.create(max-retries condition, status-code condition).
                  return AndRetryCondition.create(getRetryConditionArrayProperty(retryConditions));
               }
                // When the "conditions" list is missing, the result is null rather than an empty
                // composite.
                return null;
            case "or":
                conditionObjects = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                List<RetryCondition> orRetryConditions=new ArrayList<>();
                if (conditionObjects != null) {
                    conditionObjects.forEach(object -> orRetryConditions.add(formRetryCondition(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object))));
                    // Same recursion as "and", but the children are combined with
                    // OrRetryCondition.
                    return OrRetryCondition.create(getRetryConditionArrayProperty(orRetryConditions));
                }
                return null;
            case "onStatusCode":
                return RetryOnStatusCodeCondition.create(FieldTypecastUtil.INSTANCE.getIntegerArrayProperty(conditionMap.get("statusCodes")));
            case "onException":
                // The "exceptions" value is a list of fully qualified class names, which
                // getExceptionsSetProperty resolves to classes.
                return RetryOnExceptionsCondition.create(getExceptionsSetProperty(conditionMap.get("exceptions")));
            case "onErrorCode":
                return RetryOnErrorCodeCondition.create(FieldTypecastUtil.INSTANCE.getStringSetProperty(conditionMap.get("errorCodes")));
            case "maxNumberOfRetries":
                // The "retryCount" value is converted to an integer for the SDK's maximum-retries
                // condition.
                return MaxNumberOfRetriesCondition.create(FieldTypecastUtil.INSTANCE.getIntegerProperty(conditionMap.get("retryCount")));
            default:
                // Unknown types are reported as validation failures and abort the whole tree being
                // built.
                throw new FieldValidationFailedException("Incorrect syntax : unknown retry condition type " + conditionType, null);
        }
    }

    /**
     * Converts the list of built conditions to an array for the SDK's AndRetryCondition and
     * OrRetryCondition create methods.
     */
    public RetryCondition[] getRetryConditionArrayProperty(List val) {
        try {
            List<RetryCondition> list = Cast._List(val);
            return list.toArray(new RetryCondition[list.size()]);
        } catch (ClassCastException ex) {
            // A ClassCastException raised during the conversion is rethrown as a validation
            // failure.
            throw new FieldValidationFailedException("Incorrect syntax : Array Of RetryPolicies values expected", ex);
        }
    }

    /**
     * Each name is loaded with Class.forName and added to a HashSet, so duplicate names collapse
     * to one entry. A null list gives an empty set.
     */
    public Set<Class<? extends Exception>> getExceptionsSetProperty(Object val) {
        Set<Class<? extends Exception>> exceptions=new HashSet<>();
        List<String> exceptionStrings = Cast._List(val);
        if (exceptionStrings != null) {
            exceptionStrings.forEach(string ->{
                try {
                    Class<? extends Exception> ex = (Class<? extends Exception>) Class.forName(string);
                    exceptions.add(ex);
                }catch (Throwable th){
                    throw new FieldValidationFailedException("Incorrect syntax : Exception class name provided is invalid", th);
                }
            });
        }
        return exceptions;
    }

    public ConsumerMap<RetryPolicy.Builder> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<RetryPolicy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
