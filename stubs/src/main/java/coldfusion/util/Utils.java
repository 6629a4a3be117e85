package coldfusion.util;

import java.io.File;

import jakarta.servlet.jsp.PageContext;

/** Stand-in for the ColdFusion server's Utils: resolves a file path to an absolute one. */
public final class Utils {

    private Utils() {
    }

    public static String getFileFullPath(String path, PageContext pageContext, boolean checkParent) {
        return new File(path).getAbsolutePath();
    }
}
