/*
 * Tests the process and file helpers. CommandLineUtils commands are started, their stdout is read
 * line by line and their exit is awaited, and failure handlers are given the exit code and stderr.
 * TempDirectory copies, writes and then removes a directory tree on close. The Utils helpers are
 * checked for random names and for reading streams both inline and on a background thread. A
 * thread count confirms that neither commands nor asynchronous reads leave threads running.
 */
package ca.talberia.ck8s;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProcessesAndFilesTest
{
    @Test
    public void commandOutputIsReadAndSuccessWaitedFor()
    {
        // The shell prints two lines, and each consumeNextLine call returns the next one in order,
        // without its newline.
        CommandLineUtils.Command command = CommandLineUtils.executeCommand("sh", "-c", "echo first; echo second");
        assertEquals("first", command.getInputStreamConsumer().consumeNextLine());
        assertEquals("second", command.getInputStreamConsumer().consumeNextLine());
        assertEquals(0, command.waitForSuccess());
    }

    @Test(timeout = 30000)
    public void failingCommandThrowsWithItsStderrAfterTheHandlerSawIt()
    {
        AtomicReference<String> seen = new AtomicReference<>();
        CommandLineUtils.Command command = CommandLineUtils.executeCommand("sh", "-c", "echo broken >&2; exit 3");
        try {
            // The handler gets exit code 3 and the stderr text without its trailing newline before
            // waitForSuccess throws, so seen is set even though the call never returns normally.
            command.waitForSuccess((exitCode, error) -> seen.set(exitCode + ":" + error));
            fail("a failing command must throw");
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exit code [3]") && e.getMessage().contains("broken"));
        }
        assertEquals("3:broken", seen.get());
        // Unlike waitForSuccess, waitForExit returns a nonzero exit code instead of throwing.
        assertEquals(3, CommandLineUtils.executeCommand("sh", "-c", "exit 3").waitForExit((code, error) -> { }));

        // more stderr than a pipe holds
        assertEquals(4, CommandLineUtils.executeCommand("sh", "-c", "head -c 100000 /dev/zero | tr '\\0' e >&2; exit 4")
                .waitForExit((code, error) -> seen.set(error)));
        // All 100000 bytes reach the handler, so stderr is read in full rather than cut off at the
        // pipe's size.
        assertEquals(100000, seen.get().length());
    }

    @Test
    public void commandsAndAsyncReadsLeaveNoThreadBehind()
            throws Exception
    {
        // Baseline for the check below: if each of the 10 iterations left a thread behind, the
        // count would grow by 10 or more, which the final assertion rejects.
        int threads = Thread.activeCount();
        for (int i = 0; i < 10; i++) {
            CommandLineUtils.executeCommand("true").waitForSuccess();
            Utils.consumeWholeStringStreamAsync(new ByteArrayInputStream(new byte[0]), line -> { });
        }
        // Polls for up to 50 × 100 ms = 5 seconds for finished threads to end, and stops early
        // once the count is back at the baseline.
        for (int i = 0; i < 50 && Thread.activeCount() > threads; i++) {
            Thread.sleep(100);
        }
        assertTrue(Thread.activeCount() + " threads, " + threads + " before", Thread.activeCount() < threads + 10);
    }

    @Test
    public void destroyEndsTheProcess()
            throws Exception
    {
        // $$ prints the shell's pid, and exec replaces the shell with sleep under the same pid, so
        // the pid read below is the process that destroy must end.
        CommandLineUtils.Command command = CommandLineUtils.executeCommand("sh", "-c", "echo $$; exec sleep 30");
        ProcessHandle process = ProcessHandle.of(Long.parseLong(command.getInputStreamConsumer().consumeNextLine())).orElseThrow();
        command.destroy();
        process.onExit().get(5, TimeUnit.SECONDS);
        assertFalse(process.isAlive());
    }

    @Test
    public void tempDirectoryCopiesWritesAndDeletes()
            throws Exception
    {
        Path source = Files.createTempDirectory("source");
        Files.createDirectories(source.resolve("templates"));
        Files.writeString(source.resolve("Chart.yaml"), "name: demo");
        Files.writeString(source.resolve("templates/pod.yaml"), "kind: Pod");

        Path root;
        // The path is kept outside the try block so that the deletion done by close can be checked
        // after it.
        try (TempDirectory directory = new TempDirectory("copy")) {
            root = directory.getPath();
            directory.copyDirectory(source);
            assertEquals("kind: Pod", Files.readString(root.resolve("templates/pod.yaml")));

            // Missing parent directories are created, and the lines are joined by a newline with
            // no trailing newline, as the assertion below shows.
            directory.writeFile(Paths.get("files/a/lines.txt"), new TempDirectoryFile("one", "two"));
            directory.writeFile(Paths.get("files/copied.yaml"), new TempDirectoryFile(source.resolve("Chart.yaml")));
            directory.writeFile(Paths.get("bytes.bin"), new TempDirectoryFile(new byte[] {1, 2, 3}));

            assertEquals("one\ntwo", Files.readString(root.resolve("files/a/lines.txt")));
            assertEquals("name: demo", Files.readString(root.resolve("files/copied.yaml")));
            assertEquals(3, Files.readAllBytes(root.resolve("bytes.bin")).length);
        }
        assertFalse(Files.exists(root));
    }

    @Test
    public void randomStringsAndStreamConsumption()
            throws Exception
    {
        assertTrue(Utils.randomString("test", 4).matches("test-[a-z]{4}"));
        // consumeWholeStringStream drops line breaks, so "a\nb\n" becomes "ab".
        assertEquals("ab", Utils.consumeWholeStringStream(new ByteArrayInputStream("a\nb\n".getBytes(UTF_8))));

        List<String> lines = new CopyOnWriteArrayList<>();
        Utils.consumeWholeStringStreamAsync(new ByteArrayInputStream("x\ny".getBytes(UTF_8)), lines::add);
        // Waits up to 5 seconds for both lines; "y" has no trailing newline but is still
        // delivered.
        for (int i = 0; i < 50 && lines.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("x", "y"), lines);
    }
}
