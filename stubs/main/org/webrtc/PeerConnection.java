/*
 * Stand-in for libwebrtc's org.webrtc.PeerConnection (Android SDK), for DirectLink only.
 * No WebRTC here: createOffer and the set calls complete at once through their observers, the
 * offer is a short placeholder SDP, gathering reports COMPLETE right after setLocalDescription,
 * and the data channels never open, so DirectLink falls back to the relay after its timeout.
 */
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public enum SignalingState {}            // parameter types only
    public enum IceConnectionState {}
    public enum IceGatheringState { COMPLETE }
    public enum PeerConnectionState { FAILED, CLOSED }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        void onConnectionChange(PeerConnectionState state);
    }

    private final Observer observer;
    private SessionDescription local;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\r\ns=stand-in\r\nt=0 0\r\n"));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        local = description;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        sdpObserver.onSetSuccess();
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public void close() {
    }

    public void dispose() {
    }
}
