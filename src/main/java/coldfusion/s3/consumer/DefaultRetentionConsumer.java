/*
 * Builds an SDK DefaultRetention from named values, and turns one back into a Struct. A single
 * lazily created instance registers mode, via ObjectLockRetentionMode.valueOf, and days and years,
 * via getIntegerProperty. getStruct goes the other way and reads the three getters into a Struct
 * under the same names.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Objects;

import software.amazon.awssdk.services.s3.model.DefaultRetention;
import software.amazon.awssdk.services.s3.model.ObjectLockRetentionMode;

public class DefaultRetentionConsumer extends ConsumerMap<DefaultRetention.Builder> {

	private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
	
	/**
	 * volatile makes a thread that sees a non-null instance also see it fully constructed, which
	 * the unlocked first check in getInstance depends on.
	 */
	private static volatile DefaultRetentionConsumer instance;
	
	/**
	 * Double-checked locking: the outer check avoids locking once the instance exists, and the
	 * inner check stops two threads that both saw null from building two instances.
	 */
	public static DefaultRetentionConsumer getInstance() {
		if(instance == null) {
			synchronized(DefaultRetentionConsumer.class) {
				if (instance == null) {
					instance = new DefaultRetentionConsumer();
				}
			}
		}
		
		return instance;
	}
	
	private DefaultRetentionConsumer() {
		// mode is the only entry with NotNullValidator.INSTANCE; the enum name must match a
		// constant exactly or valueOf throws IllegalArgumentException.
		put("mode", new ConsumerValidator<>(
			(request, value) -> {
				request.mode(ObjectLockRetentionMode.valueOf(cast.getStringProperty(value)));
			},
			Collections.singletonList(NotNullValidator.INSTANCE)
		));
		
		put("days", new ConsumerValidator<>(
			(request, value) -> {
				request.days(cast.getIntegerProperty(value));
			},
			Collections.emptyList()
		));
		
		put("years", new ConsumerValidator<>(
			(request, value) -> {
				request.years(cast.getIntegerProperty(value));
			},
			Collections.emptyList()
		));
	}

	/**
	 * A null argument gives an empty Struct with no keys. Otherwise all three keys are always
	 * present. mode holds the enum object, not its text, and days and years hold whatever the SDK
	 * getters return, which may be null when unset.
	 */
	public Struct getStruct(DefaultRetention defaultRetention) {
		Struct struct = new Struct();
		if(Objects.isNull(defaultRetention)) {
			return struct;
		}
		
		struct.put("mode", defaultRetention.mode());
		struct.put("days", defaultRetention.days());
		struct.put("years", defaultRetention.years());
		
		return struct;
	}
}
