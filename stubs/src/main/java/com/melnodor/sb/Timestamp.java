// Stand-in for the server API's timestamp: milliseconds since the epoch, shown in local time.
package com.melnodor.sb;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamp implements java.io.Serializable, Comparable<Timestamp> {
    private static final long serialVersionUID = 1L;

    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private final long msecs;

    public Timestamp(long msecs) {
        this.msecs = msecs;
    }

    public Timestamp(Date date) {
        this(date.getTime());
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public long toMsecs() {
        return msecs;
    }

    @Override
    public int compareTo(Timestamp o) {
        return Long.compare(msecs, o.msecs);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).msecs == msecs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(msecs);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(FORMAT).format(new Date(msecs));
    }
}
