/*
 * Converts between a struct and LifecycleRuleAndOperator, the filter that combines a prefix with
 * several tags. On input, tagging is a list whose elements are each a struct handed with
 * TagConsumer to ValidatorFiller to fill one Tag; on output, getStruct returns prefix and tagging,
 * with the tags converted by TagConsumer.getStructList.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.LifecycleRuleAndOperator;
import software.amazon.awssdk.services.s3.model.Tag;

public class LifecycleRuleAndOperatorConsumer extends ConsumerMap<LifecycleRuleAndOperator.Builder> {
	
	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	private static volatile LifecycleRuleAndOperatorConsumer instance;

	public static LifecycleRuleAndOperatorConsumer getInstance() {
		if (instance == null) {
			synchronized(LifecycleRuleAndOperatorConsumer.class) {
				if (instance == null) {
					instance = new LifecycleRuleAndOperatorConsumer();
				}
			}
		}
		return instance;
	}
	
	private LifecycleRuleAndOperatorConsumer() {
		put("prefix", new ConsumerValidator<>((builder, value) -> {
			String input = cast.getStringProperty(value);
			ValidationUtil.validNonBlankString(input,"prefix");
			builder.prefix(input);
		}, Collections.emptyList()));
		
		put("tagging", new ConsumerValidator<>((builder, value) -> {
			// Unlike LifecycleRuleFilterConsumer, where tagging is one struct, here it is a list;
			// a list of three structs gives three tags, kept in list order.
			List<Object> list = cast.getListProperty(value);
			List<Tag> tags = list.stream().map(object -> {
				Tag.Builder tag = Tag.builder();
				ValidatorFiller.INSTANCE.fillObject(tag, cast.getMapProperty(object), TagConsumer.getInstance());
				return tag.build();
			}).collect(Collectors.toList());
			builder.tags(tags);
		}, Collections.emptyList()));
	}
	
	/**
	 * ruleAndOperator is dereferenced without a null check, so callers must pass a non-null value,
	 * as LifecycleRuleFilterConsumer.getStruct does by guarding with Optional.
	 */
	public Struct getStruct(LifecycleRuleAndOperator ruleAndOperator) {
		Struct struct = new Struct();
		struct.put("prefix", ruleAndOperator.prefix());
		struct.put("tagging", TagConsumer.getInstance().getStructList(ruleAndOperator.tags()));
		return struct;
	}
}
