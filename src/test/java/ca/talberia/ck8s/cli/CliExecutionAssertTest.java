/*
 * Tests CliExecutionAssert, which runs a command-line body and records its exit code and captured
 * stdout and stderr as a GrabbedExecution. It fails when the exit code differs from the expected
 * one, or when a call that is expected to succeed writes to stderr.
 */
package ca.talberia.ck8s.cli;

import org.junit.Test;

import java.io.PrintStream;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;

public class CliExecutionAssertTest {

    @Test
    public void capturesOutputOfASuccessfulCall() {
        GrabbedExecution execution = CliExecutionAssert.assertExecuteCliCommandSuccess(() -> System.out.println("usage: tool"));
        assertEquals(0, execution.getExitCode());
        assertEquals(Optional.of("usage: tool\n"), execution.getGrabbedOut());
        assertEquals(Optional.empty(), execution.getGrabbedErr());

        // The body calls System.exit(0) and catches a SecurityException itself, and the recorded
        // exit code is still 0.
        GrabbedExecution traced = CliExecutionAssert.assertExecuteCliCommandSuccess(() -> {
            try {
                System.exit(0);
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        });
        assertEquals(0, traced.getExitCode());
    }

    @Test
    public void capturesTheExitCodeAndStderrOfAnExitingCall() {
        PrintStream out = System.out;
        GrabbedExecution execution = CliExecutionAssert.assertExecuteCliCommand(() -> {
            System.err.println("bad option");
            System.exit(3);
        }, 3);
        assertEquals(3, execution.getExitCode());
        assertEquals(Optional.of("bad option\n"), execution.getGrabbedErr());
        // After capture, System.out is the same stream as before the call.
        assertSame(out, System.out);
    }

    @Test
    public void failsOnAnotherExitCodeOrOnStderr() {
        assertThrows(AssertionError.class, () -> CliExecutionAssert.assertExecuteCliCommand(() -> System.exit(2), 0));
        // Exit code 0 alone is not enough: any stderr output fails a success assertion.
        assertThrows(AssertionError.class, () -> CliExecutionAssert.assertExecuteCliCommandSuccess(() -> System.err.println("warning")));
    }
}
