/*
 * Converts between a struct and the SDK's LifecycleRule, handing each nested part to its own
 * consumer through that consumer's shared instance: expiration to LifecycleExpirationConsumer, the
 * two transition lists to TransitionConsumer and NoncurrentVersionTransitionConsumer, and the
 * filter to LifecycleRuleFilterConsumer. Some struct keys flatten SDK objects, so a single day
 * count stands for a whole NoncurrentVersionExpiration or AbortIncompleteMultipartUpload.
 * getRuleStruct writes back under the same key names the constructor reads.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.AbortIncompleteMultipartUpload;
import software.amazon.awssdk.services.s3.model.ExpirationStatus;
import software.amazon.awssdk.services.s3.model.LifecycleExpiration;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import software.amazon.awssdk.services.s3.model.NoncurrentVersionExpiration;
import software.amazon.awssdk.services.s3.model.NoncurrentVersionTransition;
import software.amazon.awssdk.services.s3.model.Transition;

public class LifecycleRuleConsumer extends ConsumerMap<LifecycleRule.Builder> {
private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	/**
	 * Volatile for the double-checked lazy creation in getInstance: the unlocked check may skip
	 * the lock only once a fully built instance is visible.
	 */
	private static volatile LifecycleRuleConsumer instance;

	public static LifecycleRuleConsumer getInstance() {
		if (instance == null) {
			synchronized(LifecycleRuleConsumer.class) {
				if (instance == null) {
					instance = new LifecycleRuleConsumer();
				}
			}
		}
		return instance;
	}
	
	private LifecycleRuleConsumer() {
		put("id", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input,"id");
			builder.id(input);
		}, Collections.emptyList()));

		// prefix is the only key here registered with NotNullValidator; every other key has an
		// empty validator list.
		put("prefix", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input,"prefix");
			builder.prefix(input);
		}, Collections.singletonList(NotNullValidator.INSTANCE)));

		put("status", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input,"status");
			// ExpirationStatus.valueOf needs the exact enum constant name, so ENABLED is accepted
			// while any other casing throws IllegalArgumentException.
			builder.status(ExpirationStatus.valueOf(input));
		}, Collections.emptyList()));

		put("expiration", new ConsumerValidator<>((builder, value) -> {
			LifecycleExpiration.Builder expiration = LifecycleExpiration.builder();
			// The nested struct fills a fresh LifecycleExpiration builder through the shared
			// LifecycleExpirationConsumer, and the built result becomes the rule's expiration.
			ValidatorFiller.INSTANCE.fillObject(expiration, cast.getMapProperty(value), LifecycleExpirationConsumer.getInstance());
			builder.expiration(expiration.build());
		}, Collections.emptyList()));

		put("noncurrentVersionExpirationDays", new ConsumerValidator<>((builder, value) -> {
			// The struct holds just a day count, which is wrapped into a
			// NoncurrentVersionExpiration; a value of 30 becomes an expiration with noncurrentDays
			// 30.
			int nonCurrentDays = cast.getIntegerProperty(value);
			builder.noncurrentVersionExpiration(NoncurrentVersionExpiration.builder().noncurrentDays(nonCurrentDays).build());
		}, Collections.emptyList()));

		put("noncurrentVersionTransitions", new ConsumerValidator<>((builder, value) -> {
			List<Object> list = cast.getListProperty(value);
			// Each list element must be a struct, and each fills its own builder through
			// NoncurrentVersionTransitionConsumer; list order is kept.
			List<NoncurrentVersionTransition> noncurrentVersionTransitions = list.stream().map(object -> {
				NoncurrentVersionTransition.Builder transition = NoncurrentVersionTransition.builder();
				ValidatorFiller.INSTANCE.fillObject(transition, cast.getMapProperty(object), NoncurrentVersionTransitionConsumer.getInstance());
				return transition.build();
			}).collect(Collectors.toList());
			builder.noncurrentVersionTransitions(noncurrentVersionTransitions);
		}, Collections.emptyList()));

		put("abortIncompleteMultipartUploadInDays", new ConsumerValidator<>((builder, value) -> {
			// As with the noncurrent expiration, a flat day count such as 7 is wrapped into an
			// AbortIncompleteMultipartUpload with daysAfterInitiation 7.
			builder.abortIncompleteMultipartUpload(AbortIncompleteMultipartUpload.builder()
											.daysAfterInitiation(cast.getIntegerProperty(value))
											.build());
		}, Collections.emptyList()));

		put("transitions", new ConsumerValidator<>((builder, value) -> {
			List<Object> list = cast.getListProperty(value);
			List<Transition> transitions = list.stream().map(object -> {
				Transition.Builder transition = Transition.builder();
				ValidatorFiller.INSTANCE.fillObject(transition, cast.getMapProperty(object), TransitionConsumer.getInstance());
				return transition.build();
			}).collect(Collectors.toList());
			builder.transitions(transitions);
		}, Collections.emptyList()));

		put("lifecycleRuleFilter", new ConsumerValidator<>((builder, value) -> {
			LifecycleRuleFilter.Builder lifecycleRuleFilter = LifecycleRuleFilter.builder();
			ValidatorFiller.INSTANCE.fillObject(lifecycleRuleFilter, cast.getMapProperty(value), LifecycleRuleFilterConsumer.getInstance());
			// The struct key lifecycleRuleFilter feeds the SDK field named filter.
			builder.filter(lifecycleRuleFilter.build());
		}, Collections.emptyList()));
	}
	
	public Struct getRuleStruct(LifecycleRule rule) {
		Struct struct = new Struct();
		// A null rule yields an empty struct; otherwise id and prefix are put even when null,
		// while status, the noncurrent expiration and the abort setting are added only when
		// present.
		Optional.ofNullable(rule).ifPresent(lifecycleRule -> {
			struct.put("id", rule.id());
			struct.put("prefix", rule.prefix());

			if (Objects.nonNull(rule.status())) {
				// name() returns the constant name, the same spelling valueOf takes on input.
				struct.put("status", rule.status().name());
			}

			struct.put("expiration", LifecycleExpirationConsumer.getInstance().getLifecycleExpirationStruct(rule.expiration()));

			if (Objects.nonNull(rule.noncurrentVersionExpiration())) {
				// Unwraps the nested object back to the flat day count the constructor accepts.
				struct.put("noncurrentVersionExpirationDays", rule.noncurrentVersionExpiration().noncurrentDays());
			}
			
			struct.put("noncurrentVersionTransitions", NoncurrentVersionTransitionConsumer.getInstance().getStruct(rule.noncurrentVersionTransitions()));

			if (Objects.nonNull(rule.abortIncompleteMultipartUpload())) {
				struct.put("abortIncompleteMultipartUploadInDays", rule.abortIncompleteMultipartUpload().daysAfterInitiation());
			}

			struct.put("transitions", TransitionConsumer.getInstance().getStruct(rule.transitions()));
			
			struct.put("lifecycleRuleFilter", LifecycleRuleFilterConsumer.getInstance().getStruct(rule.filter()));
		});
		return struct;
	}
}
