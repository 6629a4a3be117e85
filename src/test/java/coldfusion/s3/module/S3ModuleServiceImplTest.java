package coldfusion.s3.module;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.runtime.Struct;
import coldfusion.s3.S3ServiceConfig;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class S3ModuleServiceImplTest {

    private static Struct struct(Object... namesAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            struct.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return struct;
    }

    @Test
    void configCarriesEachSection() {
        Struct config = struct(
                "s3Configuration", struct("pathStyleAccessEnabled", true, "checksumValidationEnabled", false),
                "clientOverrideConfig", struct("apiCallTimeout", "PT30S",
                        "headers", struct("x-test", List.of("1")),
                        "retryPolicy", struct("numRetries", 2)),
                "httpClientConfig", struct("maxConnections", 5));

        S3ServiceConfig serviceConfig = (S3ServiceConfig) new S3ModuleServiceImpl().getServiceConfig(config);

        assertTrue(serviceConfig.getS3Configuration().pathStyleAccessEnabled());
        assertEquals(false, serviceConfig.getS3Configuration().checksumValidationEnabled());
        assertEquals(Duration.ofSeconds(30), serviceConfig.getClientOverrideConfiguration().apiCallTimeout().get());
        assertEquals(Map.of("x-test", List.of("1")), serviceConfig.getClientOverrideConfiguration().headers());
        assertEquals(2, serviceConfig.getClientOverrideConfiguration().retryPolicy().get().numRetries());
        assertNotNull(serviceConfig.getHttpClientBuilder());
    }

    @Test
    void wrongValuesAreRefused() {
        S3ModuleServiceImpl module = new S3ModuleServiceImpl();
        assertThrows(ValidationException.class, () -> module.getServiceConfig(
                struct("clientOverrideConfig", struct("apiCallTimeout", " "))));
    }
}
