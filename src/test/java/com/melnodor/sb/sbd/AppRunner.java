package com.melnodor.sb.sbd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

/** Runs an app file under the host stand-in, as ./run does, with the host's output captured. */
public class AppRunner {
    public int exitCode;

    /** The app file's properties, with "key=value" overrides. */
    public static Properties app(String file, String... overrides) throws IOException {
        Properties app = new Properties();
        try (Reader r = new FileReader(file)) {
            app.load(r);
        }
        for (String o : overrides) {
            app.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        return app;
    }

    /** The host's standard output for the given standard input. */
    public String run(Properties app, String input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exitCode = new StreamBaseServer(app, new PrintStream(bytes, true)).run(new BufferedReader(new StringReader(input)));
        return bytes.toString();
    }
}
