/*
 * Owns a newly created temporary directory and offers ways to fill it and to remove it. Its
 * absolute path is fixed at construction. copyDirectory and writeFile place content below it, and
 * close calls delete to remove the whole tree, so the class fits try-with-resources.
 */
package ca.talberia.ck8s;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class TempDirectory implements Closeable
{
    private final Path tempDir;

    public TempDirectory(String prefix)
            throws IOException
    {
        // Created in the platform's default temp location, with a name that begins with the prefix
        // followed by a generated part.
        this.tempDir = Files.createTempDirectory(prefix).toAbsolutePath();
    }

    public TempDirectory(Path  parent, String prefix)
            throws IOException
    {
        this.tempDir = Files.createTempDirectory(parent, prefix).toAbsolutePath();
    }

    public Path getPath()
    {
        return this.tempDir;
    }

    public void copyDirectory(final Path sourceDir)
    {

        try {
            // Files.walk yields the source root first and each parent before its contents. Copying
            // a directory only creates an empty one, so every folder exists before its files
            // arrive; the root relativizes to the empty path and maps onto the temp root itself.
            try (Stream<Path> sourceFiles = Files.walk(sourceDir)) {
                sourceFiles.forEach(srcFile -> {
                    try {
                        Files.copy(srcFile, getPath()
                                        .resolve(sourceDir.relativize(srcFile)),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (IOException e) {
                        // Wrapped because the lambda cannot throw a checked exception; this
                        // RuntimeException passes through the outer catch unchanged.
                        throw new RuntimeException("Failed to copy file", e);
                    }
                });
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to copy directory", e);
        }
    }

    public Path writeFile(Path tempDirLocation, TempDirectoryFile chartFile)
    {
        try {
            // The location is appended under the temp root, and missing parent folders are
            // created; "charts/values.yaml" lands at <tempDir>/charts/values.yaml.
            return chartFile.writeTo(Paths.get(tempDir.toString(), tempDirLocation.toString()), true);
        }
        catch (IOException e) {
            throw new RuntimeException(String.format("Write file [%s] failed", tempDirLocation),  e);
        }
    }

    public void delete() {
        try {
            // ALLOW_INSECURE lets the recursive delete go ahead on file systems that lack secure
            // directory streams instead of failing there.
            MoreFiles.deleteRecursively(this.tempDir, RecursiveDeleteOption.ALLOW_INSECURE);
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to delete directory", e);
        }
    }

    @Override
    public void close()
    {
        delete();
    }
}
