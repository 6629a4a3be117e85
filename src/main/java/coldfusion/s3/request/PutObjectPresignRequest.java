/*
 * Adds a Duration and declares its own PutObjectRequest builder. The overriding getter returns
 * this builder rather than the one in AbstractPutObjectRequest.
 */
package coldfusion.s3.request;

import java.time.Duration;

import software.amazon.awssdk.services.s3.model.PutObjectRequest;

public class PutObjectPresignRequest extends AbstractPutObjectRequest {
    private Duration duration;
    private PutObjectRequest.Builder putObjectRequest = PutObjectRequest.builder();

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    @Override
    public PutObjectRequest.Builder getPutObjectRequest() {
        return putObjectRequest;
    }
}
