// Stand-in for the server API's constants: a server's leadership status.
package com.melnodor.sb;

public class Constants {

    public enum LeadershipStatus {
        LEADER, NON_LEADER;

        /** The status named by the text, ignoring case and with '-' for '_'. */
        public static LeadershipStatus decode(String text) {
            try {
                return valueOf(text.trim().toUpperCase().replace('-', '_'));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("not a leadership status: " + text + " (LEADER or NON_LEADER)");
            }
        }
    }
}
