/*
 * Static helpers that join lines, build random lowercase names, and read an InputStream as UTF-8
 * text. StringStreamConsumer wraps the stream in a single BufferedReader, so consumeNextLine and
 * both forms of consumeAllLines share one read position. They can be mixed, and lines already
 * taken are not returned again.
 */
package ca.talberia.ck8s;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

public final class Utils
{
    private Utils()
    {
    }

    public static String joinLines(String[] stringLines)
    {
        return String.join("\n", requireNonNull(stringLines, "stringLines is null"));
    }

    public static String randomString(String prefix, int suffixLength)
    {
        // An empty prefix gives the bare suffix: a leading '-' makes no valid release or namespace name.
        return requireNonNull(prefix, "prefix is null").isEmpty() ? randomString(suffixLength) : String.format("%s-%s", prefix, randomString(suffixLength));
    }

    public static String randomString(int length)
    {
        // The upper bound is exclusive, so code points run from 97 to 122, the letters a to z.
        // randomString("test", 5) gives something like "test-qzkfa"; a negative length makes limit
        // throw IllegalArgumentException.
        return new Random().ints(97, 123)
                .limit(length)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    public static String consumeWholeStringStream(InputStream inputStream)
    {
        // Blocks until the stream reaches its end.
        return stringStreamConsumer(inputStream).consumeAllLines();
    }

    public static void consumeWholeStringStreamAsync(InputStream inputStream, Consumer<String> streamLineConsumer)
    {
        // Reads on a new single-thread executor so the caller is not blocked; shut down, its
        // thread ends with the read.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // Each line goes to the consumer on the executor's thread, not on the caller's.
        executor.submit(() -> stringStreamConsumer(inputStream).consumeAllLines(streamLineConsumer));
        executor.shutdown();
    }

    public static StringStreamConsumer stringStreamConsumer(InputStream inputStream)
    {
        return new StringStreamConsumer(inputStream);
    }

    public static class StringStreamConsumer
    {
        private final BufferedReader bufferedReader;

        public StringStreamConsumer(InputStream inputStream)
        {
            this.bufferedReader = new BufferedReader(new InputStreamReader(requireNonNull(inputStream, "inputStream is null"), UTF_8));
        }

        public String consumeNextLine()
        {
            try {
                // Returns null once the stream is exhausted, which is the stop signal for the
                // loops below.
                return bufferedReader.readLine();
            }
            catch (IOException ioException) {
                throw new RuntimeException("Failed to read stream", ioException);
            }
        }

        public String consumeAllLines()
        {
            final StringBuilder buffer = new StringBuilder();
            // Lines are appended with no separator and their line ends dropped, so "a\nb\n"
            // becomes "ab".
            consumeAllLines(buffer::append);
            return buffer.toString();
        }

        public void consumeAllLines(Consumer<String> streamLinesConsumer)
        {
            String line = consumeNextLine();
            // Ends only at end of stream; while the stream stays open without data, this loop
            // blocks.
            while (line != null) {
                streamLinesConsumer.accept(line);
                line = consumeNextLine();
            }
        }
    }
}
