// Stand-in for the server's resolver of module files: a name found as a resource on the class path.
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourcePathResolver {

    public File findModuleFile(String name) throws StreamBaseException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url == null || !"file".equals(url.getProtocol())) {
            throw new StreamBaseException("module file " + name + " not found on the class path");
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new StreamBaseException("module file " + name + ": " + e.getMessage(), e);
        }
    }
}
