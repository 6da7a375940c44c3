package com.melnodor.sb.ha;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * TCP proxy that can be forcibly shutdown and restarted to aid in testing HA clients and servers. To start use
 * {@link #startConnections()} to cause the interceptor to start listening for connections and proxy them to the host
 * and port configured in the constructor. {@link #stopConnections()} will then stop accepting new connections, but
 * leave existing connections alone. If you wish to kill existing connections use the {@link #killConnections()} method
 * as well.
 * 
 * <br>
 * A command socket can also be opened up to connect and send single command lines:
 * <ul>
 * <li>start - same as {@link #startConnections()}</li>
 * <li>stopClients - same as {@link #stopConnections()}</li>
 * <li>killClients - same as {@link #killConnections()}</li>
 * <li>shutdown - terminates both the command port and all communications</li>
 * <li>hangConnections - causes the interceptor to suspend reading and writing on all connections.</li>
 * <li>unHangConnections - reverse the above.</li>
 * <li>help - list currently supported commands.</li>
 * </ul>
 * The command socket will return human readable messages to indicate progress and help signal possible error
 * conditions.
 * 
 */
public class Interceptor implements Closeable {

	/**
	 * The size of the read buffer in each proxy thread. A connection has two of these, so each one
	 * holds 2 × 20480 = 40960 bytes.
	 */
	private static final int BUFFER_SIZE = 20480;

	public static final int NO_COMMAND_PORT = -1;
	
	private int listenPort;
	private String host;
	private int hostPort;

	/**
	 * true if the ClientAcceptor should stop running
	 */
	private volatile boolean clientAcceptorDone = false;
	/**
	 * true if the CommandPortProcessor should stop running
	 */
	private volatile boolean commandAcceptorDone = false;
	private ClientAcceptor acceptor;
	private CommandPortProcessor commandPortProcessor;
	/**
	 * map of remote SocketAddresses we're using to ClientHandler instances
	 */
	private Map<SocketAddress, ClientHandler> clients = new ConcurrentHashMap<SocketAddress, ClientHandler>();

	private final int commandPort;
	private final Object lock = new Object();

	private final AtomicBoolean hangConnections = new AtomicBoolean(false);

	/**
	 * Thread that listens for client connections on the listen port, and sets up a proxy to the host
	 * 
	 */
	private class ClientAcceptor extends Thread {
		private final ServerSocket server;
		private final CountDownLatch threadRunning = new CountDownLatch(1);

		ClientAcceptor(int port) throws IOException {
			super("ClientAcceptor");
			server = new ServerSocket(port);
		}

		@Override
		public void run() {
			try {
				threadRunning.countDown();
				Msg.debug("Client acceptor running on {0}", new Object[] { Integer.valueOf(listenPort) });
				while (!clientAcceptorDone) {
					Socket s = server.accept();
					Msg.debug("accepted connection {0}", new Object[] { s });
					// A host that cannot be reached fails this client only; the acceptor keeps
					// listening for the next one.
					try {
						new ClientHandler(s);
					} catch (IOException e) {
						Msg.error(e);
					}
				}
			} catch (Exception e) {
				// Once clientAcceptorDone is set, an exception is the expected result of closing
				// the socket, so it is logged at debug only.
				if (!clientAcceptorDone)
					Msg.error(e);
				else
					Msg.debug(e);
				return;
			} finally {
				Util.close(server);
				Msg.debug("Client acceptor done on {0}", new Object[] { Integer.valueOf(listenPort) });
			}
		}

		public void shutdown() {
			// Closing the server socket is what unblocks accept(). The interrupt alone would leave
			// the thread blocked.
			Util.close(server);
			interrupt();
		}
	}

	/**
	 * Thread that listens for commands on the command port and carries them out.
	 * 
	 */
	private class CommandPortProcessor extends Thread {
		private final ServerSocket commandPortServer;
		private final Map<String, Callable<String[]>> commands = new HashMap<String, Callable<String[]>>();
		private final CountDownLatch threadRunning = new CountDownLatch(1);

		CommandPortProcessor(int port) throws IOException {
			super("CommandPortProcessor");
			commandPortServer = new ServerSocket(port);
			setupCommands();
		}

		private void setupCommands() {
			commands.put("start", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					return new String[] { startConnections() };
				}

			});
			commands.put("stopClients", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					return new String[] { stopConnections() };
				}
			});
			commands.put("killClients", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					return killConnections();
				}
			});
			commands.put("shutdown", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					String[] results = new String[2];
					try {
						results[0] = stopConnections();
					} catch (Exception e) {
						Msg.error(e);
						results[0] = "problem shutting down client acceptor: " + e.getMessage();
						return results;
					} finally {
						// This runs even after the early return above, so the command port is
						// always shut down and results[1] is always filled in.
						results[1] = shutdownCommandPort();
					}
					return results;
				}
			});

			commands.put("hangConnections", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					return hangConnections();
				}
			});

			commands.put("unHangConnections", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					return unHangConnections();
				}
			});

			commands.put("listClients", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					List<String> results = new ArrayList<String>(clients.size());
					for (SocketAddress addr : clients.keySet())
						results.add(addr.toString());
					return results.toArray(new String[results.size()]);
				}
			});

			commands.put("help", new Callable<String[]>() {
				@Override
				public String[] call() throws Exception {
					// Lists the command names in HashMap order, which is unspecified.
					return new String[] { commands.keySet().toString() };
				}
			});

		}

		@Override
		public void run() {
			try {
				threadRunning.countDown();
				Msg.notice("Interceptor command port listening {0}", new Object[] { String.valueOf(commandPort) });
				while (!commandAcceptorDone) {
					Socket s = commandPortServer.accept();
					// accept() can return after shutdown began. The connection is then dropped
					// unserved, and the finally closes the server socket.
					if (commandAcceptorDone)
						return;
					try {
						Msg.debug("accepting commands from: {0}",
								new Object[] { s.getRemoteSocketAddress().toString() });
						processCommands(s);
					} finally {
						// Command connections are served one at a time on this thread. A second
						// client waits until the first disconnects.
						s.close();
					}
				}
			} catch (Exception e) { /* socket exception - we were closed somewhere */
				if (!commandAcceptorDone)
					Msg.error(e);
				else
					Msg.debug("got SocketExcption from close", new Object[] { e });
				return;
			} finally {
				Util.close(commandPortServer);
				Msg.debug("Command port done on {0}", new Object[] { Integer.valueOf(commandPort) });
			}
		}

		private void processCommands(Socket s) throws IOException, StreamBaseException {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = s.getInputStream();
				out = s.getOutputStream();
				BufferedReader bufIn = new BufferedReader(new InputStreamReader(in));
				BufferedWriter bufOut = new BufferedWriter(new OutputStreamWriter(out));
				String command;
				// After a command that shuts down the command port, this loop ends once that
				// command's reply is written.
				while (!commandAcceptorDone && (command = bufIn.readLine()) != null) {
					// Blank lines get no reply.
					if (command.length() > 0) {
						Msg.debug("Got command: {0}", new Object[] { command });
						Callable<String[]> callable = commands.get(command);
						String[] results = null;
						if (callable == null) {
							results = new String[] { "no such command: " + command };
						} else {
							try {
								results = callable.call();
							} catch (Exception e) {
								String msg = Msg.format("Command: {0} failed: {1}", new Object[] { command, e });
								Msg.debug(msg);
								results = new String[] { msg };
							}
						}
						// Each result line ends with CRLF, and the flush after each command lets
						// the client read the reply before it sends the next line.
						for (String r : results) {
							bufOut.write(r, 0, r.length());
							bufOut.write("\r\n");
						}
						bufOut.flush();
					}
				}
			} finally {
				Util.close(in);
				Util.close(out);
			}
		}

		public void shutdown() {
			Util.close(commandPortServer);
			interrupt();
		}
	}

	/**
	 * Connects to the host and port with a socket and starts two proxy threads to handle the data flow.
	 * 
	 */
	private class ClientHandler {
		private final SocketAddress remoteAddress;
		private final Proxy from;
		private final Proxy to;

		private class Proxy extends Thread {
			private final Socket inSock;
			private final Socket outSock;
			private InputStream in;
			private OutputStream out;

			private class WaitOnTrue {
				private boolean wait = false;

				synchronized void waitOnTrue() throws InterruptedException {
					while (wait) {
						wait(1000);
					}
				}

				synchronized void setWait(boolean newState) {
					Msg.debug("setwait: {0}: {1}",
							new Object[] { ClientHandler.this.remoteAddress, Boolean.valueOf(newState) });
					wait = newState;
					notifyAll();
				}
			}

			private final WaitOnTrue hangConnection = new WaitOnTrue();
			private boolean proxyDone = false;

			private Proxy(Socket inSocket, Socket outSocket) throws IOException {
				super(Msg.format("Proxy from: {0} to: {1}", inSocket.getRemoteSocketAddress(), outSocket
						.getRemoteSocketAddress().toString()));
				inSock = inSocket;
				outSock = outSocket;
				in = inSock.getInputStream();
				out = outSock.getOutputStream();
				// The global hang flag is read here, so connections accepted while hung start out
				// suspended and pass no traffic until unHangConnections.
				if (hangConnections.get())
					hangConnection();
			}

			@Override
			public void run() {
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead;
					Msg.debug("starting proxy from: {0} to: {1}", new Object[] { inSock, outSock });
					while (!clientAcceptorDone && !proxyDone) {
						try {
							// The hang only takes effect between reads. A read already blocked
							// completes and its data is still written before the proxy stops.
							hangConnection.waitOnTrue();
						} catch (InterruptedException e) { /* ignored */
						}
						if (clientAcceptorDone || proxyDone)
							return;
						// Local copies are taken because shutdown() nulls in and out from another
						// thread. A null input gives a zero-byte pass, and the loop then exits on
						// proxyDone.
						InputStream tmpIn = in;
						OutputStream tmpOut = out;
						bytesRead = tmpIn == null ? 0 : tmpIn.read(buffer);
						if (bytesRead == -1) // EOF
							return;
						// Once stopConnections has run, bytes already read are dropped rather than
						// forwarded.
						if (!clientAcceptorDone && bytesRead > 0 && tmpOut != null) {
							tmpOut.write(buffer, 0, bytesRead);
						}
					}
				} catch (IOException e) {
					// debugLogging a SocketException and Socket closed total noise.
					if (e.getMessage() == null)
						Msg.error(e);
					else if (!e.getMessage().toLowerCase().contains("closed"))
						Msg.error(e);
				} finally {
					// Closing a socket's stream closes the socket itself, so when one direction
					// ends it closes both sockets. The opposite proxy's blocked read then fails
					// with a "closed" message, which is not logged, and both directions wind down
					// together.
					Util.close(in);
					Util.close(out);
					// Each direction counts down once. The second proxy to finish removes the
					// handler from the clients map.
					proxyDone();
				}
			}

			public void shutdown() {
				proxyDone = true;
				Util.close(in);
				Util.close(out);
				in = null;
				out = null;
				interrupt();
			}

			public void hangConnection() {
				hangConnection.setWait(true);
			}

			public void unHangConnection() {
				hangConnection.setWait(false);
			}

		}

		/**
		 * One count for each proxy direction.
		 */
		private final CountDownLatch countDown = new CountDownLatch(2);

		private ClientHandler(Socket s) throws UnknownHostException, IOException {
			Socket toHost = null;
			try {
				// Handlers are keyed by client address. A second connection from the same address
				// would replace the first in the map.
				remoteAddress = s.getRemoteSocketAddress();
				toHost = new Socket(host, hostPort);
				Msg.debug("created toHostsocket: {0}", new Object[] { toHost });
				from = new Proxy(s, toHost);
				to = new Proxy(toHost, s);
				// The handler is registered before either proxy starts, so a proxy that ends at
				// once cannot try to remove an entry that is not yet there.
				addClient();
				from.start();
				to.start();
			} catch (IOException e) {
				// Both sockets are closed, so the client sees its connection end. The original
				// exception is kept as the cause, and the message adds the target host and port.
				Util.close(s);
				Util.close(toHost);
				throw new IOException(Msg.format("Exception connecting to: {0}:{1}", host, hostPort), e);
			}
		}

		void hangConnection() {
			from.hangConnection();
			to.hangConnection();
		}

		void unHangConnection() {
			from.unHangConnection();
			to.unHangConnection();
		}

		void addClient() {
			Interceptor.this.clients.put(remoteAddress, this);
		}

		void proxyDone() {
			countDown.countDown();
			if (countDown.getCount() == 0)
				removeClient();
		}

		void removeClient() {
			Interceptor.this.clients.remove(remoteAddress);
		}

		public void shutdown() {
			try {
				from.shutdown();
				// Each step is guarded separately, so a failure stopping one direction still lets
				// the other be stopped.
				Util.join(from);
			} catch (Throwable t) { /* squash */
			}
			try {
				to.shutdown();
				Util.join(to);
			} catch (Throwable t) { /* squash */
			}
		}
	}

	/**
	 * Create an interceptor that redirects connections on localhost
	 * 
	 * @param listenPort
	 * @param hostPort
	 * @throws IOException
	 */
	public Interceptor(int listenPort, int hostPort) throws IOException {
		this(listenPort, "localhost", hostPort, NO_COMMAND_PORT);
	}

	/**
	 * Create an interceptor that connects to the specified host and port
	 * 
	 * @param listenPort
	 *            Local port on which to start accepting connections
	 * @param host
	 *            Remote host to connect to
	 * @param hostPort
	 *            Port on remote host to reconnect to
	 * @param commandPort
	 *            Open up a port to listen for commands to control the interceptor. NO_COMMAND_PORT will omit command
	 *            port. Use
	 *            {@link #startConnections()} to setup the interceptor to connect remote host:port without a commandport.
	 * @throws IOException
	 */
	public Interceptor(int listenPort, String host, int hostPort, int commandPort) throws IOException {
		this.listenPort = listenPort;
		this.hostPort = hostPort;
		this.host = host;
		this.commandPort = commandPort;
	}

	/**
	 * Start the command port if it is not already running.
	 * 
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public void startCommandPort() throws IOException, StreamBaseException {
		if (commandPort != NO_COMMAND_PORT) {
			// The lock keeps two callers from both creating a processor. The wait for the thread
			// happens outside it.
			synchronized (lock) {
				if (commandPortProcessor != null)
					throw new StreamBaseException("Command Port Processor already running");
				commandAcceptorDone = false;
				commandPortProcessor = new CommandPortProcessor(commandPort);
				commandPortProcessor.start();
			}
			try {
				commandPortProcessor.threadRunning.await();
			} catch (InterruptedException e) {
				Msg.debug(e);
			}
		}
	}

	/**
	 * tell the CommandPort thread to go away (if its running). Note we may be called from the command port thread, so
	 * shutdownCommandPort shuts down Accepting socket connections. The processCommands method must detect shutdown
	 * itself.
	 */
	public String shutdownCommandPort() {
		synchronized (lock) {
			// The flag is set before the socket closes so run() logs the resulting exception at
			// debug only. It also ends the processCommands loop when "shutdown" arrives on the
			// command connection itself.
			commandAcceptorDone = true;
			if (commandPortProcessor == null) {
				return "CommandPort not running";
			}
			commandPortProcessor.shutdown();
			// Clearing the field lets startCommandPort start a new processor later.
			commandPortProcessor = null;
			return "CommandPort shutdown";
		}
	}

	/**
	 * closes the server socket, causing the thread to be terminated, and shuts down all client connections.
	 */
	public synchronized String stopConnections() {
		Msg.debug("stopConnections");
		// This is set even when no acceptor exists. It also makes every running proxy leave its
		// loop at its next pass.
		clientAcceptorDone = true;
		if (acceptor == null) {
			String msg = "interceptor not running";
			Msg.debug(msg);
			return msg;
		}
		acceptor.shutdown();
		// Joining ensures no new handler is added while the existing ones are shut down below.
		Util.join(acceptor);
		acceptor = null;
		String msg = Msg.format("stopping interceptor with: {0} clients on port {1} to: {2}:{3}", new Object[] {
				Integer.valueOf(clients.size()), String.valueOf(listenPort), host, String.valueOf(hostPort) });
		for (ClientHandler ch : clients.values())
			try {
				ch.shutdown();
			} catch (Exception e) { /* squash */
				Msg.debug("exception caught shutting down client: {0}", new Object[] { e });
			}

		clients.clear();
		return msg;
	}

	/**
	 * Opens a server socket that accepts connections and spawns proxy threads for each connection to relay traffic.
	 * 
	 * @throws IOException
	 */
	public synchronized String startConnections() throws IOException {
		Msg.debug("startConnections");
		if (acceptor == null) {
			// This must be reset before start, or run() would exit its loop immediately after a
			// previous stop.
			clientAcceptorDone = false;
			// The port is bound here. If it is in use, IOException escapes and acceptor stays
			// null, so a later start can retry.
			acceptor = new ClientAcceptor(listenPort);
			acceptor.start();
			try {
				// Once this returns the port is already bound, so clients may connect even if the
				// thread has not yet reached accept().
				acceptor.threadRunning.await();
			} catch (InterruptedException e) {
				Msg.debug(e);
			}
			String msg = Msg.format("Interceptor listening for client connections on port {0} to: {1}:{2}",
					new Object[] { String.valueOf(listenPort), host, String.valueOf(hostPort) });
			Msg.debug(msg);
			return msg;
		} else {
			return "Acceptor already started";
		}
	}

	public int getListenPort() {
		return listenPort;
	}

	/**
	 * Existing clients are shut down at once. Listening resumes after msecs on a separate thread,
	 * and this call returns without waiting.
	 */
	public void reconnect(final int msecs) {
		Msg.debug("stopping server");
		stopConnections();
		Thread t = new Thread("reconnect after: " + msecs) {
			@Override
			public void run() {
				try {
					Thread.sleep(msecs);
				} catch (InterruptedException e) { /* ignore */
				}
				try {
					Msg.debug("starting server");
					startConnections();
				} catch (IOException e) {
					Msg.error("can't reconnect interceptor");
					Msg.error(e);
				}
			}
		};
		t.start();
	}

	public String[] hangConnections() throws InterruptedException {
		// The flag is set first so handlers created while this loop runs still start hung.
		hangConnections.set(true);
		List<String> result = new ArrayList<String>();
		result.add(Msg.format("Hanging connections on: {0} to: {1}:{2}",
				new Object[] { String.valueOf(listenPort), host, String.valueOf(hostPort) }));
		for (ClientHandler c : clients.values()) {
			c.hangConnection();
			result.add(Msg.format("Hanging connection: {0}",
					new Object[] { c.from.inSock.getRemoteSocketAddress().toString() }));
		}
		return result.toArray(new String[result.size()]);
	}

	public String[] killConnections() throws InterruptedException {
		List<String> result = new ArrayList<String>();
		result.add(Msg.format("Killing connections on: {0} to: {1}:{2}",
				new Object[] { String.valueOf(listenPort), host, String.valueOf(hostPort) }));
		// This snapshot is iterated because the handlers remove themselves from clients as their
		// proxies finish.
		List<ClientHandler> cs = new ArrayList<ClientHandler>(clients.values());
		for (ClientHandler c : cs) {
			result.add(Msg.format("Killing connection: {0}",
					new Object[] { c.from.inSock.getRemoteSocketAddress().toString() }));
			c.shutdown();
			// Removing an absent key does nothing, so it does not matter whether the proxies
			// already removed it.
			c.removeClient();
		}
		return result.toArray(new String[result.size()]);
	}

	public String[] unHangConnections() {
		hangConnections.set(false);
		List<String> result = new ArrayList<String>();
		result.add(Msg.format("UnHanging connections on: {0} to: {1}:{2}",
				new Object[] { String.valueOf(listenPort), host, String.valueOf(hostPort) }));
		for (ClientHandler c : clients.values()) {
			c.unHangConnection();
			result.add(Msg.format("Unhanging connection: {0}",
					new Object[] { c.from.inSock.getRemoteSocketAddress().toString() }));
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public void close() {
		// shutdownCommandPort takes the same lock again. This is allowed because Java monitors are
		// reentrant.
		synchronized (lock) {
			shutdownCommandPort();
			stopConnections();
		}
	}

	/**
	 * Listen on listenport and redirect traffic to host:port optionally listen on commandport too:
	 * 
	 * <pre>
	 * interceptor &lt;listenport&gt; &lt;host&gt; &lt;port&gt; [&lt;commandport&gt;]
	 * </pre>
	 * 
	 * @param args
	 *            in the order listed above.
	 */
	public static void main(String[] args) {
		if (args.length < 3 || args.length > 4) {
			System.err.println("Usage: interceptor listenport remotehost remoteport [commandport]");
			System.exit(1);
		}
		Interceptor interceptor = null;
		try {
			int listenPort = Integer.parseInt(args[0]);
			String remoteHost = args[1];
			int remotePort = Integer.parseInt(args[2]);
			int commandPort = args.length == 4 ? Integer.parseInt(args[3]) : NO_COMMAND_PORT;
			interceptor = new Interceptor(listenPort, remoteHost, remotePort, commandPort);
			// Without a command port, forwarding starts immediately. With one, only the command
			// port starts, and forwarding waits for a "start" command.
			if (commandPort == NO_COMMAND_PORT)
				interceptor.startConnections();
			else
				interceptor.startCommandPort();
		} catch (Exception e) {
			System.out.println(Msg.format("Interceptor error: {0}", new Object[] { e }));
			Util.close(interceptor);
			System.exit(1);
		}
	}
}
