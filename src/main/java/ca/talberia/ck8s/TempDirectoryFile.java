/*
 * Holds one file's content from one of three sources (joined text lines, a path to copy, or raw
 * bytes) and writes it to a given destination. Each constructor fills one Optional and leaves the
 * other two empty, so writeTo takes exactly one of its branches.
 */
package ca.talberia.ck8s;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import static ca.talberia.ck8s.Utils.joinLines;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

public class TempDirectoryFile
{
    private final Optional<String> textContent;

    private final Optional<Path> sourceFile;

    private final Optional<byte[]> data;

    public TempDirectoryFile(String... contentLines)
    {
        // Lines are joined with "\n" and no trailing newline, so ("a", "b") becomes "a\nb";
        // calling it with no lines gives an empty file.
        this.textContent = Optional.of(joinLines(requireNonNull(contentLines, "contentLines is null")));
        this.sourceFile = Optional.empty();
        this.data = Optional.empty();
    }

    public TempDirectoryFile(Path sourceFile)
    {
        this.sourceFile = Optional.of(requireNonNull(sourceFile, "sourceFile is null"));
        this.textContent = Optional.empty();
        this.data = Optional.empty();
    }

    public TempDirectoryFile(byte[] data)
    {
        this.data = Optional.of(requireNonNull(data, "data is null"));
        this.sourceFile = Optional.empty();
        this.textContent = Optional.empty();
    }

    /**
     * Returns the destination it was given, so callers get the written path back.
     */
    public Path writeTo(Path destination, boolean createDirs)
            throws IOException
    {
        if (createDirs) {
            Path parent = destination.getParent();
            // getParent is null for a single-name relative path, and then there is no folder to
            // create.
            if (parent != null) {
                Files.createDirectories(parent);
            }
        }

        if (sourceFile.isPresent()) {
            // REPLACE_EXISTING lets a copy overwrite a file already at the destination.
            Files.copy(sourceFile.get(), destination, StandardCopyOption.REPLACE_EXISTING);
        }
        else if (textContent.isPresent()) {
            // Text is always encoded as UTF-8; with no options, Files.write creates the file or
            // truncates an existing one.
            Files.write(destination, textContent.get().getBytes(UTF_8));
        }
        else if(data.isPresent()) {
            Files.write(destination, data.get());
        }
        return destination;
    }
}
