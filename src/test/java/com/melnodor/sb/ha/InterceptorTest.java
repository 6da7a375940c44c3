/*
 * Drives Interceptor, a TCP proxy from a listen port to a host and port, against a small loopback
 * echo server. It is controlled either through its command port, a line protocol that answers each
 * command with text lines, or by starting its connections directly. Ports come from
 * AppRunner.freePort, and try-with-resources closes the interceptor, echo server and sockets, so a
 * failing assertion leaves no port bound for the next test.
 */
package com.melnodor.sb.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.sbd.AppRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class InterceptorTest {

    /** A server that answers each line with "echo:" and the line. */
    private static ServerSocket echoServer(int port) throws Exception {
        // Backlog 5 on the loopback address; port 0 asks the system for any free port, which
        // callers read back through getLocalPort.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        // Only one connection is accepted; the thread echoes until the peer closes, and the
        // exception that can follow the close is ignored.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    out.write(("echo:" + line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the test closed the connection
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void proxiesBothWaysWhenStartedFromTheCommandPort() throws Exception {
        int listen = AppRunner.freePort();
        int command = AppRunner.freePort();
        try (ServerSocket echo = echoServer(0); Interceptor interceptor = new Interceptor(listen, "127.0.0.1", echo.getLocalPort(), command)) {
            interceptor.startCommandPort();
            try (Socket c = new Socket("127.0.0.1", command)) {
                PrintWriter cmd = new PrintWriter(c.getOutputStream(), true);
                BufferedReader reply = new BufferedReader(new InputStreamReader(c.getInputStream()));
                cmd.println("start");
                // The start reply names the listen port and the proxied host and port, showing the
                // command took effect before any client connects.
                assertEquals("Interceptor listening for client connections on port " + listen + " to: 127.0.0.1:" + echo.getLocalPort(), reply.readLine());
                try (Socket client = new Socket("127.0.0.1", listen)) {
                    client.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
                    assertEquals("echo:hello", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                    cmd.println("listClients");
                    // listClients answers with the client's address, one line for the one client
                    // connected.
                    assertEquals(client.getLocalSocketAddress().toString(), reply.readLine());
                }
                cmd.println("shutdown");
                // shutdown answers with two lines, read in order, the second confirming the
                // command port itself has closed.
                assertTrue(reply.readLine().startsWith("stopping interceptor with: "));
                assertEquals("CommandPort shutdown", reply.readLine());
            }
        }
    }

    @Test
    public void aClientTheHostRefusesDoesNotStopTheNextOneFromBeingProxied() throws Exception {
        int listen = AppRunner.freePort();
        int hostPort = AppRunner.freePort();
        // NO_COMMAND_PORT: no command socket is opened, and connections are started directly.
        try (Interceptor interceptor = new Interceptor(listen, "127.0.0.1", hostPort, Interceptor.NO_COMMAND_PORT)) {
            interceptor.startConnections();
            // Nothing listens on hostPort yet, so this first client's connection to the host is
            // refused; the half-second sleep gives the interceptor time to handle that before the
            // host comes up.
            new Socket("127.0.0.1", listen).close();
            Thread.sleep(500);
            // The echo server now takes hostPort, and the second client must still be proxied,
            // showing the refused first client did not stop the acceptor.
            try (ServerSocket echo = echoServer(hostPort); Socket client = new Socket("127.0.0.1", listen)) {
                // A five-second read timeout makes a broken proxy fail the test instead of hanging
                // in readLine.
                client.setSoTimeout(5000);
                client.getOutputStream().write("again\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("echo:again", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void commandPortAnswersEachCommandAsDefined() throws Exception {
        int command = AppRunner.freePort();
        try (Interceptor interceptor = new Interceptor(AppRunner.freePort(), "127.0.0.1", AppRunner.freePort(), command)) {
            interceptor.startCommandPort();
            try (Socket c = new Socket("127.0.0.1", command)) {
                PrintWriter cmd = new PrintWriter(c.getOutputStream(), true);
                BufferedReader reply = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // The empty line gets no reply: the next line read is the answer to bogus.
                cmd.println("");
                cmd.println("bogus");
                assertEquals("no such command: bogus", reply.readLine());
                cmd.println("help");
                String help = reply.readLine();
                // help answers on a single line that names every command.
                for (String name : new String[] { "start", "stopClients", "killClients", "shutdown", "hangConnections", "unHangConnections", "listClients", "help" }) {
                    assertTrue(help, help.contains(name));
                }
                cmd.println("stopClients");
                // Before start, stopClients only reports that nothing is running.
                assertEquals("interceptor not running", reply.readLine());
                cmd.println("start");
                // The first start reply is discarded; the second start must be refused.
                reply.readLine();
                cmd.println("start");
                assertEquals("Acceptor already started", reply.readLine());
                cmd.println("hangConnections");
                assertTrue(reply.readLine().startsWith("Hanging connections on: "));
                cmd.println("unHangConnections");
                assertTrue(reply.readLine().startsWith("UnHanging connections on: "));
                cmd.println("killClients");
                assertTrue(reply.readLine().startsWith("Killing connections on: "));
            }
        }
    }
}
