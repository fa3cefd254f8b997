/*
 * Starts an external process from an argument list and returns a handle that tracks it while it
 * runs. The constructor starts the process and hands two jobs to background threads: waiting for
 * its exit and reading all of its stderr. The caller can therefore read stdout line by line
 * through the returned consumer before or while waiting. waitForExit and waitForSuccess then block
 * on those two results, and waitForSuccess turns a nonzero exit into a RuntimeException carrying
 * the command and its stderr.
 */
package ca.talberia.ck8s;

import ca.talberia.ck8s.Utils.StringStreamConsumer;
import io.airlift.log.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import static ca.talberia.ck8s.Utils.stringStreamConsumer;
import static java.util.Objects.requireNonNull;

public final class CommandLineUtils
{

    private static final Logger log = Logger.get(CommandLineUtils.class);

    private CommandLineUtils()
    {
    }

    /**
     * Each vararg becomes one argument, so executeCommand("ls", "-l") runs ls with the single
     * argument -l and no shell parsing.
     */
    public static Command executeCommand(String... command)
    {
        return executeCommand(Arrays.asList(command));
    }

    public static Command executeCommand(List<String> command)
    {
        return new Command(command);
    }

    public static final class Command
    {
        private final String command;

        private final Process process;

        private final Future<Integer> exitCode;

        private final Future<String> errorOutput;

        private final StringStreamConsumer inputStreamConsumer;

        public Command(List<String> command)
        {
            try {
                this.process = new ProcessBuilder()
                        .command(requireNonNull(command, "command is null"))
                        .start();
                // Joined with single spaces only for messages and getCommand; arguments containing
                // spaces are not quoted, so this string cannot be split back into the original
                // list.
                this.command = String.join(" ", command);
                // The exit code is awaited, and stderr read so that a full pipe can't block the
                // process, on an executor that is shut down once both are done, so the
                // constructor returns while the process runs; waitForExit blocks on these futures.
                ExecutorService executor = Executors.newFixedThreadPool(2);
                this.exitCode = executor.submit((Callable<Integer>) process::waitFor);
                this.errorOutput = executor.submit(() -> stringStreamConsumer(process.getErrorStream()).consumeAllLines());
                executor.shutdown();
                // Stdout is left unread here, so the caller must drain it through this consumer; a
                // process that fills its stdout pipe blocks, and then the exit-code future never
                // completes.
                this.inputStreamConsumer = stringStreamConsumer(process.getInputStream());
            }
            catch (IOException e) {
                throw new RuntimeException(String.format("Command[%s] failed:", String.join(" ", command)));
            }
        }

        public String getCommand()
        {
            return this.command;
        }

        public void destroy()
        {
            // The pending exit-code future then completes with the killed process's code, so a
            // later waitForExit returns instead of hanging.
            this.process.destroyForcibly();
        }

        public StringStreamConsumer getInputStreamConsumer()
        {
            return this.inputStreamConsumer;
        }

        public int waitForSuccess()
        {
            // The callback does nothing, but a nonzero exit still throws.
            return waitForSuccess((exitCode, errorMessage) -> { });
        }

        /**
         * The callback runs before the throw so it can log or clean up. For exit code 2 from "ls
         * -l", the message reads "Command[ls -l] failed with exit code [2]:", then stderr, then
         * "-- ".
         */
        public int waitForSuccess(BiConsumer<Integer, String> processErrorConsumer)
        {
            return waitForExit((exitCode, errorMessage) -> {
                processErrorConsumer.accept(exitCode, errorMessage);
                throw new RuntimeException(String.format("Command[%s] failed with exit code [%d]:%n%s%n-- ",
                        String.join(" ", command), exitCode, errorMessage));
            });
        }

        public int waitForExit(BiConsumer<Integer, String> processErrorConsumer)
        {
            try {
                // Blocks until the process ends.
                int code = exitCode.get();
                if (code != 0) {
                    // Stderr is handed on only for a nonzero code; its lines are concatenated with
                    // no separator.
                    processErrorConsumer.accept(code, errorOutput.get());
                }
                // A zero exit returns 0 without ever reading the stderr future.
                return code;
            }
            catch (ExecutionException | InterruptedException e) {
                log.warn(e, "Command[%s] interrupted", command);
                // -1 is returned without calling the callback, so waitForSuccess does not throw
                // when the wait itself fails or is interrupted.
                return -1;
            }
        }
    }
}
