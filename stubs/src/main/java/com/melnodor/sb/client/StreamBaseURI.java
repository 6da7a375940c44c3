// Stand-in for the client library's server URI: sb://host[:port][/container][;name=value...],
// port 10000 and container "default" when not given.
package com.melnodor.sb.client;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamBaseURI implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern FORM = Pattern.compile("sbs?://([^:/;]+)(?::([0-9]+))?(?:/([^;]*))?((?:;[^;=]+=[^;]*)*)");

    private final String host;
    private final int port;
    private final String container;
    private final boolean ssl;
    private final Map<String, String> parameters = new TreeMap<String, String>();

    public StreamBaseURI(String uri) throws URIException {
        Matcher m = FORM.matcher(uri == null ? "" : uri.trim());
        if (!m.matches()) {
            throw new URIException("malformed URI \"" + uri + "\": expected sb://host[:port][/container]");
        }
        ssl = uri.trim().startsWith("sbs");
        host = m.group(1);
        port = m.group(2) == null ? 10000 : Integer.parseInt(m.group(2));
        if (port < 1 || port > 65535) {
            throw new URIException("malformed URI \"" + uri + "\": port " + port + " out of range");
        }
        container = m.group(3) == null || m.group(3).isEmpty() ? "default" : m.group(3);
        for (String p : m.group(4).split(";")) {
            if (!p.isEmpty()) {
                parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
        }
    }

    public StreamBaseURI(String host, String container, int port, boolean ssl, Map<String, String> parameters) {
        this.host = host;
        this.container = container;
        this.port = port;
        this.ssl = ssl;
        this.parameters.putAll(parameters);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContainer() {
        return container;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ssl ? "sbs://" : "sb://").append(host).append(':').append(port).append('/').append(container);
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            sb.append(';').append(p.getKey()).append('=').append(p.getKey().contains("pass") ? "*" : p.getValue());
        }
        return sb.toString();
    }

    /** The URI of a stream of this URI's container. */
    public String toString(String streamName) {
        return (ssl ? "sbs://" : "sb://") + host + ":" + port + "/" + container + "." + streamName;
    }
}
