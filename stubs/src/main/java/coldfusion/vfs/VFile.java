package coldfusion.vfs;

import java.io.File;

/** Stand-in for the ColdFusion server's VFile: here only a plain file (there is no virtual file system). */
public class VFile extends File {

    public VFile(String path) {
        super(path);
    }
}
