/*
 * Holds the immutable result of one captured CLI run: the exit code plus the standard output and
 * error text. As CliExecutionGrabber builds it, each text is empty when nothing was written to
 * that stream.
 */
package ca.talberia.ck8s.cli;

import java.util.Optional;

public class GrabbedExecution {

    private final int exitCode;
    private final Optional<String> grabbedOut;
    private final Optional<String> grabbedErr;

    public GrabbedExecution(int exitCode, Optional<String> grabbedOut, Optional<String> grabbedErr) {
        this.exitCode = exitCode;
        this.grabbedOut = grabbedOut;
        this.grabbedErr = grabbedErr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public Optional<String> getGrabbedOut() {
        return grabbedOut;
    }

    public Optional<String> getGrabbedErr() {
        return grabbedErr;
    }
}
