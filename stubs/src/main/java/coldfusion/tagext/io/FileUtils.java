package coldfusion.tagext.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import coldfusion.vfs.VFile;

/** Stand-in for the ColdFusion server's FileUtils: copies a stream or a file to a file. */
public final class FileUtils {

    private FileUtils() {
    }

    public static void bufferCopy(InputStream in, VFile file) throws IOException {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFile(File source, String destination) throws IOException {
        Files.copy(source.toPath(), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    }
}
