package ca.talberia.ck8s.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Optional;

/**
 * Overwrites std streams and get the info from them storing for later analysis.
 * Also overwrites Security Manager to prevent System.exit.
 *
 */
public class CliExecutionGrabber extends SecurityManager implements AutoCloseable {

    /**
     * Captured before the constructor redirects the streams; close() puts these back.
     */
    private PrintStream originalOut = System.out;
    private PrintStream originalErr = System.err;
    private ByteArrayOutputStream grabbingOut = new ByteArrayOutputStream();
    private ByteArrayOutputStream grabbingErr = new ByteArrayOutputStream();
    private SecurityManager originalSecurityManager;
    private int exitCode;
    private boolean securityExceptionPopulated;

    public CliExecutionGrabber() {
        overwriteStdStreams(
                new PrintStream(grabbingOut, true, StandardCharsets.UTF_8),
                new PrintStream(grabbingErr, true, StandardCharsets.UTF_8)
        );

        // set Security Manager, because there is no way to intercept system.exit
        // from the CommandLine in other way as there is System.exit defined in SecurityManager class in Java
        originalSecurityManager = System.getSecurityManager();
        System.setSecurityManager(this);
    }

    /**
     * A normal return reports exit code 0. A System.exit call arrives as the SecurityException
     * thrown by checkExit, and the first status it recorded is reported. Any other
     * SecurityException also lands here, with exitCode still 0.
     */
    public GrabbedExecution executeCliCommand(Runnable commandRun) {
        try {
            commandRun.run();

            return getGrabbedExecution(0);
        } catch (SecurityException e) {
            return getGrabbedExecution(exitCode);
        }
    }

    private GrabbedExecution getGrabbedExecution(int exitCode) {
        return new GrabbedExecution(exitCode, convertStreamToString(grabbingOut), convertStreamToString(grabbingErr));
    }

    @Override
    public void checkExit(int status) {
        // if double running with SecurityException it doesn't throw properly exception and CLI continues
        // so, securityExceptionPopulated boolean assures that it runs just one exit code catch
        if (!securityExceptionPopulated) {
            // Only the first status is kept; later exit calls still throw but leave it unchanged.
            exitCode = status;
            securityExceptionPopulated = true;
        }

        throw new SecurityException("Exit code grabbed");
    }

    @Override
    public void close() {
        overwriteStdStreams(originalOut, originalErr);

        System.setSecurityManager(originalSecurityManager);
    }

    /**
     * The empty override allows every permission check, including the setSecurityManager call in
     * close().
     */
    @Override
    public void checkPermission(Permission perm) {
        // SecurityManager methods must be overwritten but nothing happens into it
    }

    /**
     * An empty stream gives Optional.empty. Text is cut at the first
     * "java.lang.SecurityException", so "usage\njava.lang.SecurityException: Exit code grabbed"
     * becomes "usage\n". A stream holding only the trace gives a present empty string.
     */
    private Optional<String> convertStreamToString(ByteArrayOutputStream outputStream) {
        return Optional
                .of(outputStream)
                .filter(stream -> stream.toByteArray().length > 0)
                .map(stream -> new String(stream.toByteArray(), StandardCharsets.UTF_8))
                //remove SecurityException trace (it happens when exit code of a finished command is grabbed
                // and it's used just to stop the command and capture possible error)
                .map(streamContent -> Optional.of(streamContent.indexOf(SecurityException.class.getName()))
                        .filter(indexOf -> indexOf > -1)
                        .map(indexOf -> streamContent.substring(0, indexOf))
                        .orElse(streamContent)
                );
    }

    private void overwriteStdStreams(PrintStream out, PrintStream err) {
        System.setOut(out);
        System.setErr(err);
    }
}
