/*
 * Translates keyed input into settings on an S3 PutBucketAclRequest builder. The constructor
 * registers one handler per accepted key, and each handler casts the raw value, checks it and
 * calls the matching builder setter. Canned ACL names become BucketCannedACL constants, and a
 * nested map becomes an AccessControlPolicy filled through AccessControlPolicyConsumer. Grant
 * values are passed on as non-blank strings, and every handler has an empty validator list.
 */
package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

import software.amazon.awssdk.services.s3.model.AccessControlPolicy;
import software.amazon.awssdk.services.s3.model.BucketCannedACL;
import software.amazon.awssdk.services.s3.model.PutBucketAclRequest;

public class PutBucketAclRequestConsumer extends ConsumerMap<PutBucketAclRequest.Builder> {

    /**
     * Shared casting helper that every handler uses to coerce raw input into a String or Map
     * before it reaches the builder.
     */
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public PutBucketAclRequestConsumer() {
        // Enum.valueOf matches the Java constant name exactly, so "PUBLIC_READ" works while the
        // wire form "public-read" throws IllegalArgumentException.
        put("acl", new ConsumerValidator<>((builder, value) -> {
            builder.acl(BucketCannedACL.valueOf(cast.getStringProperty(value)));
        }, Collections.emptyList()));
        put("accessControlPolicy", new ConsumerValidator<>((builder, value) -> {
            // ValidatorFiller applies the nested map to a fresh AccessControlPolicy builder, and
            // only the built policy is attached to the request.
            Map map = cast.getMapProperty(value);
            AccessControlPolicy.Builder accessControlPolicyBuilder = AccessControlPolicy.builder();
            ValidatorFiller.INSTANCE.fillObject(accessControlPolicyBuilder, map, new AccessControlPolicyConsumer());
            builder.accessControlPolicy(accessControlPolicyBuilder.build());
        }, Collections.emptyList()));
        put("grantFullControl", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantFullControl");
            builder.grantFullControl(param);
        }, Collections.emptyList()));
        put("grantRead", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantRead");
            builder.grantRead(param);
        }, Collections.emptyList()));
        put("grantReadACP", new ConsumerValidator<>((builder, value) -> {
            // Unlike the other grant keys, this value is trimmed before the blank check, so "
            // id=abc " is sent as "id=abc" and whitespace-only input is rejected.
            String param = cast.getStringProperty(value).trim();
            ValidationUtil.validNonBlankString(param, "grantReadACP");
            builder.grantReadACP(param);
        }, Collections.emptyList()));
        put("grantWrite", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantWrite");
            builder.grantWrite(param);
        }, Collections.emptyList()));
        put("grantWriteACP", new ConsumerValidator<>((builder, value) -> {
            String param = cast.getStringProperty(value);
            ValidationUtil.validNonBlankString(param, "grantWriteACP");
            builder.grantWriteACP(param);
        }, Collections.emptyList()));
    }
}
