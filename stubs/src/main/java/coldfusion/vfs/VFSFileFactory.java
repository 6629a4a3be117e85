package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Stand-in for the ColdFusion server's VFSFileFactory: opens plain local files. */
public final class VFSFileFactory {

    private VFSFileFactory() {
    }

    public static File getFileObject(String path) {
        return new File(path);
    }

    public static InputStream getInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    public static RandomAccessFile getRandomAccessFile(File file, String mode) throws IOException {
        return new RandomAccessFile(file, mode);
    }
}
