/*
 * Singleton table mapping option names to setters on the AWS SDK's Apache
 * ProxyConfiguration.Builder; AWSApacheHttpClientConfigMetadata uses it to fill its nested
 * proxyConfiguration map. Every entry converts the raw value with FieldTypecastUtil and hands it
 * straight to the builder. No entry trims or blank-checks its value, and all pass null as the
 * validator list.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.net.URI;
import java.util.HashSet;
import java.util.List;

import software.amazon.awssdk.http.apache.ProxyConfiguration;

public class AWSApacheProxyConfigMetadata {
    /**
     * Volatile, with double-checked locking in getInstance, so only one instance is built.
     */
    static volatile AWSApacheProxyConfigMetadata instance = null;
    ConsumerMap<ProxyConfiguration.Builder> consumerMap = new ConsumerMap<>();

    public static AWSApacheProxyConfigMetadata getInstance(){
        if(instance == null) {
            synchronized (AWSApacheProxyConfigMetadata.class) {
                if (instance == null) {
                    instance = new AWSApacheProxyConfigMetadata();
                }
            }
        }
        return instance;
    }
    private AWSApacheProxyConfigMetadata(){
        consumerMap.put("nonProxyHosts",new ConsumerValidator<>((filler,val)->{
            List<String> hostsList = FieldTypecastUtil.INSTANCE.getStringListProperty(val);
            // The list is copied into a HashSet, so duplicate hosts collapse: ["a","a","b"]
            // becomes {a, b}.
            filler.nonProxyHosts(new HashSet<>(hostsList));
        },null));
        consumerMap.put("endpoint", new ConsumerValidator<>((filler,val)->{
            String endpoint = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            // URI.create throws IllegalArgumentException on a malformed string, so a bad endpoint
            // fails the fill rather than being skipped.
            filler.endpoint(URI.create(endpoint));
        },null));
        consumerMap.put("ntlmDomain", new ConsumerValidator<>((filler,val)->{
            String ntlmDomain = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.ntlmDomain(ntlmDomain);
        },null));
        consumerMap.put("ntlmWorkstation", new ConsumerValidator<>((filler,val)->{
            String ntlmWorkstation = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.ntlmWorkstation(ntlmWorkstation);
        },null));
        consumerMap.put("password", new ConsumerValidator<>((filler,val)->{
            String password = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.password(password);
        }, null));
        consumerMap.put("username", new ConsumerValidator<>((filler,val)-> {
            String username = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.username(username);
        },null));
        consumerMap.put("preemptiveBasicAuthenticationEnabled", new ConsumerValidator<>((filler,val)->{
            boolean flag = FieldTypecastUtil.INSTANCE.getBooleanProperty(val);
            filler.preemptiveBasicAuthenticationEnabled(flag);
        }, null));
        consumerMap.put("useSystemPropertyValues", new ConsumerValidator<>((filler,val)->{
            boolean flag = FieldTypecastUtil.INSTANCE.getBooleanProperty(val);
            filler.useSystemPropertyValues(flag);
        },null));

    }

    public ConsumerMap<ProxyConfiguration.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replacing the map affects every later proxy configuration built through the HTTP client
     * table, because that table fetches this singleton's map on each use.
     */
    public void setConsumerMap(ConsumerMap<ProxyConfiguration.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
