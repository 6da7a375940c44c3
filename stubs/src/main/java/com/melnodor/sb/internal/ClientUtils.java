// Stand-in for the client library's helpers.
package com.melnodor.sb.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClientUtils {

    /** The options with one more, appfile=<path>, naming the application file. */
    public static List<String> addFileNameOption(List<String> options, File file) {
        List<String> result = new ArrayList<String>(options == null ? new ArrayList<String>() : options);
        result.add("appfile=" + file.getPath());
        return result;
    }
}
