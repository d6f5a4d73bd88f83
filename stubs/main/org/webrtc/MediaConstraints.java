/* Stand-in for libwebrtc's org.webrtc.MediaConstraints (Android SDK); an empty constraint set. */
package org.webrtc;

public class MediaConstraints {
}
