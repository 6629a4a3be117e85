/*
 * Maps the keys "contentMD5", "mfa" and "mfaDelete" to lambdas. Each lambda converts its value to
 * a String with FieldTypecastUtil and calls the matching ObjectVersioning setter.
 */
package coldfusion.s3.request;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public class VersionConsumer extends ConsumerMap<ObjectVersioning> {

    /**
     * These key strings must match the incoming configuration names exactly.
     */
    private static String CONTENT_MD5 = "contentMD5";
    private static String MFA = "mfa";
    private static String MFA_DELETE = "mfaDelete";

    public VersionConsumer() {
        // Each entry passes an empty list, not null, as its second ConsumerValidator argument.
        put(CONTENT_MD5, new ConsumerValidator<ObjectVersioning>(
                (builder, value) -> builder.setContentMD5(FieldTypecastUtil.INSTANCE.getStringProperty(value)), Collections.emptyList()));

        put(MFA, new ConsumerValidator<ObjectVersioning>(
                (builder, value) -> builder.setMfa(FieldTypecastUtil.INSTANCE.getStringProperty(value)), Collections.emptyList()));

        put(MFA_DELETE, new ConsumerValidator<ObjectVersioning>(
                (builder, value) -> builder.setMfaDelete(FieldTypecastUtil.INSTANCE.getStringProperty(value)), Collections.emptyList()));

    }
}
