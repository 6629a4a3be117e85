/*
 * Extends the inherited get-object parameters with one settable Duration, stored as given and
 * never validated.
 */
package coldfusion.s3.request;

import java.time.Duration;

public class GetObjectPresignedRequest extends AbstractGetObjectRequest {
    private Duration duration;

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }
}
