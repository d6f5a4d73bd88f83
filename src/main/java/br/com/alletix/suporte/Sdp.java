/*
 * Implements every SdpObserver callback as a no-op, so subclasses override only the callbacks they
 * need.
 */
package br.com.alletix.suporte;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

// Observador mínimo de SDP.
public class Sdp implements SdpObserver {
  public void onCreateSuccess(SessionDescription sdp) {
  }
  public void onCreateFailure(String error) {
  }
  public void onSetSuccess() {
  }
  public void onSetFailure(String error) {
  }
}
