/*
 * Listens for syslog datagrams on a UDP port and turns each one into an output tuple for the
 * owning adapter. `init` must run before `connect`. `connect` starts a `ConnectionMgr` thread that
 * opens the socket, receives packets and hands each decoded string to `processMessage`.
 * `processMessage` fills in the raw text and receipt time, then optionally parses the message. It
 * tries RFC 5424 first, then RFC 3164, then a bare priority. `disconnect` sets the thread's stop
 * flag and joins it. Status tuples report connect and disconnect events. A volatile `suspended`
 * flag, toggled from outside, drops incoming messages without closing the socket.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.syslog.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.syslog.schemas.SyslogOutputSchema;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of ISyslogManager. This class is responsible for creating the
 * socket connection, receiving syslog messages and sending tuples.
 */
public class SyslogManager implements ISyslogManager {
    /** Adapter that owns this SyslogManager object. */
    private SyslogInputAdapter adapter = null;

    /** Whether new messages will be ignored. */
    private volatile boolean suspended = false;

    /** Output schema for syslog tuples */
    private Schema schema = null;

    private static final String RFC5424_NIL = "-";
    private static final String RFC5424_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
    private final SimpleDateFormat rfc5424DateFormatter = new SimpleDateFormat(RFC5424_DATE_FORMAT);
    private static final String RFC3164_DATE_FORMAT = "yyyy MMM dd HH:mm:ss";
    private final SimpleDateFormat rfc3164DateFormatter = new SimpleDateFormat(RFC3164_DATE_FORMAT);

    // <prio>version timestamp hostname app-name procid msgid structured-data msg
    private String rfc5424 = "<([01-9]{1,3})>" // prio
            + "([1-9][01-9]{0,2}) " // version
            + "((\\-|[01-9]{4}\\-[01-9]{2}\\-[01-9]{2}T[01-9]{2}:[01-9]{2}:[01-9]{2}(?:\\.[01-9]{1,6}))((?:[Zz]|[\\+\\-][01-9]{2}:[01-9]{2})))? " // timestamp
            + "(\\-|[!-~]{1,255}) " // hostname
            + "(\\-|[!-~]{1,48}) " // app-name
            + "(\\-|[!-~]{1,128}) " // procid
            + "(\\-|[!-~]{1,32}) " // msgid
            + "((?:\\-|\\[[!-~]{1,32} (?:[!-~]{1,32}=\"[\\x00-\\xff]*?\"*)\\])+)" // structured-data
            + "(?s)(?: ([\\x00-\\xff]*|\\ufeff.*))?" // message
    ;
    // <prio>timestamp hostname message
    private String rfc3164 = "<([01-9]{1,3})>" // prio
            + "((?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) (?: [1-9]|[12][0-9]|3[01]) (?:[01][0-9]|2[0-3]):(?:[0-5][0-9]):(?:[0-5][0-9])) " // timestamp
            + "([!-~]+) " // hostname
            + "(?s)(.*)"; // msg
    /**
     * Capture groups are read by number in `parseRFC5424`: 1 prio, 2 version, 3 whole timestamp, 4
     * date-time with fraction, 5 zone offset, 6 hostname, 7 app-name, 8 procid, 9 msgid, 10
     * structured data, 11 message.
     */
    Pattern patRFC5424 = Pattern.compile(rfc5424);
    Pattern patRFC3164 = Pattern.compile(rfc3164);
    /**
     * Last-resort pattern: it accepts any text that merely starts with a 1–3 digit priority in
     * angle brackets, so only the priority fields get filled.
     */
    Pattern patPrioOnly = Pattern.compile("<([01-9]{1,3})>(?s)(.*)");
    /**
     * The name class `[!-<>-~]` is printable ASCII minus `=`, so the name stops at the first `=`.
     * The greedy `(.*)` takes everything up to the last quote as the value.
     */
    Pattern patRFC5424SDParam = Pattern.compile("([!-<>-~]{1,32})=\"(.*)\"");

