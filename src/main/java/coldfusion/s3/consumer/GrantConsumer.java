/*
 * Fills a Grant builder from a struct holding a nested grantee struct and a permission name.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.Grant;
import software.amazon.awssdk.services.s3.model.Grantee;
import software.amazon.awssdk.services.s3.model.Permission;

public class GrantConsumer extends ConsumerMap<Grant.Builder> {

    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    
    public GrantConsumer() {
    	put("grantee", new ConsumerValidator<>((builder, value) -> {
			Map<String, Object> newMap = cast.getMapProperty(value);
			Grantee.Builder granteeBuilder = Grantee.builder();
			// A fresh GranteeConsumer is made for each grantee value, since that class has no
			// shared instance; the filled builder is then built and set on the grant.
			ValidatorFiller.INSTANCE.fillObject(granteeBuilder, newMap, new GranteeConsumer());
			builder.grantee(granteeBuilder.build());
		}, Collections.emptyList()));
    	
    	put("permission", new ConsumerValidator<>((builder, value) -> {
			// Enum.valueOf needs the exact constant name, case included, so READ is accepted while
			// read throws IllegalArgumentException.
			builder.permission(Permission.valueOf(cast.getStringProperty(value)));
		}, Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
