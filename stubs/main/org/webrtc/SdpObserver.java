/* Stand-in for libwebrtc's org.webrtc.SdpObserver (Android SDK). */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