    /** Connection manager sub-class (enqueuer thread processing raw tuples) */
    ConnectionMgr connectionMgr = null;

    /**
     * This class is instantiated to manage the socket connection and to
     * receive syslog messages.
     */
    public class ConnectionMgr extends Thread {
        /** Keeps track of whether the thread should continue running */
        private volatile boolean shouldRun = true;

        public ConnectionMgr(String name) {
            super(name);
        }

        @Override
        public void run() {
            // One buffer is allocated for the thread's lifetime and reused for every receive.
            int bufSize = 65535; //(max possible packet size for UDP)
            DatagramSocket socket = null;
            DatagramPacket packet = new DatagramPacket(new byte[bufSize], bufSize);
            packet.setLength(bufSize);
            try {
                try {
                    /** Create datagram (UDP) socket for listening */
                    socket = new DatagramSocket(adapter.getUdpPort());
                    /** Using a non-zero SO timeout allows us to shut down the connection */
                    socket.setSoTimeout(500);
                }
                catch (SocketException e) {
                    // When the port cannot be bound, an error is sent and the thread ends without
                    // entering the loop. The `finally` block still runs, but the socket is null
                    // there.
                    adapter.sendErrorOutput("Could not connect to UDP port " + adapter.getUdpPort());
                    //send "disconnected" status tuple
                    if (adapter.getAddStatusPort()) {
                        // This disconnected event comes from the thread itself; `disconnect()`
                        // sends another one later when called.
                        sendStatusTuple("event", "disconnected", new String[] { "Port: " + adapter.getUdpPort() });
                    }
                    return;
                }

                /** Log the established connection */
                if (adapter.logger.isInfoEnabled())
                    adapter.logger.info("Connected.");

                //send "connected" status tuple
                if (adapter.getAddStatusPort()) {
                    sendStatusTuple("event", "connected", new String[] { "Port: " + adapter.getUdpPort() });
                }

                /**
                 * Loop while enqueuer thread should run. On running out of data, just keep looping.
                 * Each datagram is handled as one complete (possibly multi-line) syslog message.
                 */
                while (shouldRun) {
                    try {
                        socket.receive(packet);
                        byte[] bytes = packet.getData();
                        // Only the received span (offset and length) is decoded as UTF-8, so stale
                        // bytes left in the buffer from a longer earlier packet are not included.
                        final String s = new String(bytes, packet.getOffset(), packet.getLength(), "UTF8");
                        // Any runtime exception thrown while processing, not only I/O errors,
                        // reaches the generic catch below and stops the thread.
                        processMessage(s);
                    }
                    catch (SocketTimeoutException ste) {
                        //ignored on purpose
                    }
                    catch (Exception e) {
                        /** Stop the thread on any other error */
                        if (adapter.logger.isDebugEnabled()) {
                            adapter.logger.debug("Enqueuer thread exiting: " + e.getLocalizedMessage());
                        }
                        return;
                    }
                }
            }
            finally {
                if (socket != null) {
                    // Closing here runs on every exit path: a stop request, an error return, or
                    // normal loop end.
                    socket.close();
                }
            }

            if (adapter.logger.isDebugEnabled()) {
                adapter.logger.debug("Enqueuer thread exiting");
            }
        }

        /**
         * Tells the enqueuer thread to stop ASAP. Note that this method returns immediately -- you
         * should call Thread.join() on the ConnectionMgr object to ensure shutdown.
         */
        public void disconnect() {
            // The flag is checked once per loop pass, and `receive` times out every 500 ms. So the
            // thread notices the request within about half a second plus the time to process any
            // message in hand.
            shouldRun = false;
        }
    }

    /**
     * Throws a StreamBaseException if there is an error during initialization.
     */
    @Override
    public void init(final SyslogInputAdapter owner) throws StreamBaseException {
        adapter = owner;
        schema = adapter.getSyslogOutputSchema();
    }

