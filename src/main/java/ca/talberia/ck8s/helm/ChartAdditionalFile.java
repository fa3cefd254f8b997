/*
 * Pairs a TempDirectoryFile with a chart location path, and both are required to be non-null.
 * writeTo passes the pair to the given TempDirectory's writeFile.
 */
package ca.talberia.ck8s.helm;

import ca.talberia.ck8s.TempDirectory;
import ca.talberia.ck8s.TempDirectoryFile;

import java.nio.file.Path;
import java.util.Objects;

public class ChartAdditionalFile {

    private Path chartLocation;
    private TempDirectoryFile file;

    public ChartAdditionalFile(Path chartLocation, TempDirectoryFile file) {
        this.chartLocation = Objects.requireNonNull(chartLocation, "chartLocation is null");
        this.file = Objects.requireNonNull(file, "file is null");
    }

    public void writeTo(final TempDirectory tempDirectory) {
        tempDirectory.writeFile(chartLocation, file);
    }
}
