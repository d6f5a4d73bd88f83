/* Stand-in for libwebrtc's org.webrtc.MediaStream (Android SDK); a type only. */
package org.webrtc;

public class MediaStream {
}
