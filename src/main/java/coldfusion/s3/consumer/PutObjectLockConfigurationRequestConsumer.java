/*
 * Fills a PutObjectLockConfigurationRequest builder from keyed input using one shared instance
 * that getInstance creates lazily. An objectLockConfiguration map is applied to a new
 * ObjectLockConfiguration builder through ObjectLockConfigurationConsumer. token must be a
 * non-blank string, and requestPayer is matched by enum constant name. No key has a not-null
 * validator.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.ObjectLockConfiguration;
import software.amazon.awssdk.services.s3.model.PutObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class PutObjectLockConfigurationRequestConsumer extends ConsumerMap<PutObjectLockConfigurationRequest.Builder> {
        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
        private static volatile PutObjectLockConfigurationRequestConsumer instance;

    public static PutObjectLockConfigurationRequestConsumer getInstance() {
            // Double-checked locking on a volatile field: an unlocked fast path, then a recheck
            // under the class lock, so racing callers build only one instance.
            if (instance == null)
                synchronized (PutObjectLockConfigurationRequestConsumer.class) {
                    if (instance == null) {
                        instance = new PutObjectLockConfigurationRequestConsumer();
                    }
                }
            return instance;
        }

        private PutObjectLockConfigurationRequestConsumer() {
            put("objectLockConfiguration", new ConsumerValidator<>((builder, value) -> {
                Map<String, Object> map = cast.getMapProperty(value);
                ObjectLockConfiguration.Builder objectLockConfigurationBuilder = ObjectLockConfiguration.builder();
                // The nested consumer is the shared ObjectLockConfigurationConsumer, so its
                // handlers are set up once rather than on every request.
                ValidatorFiller.INSTANCE.fillObject(objectLockConfigurationBuilder, map, ObjectLockConfigurationConsumer.getInstance());
                builder.objectLockConfiguration(objectLockConfigurationBuilder.build());
            }, Collections.emptyList()));
            put("token", new ConsumerValidator<>((builder, value) -> {
                String param = cast.getStringProperty(value);
                ValidationUtil.validNonBlankString(param, "token");
                builder.token(param);
            }, Collections.emptyList()));
            put("requestPayer", new ConsumerValidator<>((builder, value) -> {
                // valueOf matches constant names such as "REQUESTER"; unknown names throw
                // IllegalArgumentException.
                builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value)));
            }, Collections.emptyList()));
        }
}
