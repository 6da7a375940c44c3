/*
 * Runs an app two ways: run feeds a whole input string and returns when the host ends, while start
 * runs the host on its own thread, fed line by line through a pipe by send, read by await and
 * ended by stop. Both write into one byte buffer that output, await and stop read, and both store
 * the exit code in a volatile field so the test thread sees it. start must come before send, await
 * or stop, and the buffer is never cleared, so a second run on the same instance returns both
 * outputs.
 */
package com.melnodor.sb.sbd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

/** Runs an app file under the host stand-in, as ./run does, with the host's output captured. */
public class AppRunner {
    /**
     * -1 when the host thread ends with an IOException.
     */
    public volatile int exitCode;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private PipedWriter input;
    private Thread thread;

    /** The app file's properties, with "key=value" overrides. */
    public static Properties app(String file, String... overrides) throws IOException {
        Properties app = new Properties();
        try (Reader r = new FileReader(file)) {
            app.load(r);
        }
        return override(app, overrides);
    }

    /** The properties with each "key=value" override set. */
    public static Properties override(Properties app, String... overrides) {
        for (String o : overrides) {
            // Splits at the first '=', so a value may itself contain '='; an override with no '='
            // throws.
            app.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        return app;
    }

    /** A TCP port free on 127.0.0.1 now. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** The host's standard output for the given standard input. */
    public String run(Properties app, String input) throws IOException {
        exitCode = new StreamBaseServer(app, new PrintStream(bytes, true)).run(new BufferedReader(new StringReader(input)));
        return bytes.toString();
    }

    /** Starts the host on a thread of its own; its input comes from send, until stop. */
    public void start(Properties app) throws IOException {
        input = new PipedWriter();
        // The host's reads block until send writes a line; once stop closes the writer, they see
        // end of input.
        BufferedReader in = new BufferedReader(new PipedReader(input));
        thread = new Thread(() -> {
            try {
                exitCode = new StreamBaseServer(app, new PrintStream(bytes, true)).run(in);
            } catch (IOException e) {
                exitCode = -1;
            }
        });
        thread.start();
    }

    public void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    public String output() {
        return bytes.toString();
    }

    /** Waits up to 10 seconds for the output to hold the text; the output then. */
    public String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    /** Waits up to 10 seconds for the output to hold the text count times; the output then. */
    public String await(String text, int count) throws InterruptedException {
        // Splitting with limit -1 gives one more piece than there are matches, so the loop runs
        // while there are fewer than count matches, at most 200 × 50 ms = 10 s, and returns the
        // output either way.
        for (int i = 0; i < 200 && output().split(java.util.regex.Pattern.quote(text), -1).length <= count; i++) {
            Thread.sleep(50);
        }
        return output();
    }

    /** Ends the input and waits for the host to shut the operator down; the output. */
    public String stop() throws Exception {
        // Closing the pipe is end of input to the host; join waits at most 10 seconds, then the
        // output is returned even if the host is still running.
        input.close();
        thread.join(10000);
        return output();
    }
}
