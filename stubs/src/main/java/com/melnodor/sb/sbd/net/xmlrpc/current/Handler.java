// Stand-in for the server's admin command handlers: each runs one admin command on the host
// stand-in's state (StreamBaseServer.admin()) with the arguments a local caller passes.
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.sbd.ServerAdmin;
import com.melnodor.sb.sbd.StreamBaseServer;

public abstract class Handler {
    protected final StreamBaseServer server;

    protected Handler(StreamBaseServer server) {
        this.server = server;
    }

    protected ServerAdmin admin() {
        return server.admin();
    }

    public abstract Object processJMX(Object args) throws Exception;
}
