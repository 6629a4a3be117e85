package coldfusion.wddx;

import java.util.Base64;

/** Stand-in for the ColdFusion server's Base64Encoder. */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
