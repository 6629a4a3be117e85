/*
 * Holds one shared table that maps option names to setters on the AWS SDK's
 * ApacheHttpClient.Builder. Duration options are read as strings, rejected when blank and
 * converted with getDurationProperty. The flags and maxConnections go through the boolean and
 * integer casts. proxyConfiguration is a nested map that is filled into a fresh
 * ProxyConfiguration.Builder using AWSApacheProxyConfigMetadata's table via ValidatorFiller, then
 * built and set, so the two singletons act as a two-level schema. Every entry passes null as its
 * validator list.
 */
package coldfusion.s3.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;

public class AWSApacheHttpClientConfigMetadata {
    /**
     * Package-visible and volatile. getInstance creates it at most once under the class lock,
     * using double-checked locking.
     */
    static volatile AWSApacheHttpClientConfigMetadata instance = null;
    /**
     * Shared by every caller of the singleton. Entries changed here, or a map swapped in through
     * setConsumerMap, change how all later clients are configured.
     */
    ConsumerMap<ApacheHttpClient.Builder> consumerMap = new ConsumerMap<>();

    public static AWSApacheHttpClientConfigMetadata getInstance(){
        if(instance == null) {
            synchronized (AWSApacheHttpClientConfigMetadata.class) {
                if (instance == null) {
                    instance = new AWSApacheHttpClientConfigMetadata();
                }
            }
        }
        return instance;
    }
    private AWSApacheHttpClientConfigMetadata(){
        consumerMap.put("connectionAcquisitionTimeout", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            // Unlike the request consumers, this value is not trimmed before the blank check or
            // the duration conversion.
            ValidationUtil.validNonBlankString(input,"connectionAcquisitionTimeout");
            filler.connectionAcquisitionTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("connectionMaxIdleTime", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"connectionMaxIdleTime");
            filler.connectionMaxIdleTime(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("connectionTimeout", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"connectionTimeout");
            filler.connectionTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("connectionTimeToLive", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"connectionTimeToLive");
            filler.connectionTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("expectContinueEnabled", new ConsumerValidator<>((filler,val)->filler.expectContinueEnabled(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),null));
        consumerMap.put("socketTimeout", new ConsumerValidator<>((filler,val)->{
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input,"socketTimeout");
            filler.socketTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(input));
        },null));
        consumerMap.put("maxConnections", new ConsumerValidator<>((filler,val)->filler.maxConnections(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),null));
        // The string is resolved with InetAddress.getByName, so it may be a literal IP or a host
        // name looked up at configuration time. An unresolvable name leaves localAddress unset,
        // and configuration continues.
        consumerMap.put("localAddress", new ConsumerValidator<>((filler,val)-> {
            try {
                filler.localAddress(InetAddress.getByName(FieldTypecastUtil.INSTANCE.getStringProperty(val)));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        },null));
        consumerMap.put("proxyConfiguration", new ConsumerValidator<>((filler,val)-> {
            Map<String,Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            ProxyConfiguration.Builder configBuilder = ProxyConfiguration.builder();
            ValidatorFiller.INSTANCE.fillObject(configBuilder, map, AWSApacheProxyConfigMetadata.getInstance().getConsumerMap());
            filler.proxyConfiguration(configBuilder.build());
        },null));
        consumerMap.put("useIdleConnectionReaper", new ConsumerValidator<>((filler,val)->filler.useIdleConnectionReaper(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),null));

    }

    public ConsumerMap<ApacheHttpClient.Builder> getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap<ApacheHttpClient.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