    /**
     * Starts a new connection manager thread.
     * 
     * @throws IOException
     * @throws StreamBaseException
     */
    @Override
    public void connect() throws StreamBaseException, IOException {
        if (adapter.logger.isInfoEnabled()) {
            adapter.logger.info("Connecting to port " + adapter.getUdpPort() + "...");
        }

        try {
            // Waits up to 3 seconds for a previous manager thread to end before replacing it. An
            // interrupt during the wait is swallowed and the new thread starts anyway.
            if (connectionMgr != null)
                connectionMgr.join(3000);
        }
        catch (InterruptedException e) {
        }

        //Always recreate the connection manager
        connectionMgr = new ConnectionMgr(adapter.getName() + " enqueuer thread");
        // `connectionMgr` now points at the new thread, so a later `disconnect` only stops this
        // one.
        connectionMgr.start();
    }

    @Override
    public void disconnect() throws StreamBaseException, IOException {
        if (connectionMgr != null) {
            connectionMgr.disconnect();
            try {
                // Waits up to 5 seconds, which is long enough for the 500 ms receive timeout to
                // expire and let the loop see the cleared flag. An interrupt is swallowed, and the
                // method carries on to log and send status.
                connectionMgr.join(5000);
            }
            catch (InterruptedException e) {
            }
        }

        if (adapter.logger.isInfoEnabled()) {
            adapter.logger.info("Disconnected.");
        }

        //send "disconnected" status tuple
        if (adapter.getAddStatusPort()) {
            // The disconnected event is sent whether or not a thread was running or actually
            // stopped within the join timeout.
            sendStatusTuple("event", "disconnected", new String[] { "Port: " + adapter.getUdpPort() });
        }
    }

    /**
     * Receives raw syslog messages and parses them, if configured to do so. Sends an output tuple.
     * 
     * @param msg Raw syslog message.
     */
    public void processMessage(final String msg) {
        // Trace logging happens before the suspend check, so messages dropped while suspended are
        // still traced.
        if (adapter.logger.isTraceEnabled()) {
            adapter.logger.trace("Received syslog message: " + msg);
        }

        if (suspended) {
            return;
        }

        try {
            // Raw text and receipt time are always set, even when parsing is off or no format
            // matches. Parsed fields stay unset in those cases.
            final Tuple t = schema.createTuple();
            t.setString(SyslogOutputSchema.FIELDIDX_RAW, msg);
            t.setTimestamp(SyslogOutputSchema.FIELDIDX_RECEIPTTIME, Timestamp.now());

            if (adapter.getParseIncomingMessages()) {
                parseSyslogMsg(msg, t);
            }

            if (adapter.logger.isDebugEnabled()) {
                adapter.logger.debug("Sending tuple: " + t.toString());
            }
            // `TupleException` is caught before `StreamBaseException`. Both are logged and
            // reported on the error output, and neither stops the receive loop.
            adapter.sendOutputAsync(0, t);
        }
        catch (TupleException e) {
            String m = "Error creating tuple for syslog message";
            adapter.logger.error(m, e);
            adapter.sendErrorOutput(m + e.getLocalizedMessage());
        }
        catch (StreamBaseException e) {
            String m = "Error sending tuple for syslog message";
            adapter.logger.error(m, e);
            adapter.sendErrorOutput(m + e.getLocalizedMessage());
        }
    }

    private void parseSyslogMsg(final String msg, final Tuple t) throws StreamBaseException {
        //try parsing as RFC 5424 message...

        if (parseRFC5424(msg, t)) {
            return;
        }
        if (parseRFC3164(msg, t)) {
            return;
        }

        Matcher m = patPrioOnly.matcher(msg);
        if (!m.matches()) {
            return;
        }
        // Reached only when neither full format matched. Only prio, facility and severity are set.
        parsePrio(m.group(1), t);
    }

