package coldfusion.s3.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.AccessControlPolicy;
import software.amazon.awssdk.services.s3.model.Grant;
import software.amazon.awssdk.services.s3.model.Owner;

/**
 * Consumer class for handling access control policies in AWS S3.
 * Maps input fields to the appropriate AWS SDK structures
 * for setting grants and ownership information.
 */
public class AccessControlPolicyConsumer extends ConsumerMap<AccessControlPolicy.Builder> {

    // Utility for casting input values to required types
    private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    /**
     * Constructor for initializing the consumer map with validators
     * for access control policy fields.
     */
    public AccessControlPolicyConsumer() {

        // Consumer for setting the grants in the access control policy
        put("grants",
                new ConsumerValidator<AccessControlPolicy.Builder>((builder, value) -> {
                    // Cast the value to a list of objects
                    List<Object> list = cast.getListProperty(value);
                    // Stream the list and convert each map to a Grant object
                    List<Grant> grants = list.stream().filter(Objects::nonNull)
                            .map(obj -> {
                                // Every non-null entry must be castable to a map. Null entries
                                // were already removed by the filter.
                                Map<String, Object> m = cast.getMapProperty(obj);
                                // A new GrantConsumer is created for each entry, so no state is
                                // shared between grants.
                                Grant.Builder grant = Grant.builder();
                                // Fill the grant builder with
                                // values using the GrantConsumer class
                                ValidatorFiller.INSTANCE.fillObject(grant, m, new GrantConsumer());
                                // Grants keep their input order. An empty list sets an empty grant
                                // list on the builder.
                                return grant.build();
                            }).collect(Collectors.toList());
                    builder.grants(grants);
                }, Collections.emptyList())
        );

        // Consumer for setting the owner ID in the access control policy
        put("ownerId",
                new ConsumerValidator<AccessControlPolicy.Builder>((builder, value) -> {
                    // Only the ID is set on the Owner. The value goes in as cast, without a blank
                    // check.
                    String ownerId = cast.getStringProperty(value);
                    builder.owner(
                            Owner.
                                    builder().
                                    id(ownerId).
                                    build());
                }, Collections.emptyList())
        );
    }
}
