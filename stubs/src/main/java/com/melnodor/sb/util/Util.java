// Stand-in for the server API's general helpers called by the plug-ins.
package com.melnodor.sb.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class Util {

    /** One array holding the elements of all the given arrays, in order. */
    @SafeVarargs
    public static <T> T[] addManyArrays(T[]... arrays) {
        int n = 0;
        for (T[] a : arrays) {
            n += a.length;
        }
        @SuppressWarnings("unchecked")
        T[] out = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), n);
        int pos = 0;
        for (T[] a : arrays) {
            System.arraycopy(a, 0, out, pos, a.length);
            pos += a.length;
        }
        return out;
    }

    /** Closes quietly; null is ignored. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Msg.debug(e);
            }
        }
    }

    /** Waits for the thread to end, giving up if this thread is interrupted. */
    public static void join(Thread t) {
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits on the object's monitor for up to ms milliseconds (0: until notified). */
    public static void wait(Object o, long ms) {
        synchronized (o) {
            try {
                o.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Wakes the threads waiting on the object's monitor; null is ignored. */
    public static void notify(Object o) {
        if (o != null) {
            synchronized (o) {
                o.notifyAll();
            }
        }
    }

    /** The text without surrounding white space; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static byte[] readFileIntoBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** The system property as a long, or the default when it is not set. */
    public static long getLongSystemProperty(String name, long defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Long.parseLong(v.trim());
    }

    /** The text of the object with its first letter in lower case: ContainerName gives containerName. */
    public static String decapitalize(Object o) {
        String s = String.valueOf(o);
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public static String capitalize(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Words of a camel-case name: GetDynamicVariable gives "Get Dynamic Variable". */
    public static String camelToWords(String s) {
        return s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
    }

    /** The words of a command line; double-quoted text is one word. An open quote is an error. */
    public static List<String> parseCommandLine(String line) throws IOException {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = (word == null ? new StringBuilder() : word).append(c);
            }
        }
        if (quoted) {
            throw new IOException("unbalanced quote in: " + line);
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    public static byte[] fromHexString(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    /** The system property as a boolean, or the default when it is not set. */
    public static boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String v = System.getProperty(name);
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    /** The items' strings separated by the separator. */
    public static String join(String separator, Object[] items) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }

    /**
     * Waits for the future: up to timeoutMS a try, interrupting its thread after each try that
     * times out, for at most tries tries. A null future is ignored.
     */
    public static void joinWithInterrupt(Future<?> future, long timeoutMS, int tries) throws InterruptedException, ExecutionException {
        for (int i = 0; future != null && i < tries; i++) {
            try {
                future.get(timeoutMS, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                future.cancel(true);
            } catch (CancellationException e) {
                return;
            }
        }
    }
}
