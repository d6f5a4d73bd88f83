/*
 * Stand-in for libwebrtc's org.webrtc.DataChannel (Android SDK), for DirectLink only.
 * No WebRTC here: the channel never opens (state() stays CONNECTING) and send returns false.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN }

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
    }

    public void unregisterObserver() {
    }

    public State state() {
        return State.CONNECTING;
    }

    public boolean send(Buffer buffer) {
        return false;
    }

    public void close() {
    }

    public void dispose() {
    }
}