    private boolean parseRFC5424(final String msg, final Tuple t) throws StreamBaseException {
        Matcher m = patRFC5424.matcher(msg);
        if (!m.matches())
            return false;

        parsePrio(m.group(1), t);

        // Version defaults to 1, but the regex makes group 2 mandatory, so the parsed value always
        // replaces it on a match.
        int version = 1;
        String versionString = m.group(2);
        if (versionString != null && versionString.trim().length() > 0) {
            version = Integer.parseInt(versionString);
        }

        // THE FOLLOWING IS VERSION 1 SPECIFIC: modify the tuple and return false if not adhering to version 1
        if (version != 1) {
            // Returning false after `parsePrio` has already run sends the message on to the RFC
            // 3164 and prio-only attempts, which may overwrite the prio fields.
            return false;
        }

        if (m.group(3) != null && m.group(4) != null) {
            try {
                // The formatter reads milliseconds: the fraction is padded or cut to three digits.
                String time = (m.group(4) + "00").replaceFirst("(\\.[0-9]{3})[0-9]*$", "$1") + "GMT";
                if (!m.group(3).endsWith("Z")) {
                    // A numeric offset such as `-07:00` is appended, giving `...GMTz-07:00`-style
                    // text like `...15.003GMT-07:00`. The formatter's `z` reads this as a
                    // GMT-based zone. For a `Z` suffix the text stays plain GMT.
                    time = time + m.group(5);
                }
                // A parse failure only leaves the TS field unset. The rest of the message is still
                // parsed.
                Date dt = rfc5424DateFormatter.parse(time);
                t.setTimestamp(SyslogOutputSchema.FIELDIDX_TS, new Timestamp(dt));
            }
            catch (ParseException e) {
                //No timestamp at all given, not much we can do about that
            }
        }

        String hostname = m.group(6);
        // The RFC 5424 NIL value "-" leaves the field unset rather than storing a dash. The same
        // rule applies to app-name, procid and msgid below.
        if (hostname != null && !hostname.trim().equals(RFC5424_NIL)) {
            t.setString(SyslogOutputSchema.FIELDIDX_HOSTNAME, hostname);
        }

        String appname = m.group(7);
        if (appname != null && !appname.trim().equals(RFC5424_NIL)) {
            t.setString(SyslogOutputSchema.FIELDIDX_APPNAME, appname);
        }

        String procID = m.group(8);
        if (procID != null && !procID.trim().equals(RFC5424_NIL)) {
            t.setString(SyslogOutputSchema.FIELDIDX_PROCID, procID);
        }

        String msgID = m.group(9);
        if (msgID != null && !msgID.trim().equals(RFC5424_NIL)) {
            t.setString(SyslogOutputSchema.FIELDIDX_MSGID, msgID);
        }

        String sd = m.group(10);
        if (sd != null && !sd.trim().equals(RFC5424_NIL)) {

            // Elements are split where a closing quote's bracket meets the next element's.
            String[] elements = sd.split("^\\[|(?<=\")\\]\\[|\\]$");
            ArrayList<Tuple> elemList = new ArrayList<Tuple>();
            for (String sdelem : elements) {

                if (sdelem != null && sdelem.trim().length() != 0) {
                    Tuple tElem = SyslogOutputSchema.SDELEM_SCHEMA.createTuple();

                    ArrayList<Tuple> paramList = new ArrayList<Tuple>();

                    // A space splits only before a param name, so values may hold spaces.
                    String[] sdparams = sdelem.split(" (?=[!-<>-~]{1,32}=\")");
                    for (String param : sdparams) {
                        if (param.trim().length() != 0) {

                            Matcher sdparamMatcher = patRFC5424SDParam.matcher(param);
                            if (sdparamMatcher.matches()) {
                                Tuple tParam = SyslogOutputSchema.SDPARAM_SCHEMA.createTuple();
                                tParam.setString(SyslogOutputSchema.SDPARAM_FIELDIDX_NAME, sdparamMatcher.group(1));
                                tParam.setString(SyslogOutputSchema.SDPARAM_FIELDIDX_VAL, sdparamMatcher.group(2));
                                paramList.add(tParam);
                            }
                            else {
                                // A piece that is not `name="value"` is taken as the element ID.
                                // If several such pieces exist, the last one wins.
                                tElem.setString(SyslogOutputSchema.SDELEM_FIELDIDX_ID, param);
                            }
                        }
                    }
                    // An element with no params still gets an empty list and is added to the
                    // output.
                    tElem.setList(SyslogOutputSchema.SDELEM_FIELDIDX_PARAMS, paramList);
                    elemList.add(tElem);
                }
            }
            t.setList(SyslogOutputSchema.FIELDIDX_SD, elemList);
        }

        String message = m.group(11);
        if (message != null && message.trim().length() > 0) {
            // The byte order mark allowed before an RFC 5424 UTF-8 message is removed from the
            // stored text.
            if (message.startsWith("\ufeff")) {
                message = message.substring(1);
            }
            // A message that is empty or only whitespace leaves the MSG field unset.
            t.setString(SyslogOutputSchema.FIELDIDX_MSG, message);
        }
        return true;
    }

