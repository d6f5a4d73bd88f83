/* Stand-in for libwebrtc's org.webrtc.IceCandidate (Android SDK); a type only. */
package org.webrtc;

public class IceCandidate {
}
