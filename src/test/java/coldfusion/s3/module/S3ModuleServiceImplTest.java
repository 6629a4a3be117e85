/*
 * Builds CFML-style Struct configs with struct(key, value, ...) and feeds them to
 * S3ModuleServiceImpl.getServiceConfig. The tests check that each top-level section
 * (s3Configuration, clientOverrideConfig, httpClientConfig) reaches its AWS SDK counterpart on the
 * returned S3ServiceConfig. Nested retry policy structs, whose "type" key picks the kind, must
 * become SDK retry conditions and backoff strategies. A blank value must be refused with
 * ValidationException.
 */
package coldfusion.s3.module;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.runtime.Struct;
import coldfusion.s3.S3ServiceConfig;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.backoff.FullJitterBackoffStrategy;
import software.amazon.awssdk.core.retry.conditions.OrRetryCondition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Host.struct;

class S3ModuleServiceImplTest {

    @Test
    void configCarriesEachSection() {
        // Durations are ISO-8601 strings ("PT30S" is 30 seconds), and each header name maps to a
        // list of values.
        Struct config = struct(
                "s3Configuration", struct("pathStyleAccessEnabled", true, "checksumValidationEnabled", false),
                "clientOverrideConfig", struct("apiCallTimeout", "PT30S",
                        "headers", struct("x-test", List.of("1")),
                        "retryPolicy", struct("numRetries", 2)),
                "httpClientConfig", struct("maxConnections", 5));

        // getServiceConfig is declared to return AbstractCloudConfig, so the cast is needed to
        // reach the S3-specific getters.
        S3ServiceConfig serviceConfig = (S3ServiceConfig) new S3ModuleServiceImpl().getServiceConfig(config);

        assertTrue(serviceConfig.getS3Configuration().pathStyleAccessEnabled());
        assertEquals(false, serviceConfig.getS3Configuration().checksumValidationEnabled());
        // apiCallTimeout and retryPolicy are Optionals on the SDK override configuration, hence
        // get().
        assertEquals(Duration.ofSeconds(30), serviceConfig.getClientOverrideConfiguration().apiCallTimeout().get());
        assertEquals(Map.of("x-test", List.of("1")), serviceConfig.getClientOverrideConfiguration().headers());
        assertEquals(2, serviceConfig.getClientOverrideConfiguration().retryPolicy().get().numRetries());
        // Only the presence of the builder is checked; maxConnections is not read back.
        assertNotNull(serviceConfig.getHttpClientBuilder());
    }

    @Test
    void retryPolicyConditionsAndBackoffStrategies() {
        // An "or" condition wraps two child conditions, retry on HTTP 503 or on error code
        // SlowDown. Each backoff strategy's own settings sit under "strategy".
        Struct config = struct("clientOverrideConfig", struct("retryPolicy", struct(
                "retryCondition", struct("type", "or", "conditions", List.of(
                        struct("type", "onStatusCode", "statusCodes", List.of(503)),
                        struct("type", "onErrorCode", "errorCodes", List.of("SlowDown")))),
                "backoffStrategy", struct("type", "fixedDelay", "strategy", struct("fixedDelay", "PT1S")),
                "throttlingBackoffStrategy", struct("type", "fullJitter",
                        "strategy", struct("baseDelay", "PT0.1S", "maxBackoffTime", "PT5S")))),
                "httpClientConfig", struct("proxyConfiguration", struct("endpoint", "http://localhost:3128")));

        S3ServiceConfig serviceConfig = (S3ServiceConfig) new S3ModuleServiceImpl().getServiceConfig(config);

        RetryPolicy retryPolicy = serviceConfig.getClientOverrideConfiguration().retryPolicy().get();
        assertInstanceOf(OrRetryCondition.class, retryPolicy.retryCondition());
        // A fixed-delay strategy returns its delay whatever the retry context, so a null context
        // is enough here and gives the configured one second.
        assertEquals(Duration.ofSeconds(1), retryPolicy.backoffStrategy().computeDelayBeforeNextRetry(null));
        assertInstanceOf(FullJitterBackoffStrategy.class, retryPolicy.throttlingBackoffStrategy());
        // Building the HTTP client with a proxy endpoint must succeed; no request is sent, so
        // nothing needs to listen on that port.
        assertNotNull(serviceConfig.getHttpClientBuilder().build());
    }

    @Test
    void wrongValuesAreRefused() {
        S3ModuleServiceImpl module = new S3ModuleServiceImpl();
        // An apiCallTimeout made only of whitespace must fail with ValidationException.
        assertThrows(ValidationException.class, () -> module.getServiceConfig(
                struct("clientOverrideConfig", struct("apiCallTimeout", " "))));
    }
}
