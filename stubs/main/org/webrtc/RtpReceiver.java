/* Stand-in for libwebrtc's org.webrtc.RtpReceiver (Android SDK); a type only. */
package org.webrtc;

public class RtpReceiver {
}
