package com.npcfuture.client;

/** Stand-in for the NPC SDK client's socket event listener. */
public interface ISocketEventListener {
    void onEvents(a_2 state);

    /** A connection state. It equals another state or a String of the same name ("CONNECT_CLOSED"). */
    final class a_2 {
        public static final a_2 CONNECTED = new a_2("CONNECTED");
        /** The connection failed, was lost or was closed by the server. */
        public static final a_2 CONNECT_CLOSED = new a_2("CONNECT_CLOSED");

        private final String name;

        private a_2(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            return other == this || name.equals(other instanceof a_2 ? ((a_2) other).name : other);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
