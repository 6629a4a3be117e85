package coldfusion.cloud;

/** Stand-in for the ColdFusion server's VendorCredentialService: only its package's message bundle is used. */
public class VendorCredentialService {
}
