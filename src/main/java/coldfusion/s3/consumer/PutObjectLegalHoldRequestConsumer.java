/*
 * Populates a PutObjectLegalHoldRequest builder from keyed input through one lazily created,
 * shared instance. The key and legalHold handlers carry a NotNullValidator. key, versionId and
 * contentMD5 must be non-blank strings, and requestPayer is matched by enum constant name. The
 * legalHold map becomes an ObjectLockLegalHold through the shared ObjectLockLegalHoldConsumer.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.ObjectLockLegalHold;
import software.amazon.awssdk.services.s3.model.PutObjectLegalHoldRequest;
import software.amazon.awssdk.services.s3.model.RequestPayer;

public class PutObjectLegalHoldRequestConsumer extends ConsumerMap<PutObjectLegalHoldRequest.Builder> {
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Because the field is volatile, threads that read it outside the lock in getInstance see a
     * fully constructed instance.
     */
    private static volatile PutObjectLegalHoldRequestConsumer instance;

    public static PutObjectLegalHoldRequestConsumer getInstance() {
        // The unlocked test skips synchronization once the instance is built, and the second test
        // inside the lock stops two racing threads from each constructing one.
        if(instance == null)
            synchronized (PutObjectLegalHoldRequestConsumer.class) {
                if (instance == null) {
                    instance = new PutObjectLegalHoldRequestConsumer();
                }
            }
        return instance;
    }

    /**
     * The constructor is private, so handlers are registered only once, through getInstance.
     */
    private PutObjectLegalHoldRequestConsumer() {
        put("key", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "key");
            builder.key(param);
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
        put("versionId", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "versionId");
            builder.versionId(param);
        }, Collections.emptyList()));
        put("legalHold", new ConsumerValidator<>((builder, value) -> {
            Map<String, Object> map = cast.getMapProperty(value);
            ObjectLockLegalHold.Builder objectLockLegalHoldBuilder = ObjectLockLegalHold.builder();
            // The shared ObjectLockLegalHoldConsumer is reused rather than created per call; the
            // nested map fills a fresh ObjectLockLegalHold builder, and the built value is set on
            // the request.
            ValidatorFiller.INSTANCE.fillObject(objectLockLegalHoldBuilder, map, ObjectLockLegalHoldConsumer.getInstance());
            builder.legalHold(objectLockLegalHoldBuilder.build());
        }, Collections.singletonList(NotNullValidator.INSTANCE)));
        put("requestPayer", new ConsumerValidator<>((builder, value) -> {
            builder.requestPayer(RequestPayer.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("contentMD5", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "contentMD5");
            builder.contentMD5(param);
        }, Collections.emptyList()));
    }
}
