/*
 * Converts between a struct and the SDK's LifecycleExpiration, with one shared instance serving
 * both directions. Input keys set a date through FieldTypecastUtil.getMidNightInstant, a day
 * count, or the delete-marker flag; getLifecycleExpirationStruct reads days and date back.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import software.amazon.awssdk.services.s3.model.LifecycleExpiration;

public class LifecycleExpirationConsumer extends ConsumerMap<LifecycleExpiration.Builder> {
	
	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	private static volatile LifecycleExpirationConsumer instance;

	public static LifecycleExpirationConsumer getInstance() {
		if (instance == null) {
			synchronized(LifecycleExpirationConsumer.class) {
				if (instance == null) {
					instance = new LifecycleExpirationConsumer();
				}
			}
		}
		return instance;
	}
	
	private LifecycleExpirationConsumer() {
		put("date", new ConsumerValidator<>((builder, value) -> {
			builder.date(cast.getMidNightInstant(value));
		}, Collections.emptyList()));
		
		put("days", new ConsumerValidator<>((builder, value) -> {
			builder.days(cast.getIntegerProperty(value));
		}, Collections.emptyList()));
		
		put("expiredObjectDeleteMarker", new ConsumerValidator<>((builder, value) -> {
			builder.expiredObjectDeleteMarker(cast.getBooleanProperty(value));
		}, Collections.emptyList()));
	}
	
	/**
	 * Called by LifecycleRuleConsumer.getRuleStruct; a null expiration yields an empty struct
	 * rather than null, so the rule struct always gets an expiration entry.
	 */
	public Struct getLifecycleExpirationStruct(LifecycleExpiration lifecycleExpiration) {
		Struct expiration = new Struct();
		Optional.ofNullable(lifecycleExpiration).ifPresent ( lc -> {
			if (Objects.nonNull(lifecycleExpiration.days())) {
				expiration.put("days", lifecycleExpiration.days());
			}
			if (Objects.nonNull(lifecycleExpiration.date())) {
				// Instant.toString gives the ISO-8601 UTC form, so the date comes back as a
				// string, not as the Instant set on input.
				expiration.put("date", lifecycleExpiration.date().toString());
			}
		});
		return expiration;
	}
}