    private boolean parseRFC3164(final String msg, final Tuple t) throws StreamBaseException {
        Matcher m = patRFC3164.matcher(msg);
        if (!m.matches())
            return false;

        parsePrio(m.group(1), t);

        String tsString = m.group(2);
        try {
            // RFC 3164 timestamps carry no year, so the current year from `Calendar` is prepended
            // to match the `yyyy MMM dd HH:mm:ss` pattern.
            Date dt = rfc3164DateFormatter.parse(String.format("%d %s", Calendar.getInstance().get(Calendar.YEAR),
                    tsString));
            t.setTimestamp(SyslogOutputSchema.FIELDIDX_TS, new Timestamp(dt));
        }
        catch (ParseException e) {
            //No timestamp at all given, not much we can do about that
        }

        String hostname = m.group(3);
        if (hostname != null) {
            // The regex requires a hostname group, so this is always set on a match. No NIL check
            // is applied, unlike RFC 5424.
            t.setString(SyslogOutputSchema.FIELDIDX_HOSTNAME, hostname);
        }

        String message = m.group(4);
        if (message != null && message.trim().length() > 0) {
            t.setString(SyslogOutputSchema.FIELDIDX_MSG, message);
        }
        return true;
    }

    private void parsePrio(final String msg, final Tuple t) throws StreamBaseException {
        // Input is always 1–3 digits from a regex group, so parsing cannot fail, though values up
        // to 999 are accepted without a range check.
        int prio = Integer.parseInt(msg);
        t.setInt(SyslogOutputSchema.FIELDIDX_PRIO, prio);
        // Worked example: prio 165 gives facility 165 >> 3 = 20 and severity 165 & 7 = 5. Prio 34
        // gives facility 4 and severity 2.
        t.setInt(SyslogOutputSchema.FIELDIDX_FACILITY, prio >> 3);
        t.setInt(SyslogOutputSchema.FIELDIDX_SEVERITY, prio & 0x07);
    }

    private void sendStatusTuple(final String type, final String action, final String[] info) {
        final int port = adapter.getStatusPort();
        // A status port of -1 means no status port is configured, so the event is dropped
        // silently.
        if (port == -1)
            return;

        try {
            final Tuple t = adapter.getOutputSchema(port).createTuple();
            t.setString(StatusOutputSchema.FIELDIDX_TYPE, type);
            t.setString(StatusOutputSchema.FIELDIDX_ACTION, action);
            if (info != null) {
                // The array is wrapped with `Arrays.asList` to fill the INFO list field. A null
                // `info` leaves that field unset.
                t.setList(StatusOutputSchema.FIELDIDX_INFO, Arrays.asList(info));
            }
            adapter.sendOutput(port, t);
        }
        catch (StreamBaseException e) {
            // Send failures are only logged as a warning and never reach the caller, so connect
            // and disconnect proceed regardless.
            adapter.logger.warn("Error sending event tuple: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void resume() {
        // Takes effect on the next message the receive thread processes, because `suspended` is
        // volatile.
        suspended = false;
    }

    @Override
    public void suspend() {
        // The socket stays open while suspended. Datagrams are still read and traced, but no tuple
        // is built or sent.
        suspended = true;
    }
}
