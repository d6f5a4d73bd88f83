/* Stand-in for libwebrtc's org.webrtc.SessionDescription (Android SDK): the type and the SDP text. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) {
        this.description = description;
    }
}
