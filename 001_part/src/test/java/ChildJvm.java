import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a class in a child JVM of the running VM, as setup and IsjVersion call System.exit. */
class ChildJvm {
    int exitCode;
    String output;

    ChildJvm(String... javaArgs) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(javaArgs));
        // Standard error is merged into the output, so the tests see both streams as one text, in
        // the order they were written.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is small enough for the pipe, so it is read once the child has ended.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // A child still running after 60 seconds is killed, and the test fails without its
            // output.
            process.destroy();
            throw new AssertionError("child JVM did not end");
        }
        InputStream in = process.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        exitCode = process.exitValue();
        output = bytes.toString();
    }
}
