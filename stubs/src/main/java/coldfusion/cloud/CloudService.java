package coldfusion.cloud;

/** Stand-in for the ColdFusion server's CloudService: a handle on one cloud service. */
public interface CloudService {
}
