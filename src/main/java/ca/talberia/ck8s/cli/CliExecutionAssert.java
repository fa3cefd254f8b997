/*
 * Runs a CLI call through CliExecutionGrabber and asserts on the result. assertExecuteCliCommand
 * restores the streams and security manager in try-with-resources before returning.
 * assertExecuteCliCommandSuccess builds on it and also requires exit code 0 and no error output.
 */
package ca.talberia.ck8s.cli;

import org.junit.Assert;

public final class CliExecutionAssert {

    private CliExecutionAssert() {
        // no instances
    }

    public static GrabbedExecution assertExecuteCliCommandSuccess(Runnable cliCall) {
        GrabbedExecution grabbedStreams = CliExecutionAssert.assertExecuteCliCommand(cliCall, 0);

        // The check passes when the error stream is absent or holds an empty string; it fails only
        // when there is non-empty error text.
        if (grabbedStreams.getGrabbedErr().filter(err -> !err.isEmpty()).isPresent()) {
            Assert.fail("CommandLine reported errors to Err stream: \n" + grabbedStreams.getGrabbedErr().get());
        }

        return grabbedStreams;
    }

    public static GrabbedExecution assertExecuteCliCommand(Runnable cliCall, int expectedExitCode) {
        GrabbedExecution grabbedStreams;

        try (CliExecutionGrabber cliExecutionGrabber = new CliExecutionGrabber()) {
            grabbedStreams = cliExecutionGrabber.executeCliCommand(cliCall);

            // On failure, the message appends the captured error text when there is any.
            Assert.assertTrue("Expected exit code: " + expectedExitCode + " but got: "
                            + grabbedStreams.getExitCode() + "\n" +
                            (grabbedStreams.getGrabbedErr().isPresent() ? grabbedStreams.getGrabbedErr().get() : ""),
                    grabbedStreams.getExitCode() == expectedExitCode);
        }

        return grabbedStreams;
    }
}
