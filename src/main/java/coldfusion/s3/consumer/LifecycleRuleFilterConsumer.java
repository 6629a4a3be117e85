/*
 * Converts between a struct and LifecycleRuleFilter, which narrows a lifecycle rule by a prefix, a
 * single tag, or a nested and-operator. Input tagging and lifecycleRuleAndOperator structs each
 * fill a fresh SDK builder through ValidatorFiller with TagConsumer or
 * LifecycleRuleAndOperatorConsumer, and getStruct reverses this with the same two consumers.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Optional;

import software.amazon.awssdk.services.s3.model.LifecycleRuleAndOperator;
import software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import software.amazon.awssdk.services.s3.model.Tag;

public class LifecycleRuleFilterConsumer extends ConsumerMap<LifecycleRuleFilter.Builder> {
	
	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	private static volatile LifecycleRuleFilterConsumer instance;

	public static LifecycleRuleFilterConsumer getInstance() {
		if (instance == null) {
			synchronized(LifecycleRuleFilterConsumer.class) {
				if (instance == null) {
					instance = new LifecycleRuleFilterConsumer();
				}
			}
		}
		return instance;
	}

	private LifecycleRuleFilterConsumer() {
		put("prefix", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input,"prefix");
			builder.prefix(input);
		}, Collections.emptyList()));
		
		put("tagging", new ConsumerValidator<>((builder, value) -> {
			Tag.Builder tag = Tag.builder();
			// Here tagging is a single struct producing one Tag, whereas the and-operator takes a
			// list of tag structs.
			ValidatorFiller.INSTANCE.fillObject(tag, cast.getMapProperty(value), TagConsumer.getInstance());
			builder.tag(tag.build());
		}, Collections.emptyList()));
		
		put("lifecycleRuleAndOperator", new ConsumerValidator<>((builder, value) -> {
			LifecycleRuleAndOperator.Builder lifecycleRuleAndOperator = LifecycleRuleAndOperator.builder();
			ValidatorFiller.INSTANCE.fillObject(lifecycleRuleAndOperator, cast.getMapProperty(value), LifecycleRuleAndOperatorConsumer.getInstance());
			builder.and(lifecycleRuleAndOperator.build());
		}, Collections.emptyList()));
	}

	public Struct getStruct(LifecycleRuleFilter filter) {
		Struct struct = new Struct();
		// A null filter gives an empty struct. prefix is put whenever the filter exists, but
		// tagging and lifecycleRuleAndOperator only when present, which also keeps a null
		// and-operator away from LifecycleRuleAndOperatorConsumer.getStruct, which does not check
		// for null.
		Optional.ofNullable(filter).ifPresent(lifecycleRuleFilter -> {
			struct.put("prefix", filter.prefix());
			Optional.ofNullable(filter.tag()).ifPresent(tag -> struct.put("tagging", TagConsumer.getInstance().getStruct(tag)));
			Optional.ofNullable(filter.and()).ifPresent(and -> struct.put("lifecycleRuleAndOperator", LifecycleRuleAndOperatorConsumer.getInstance().getStruct(and)));
		});
		return struct;
	}
	
}
