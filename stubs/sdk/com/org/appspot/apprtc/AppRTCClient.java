/*
 * Stand-in for AppRTC's AppRTCClient (org.appspot.apprtc, under the vendor's package name), which
 * no registry serves: the signalling client interface and the values it passes.
 */
package com.org.appspot.apprtc;

import java.util.List;

import yx.wbr.IC;
import yx.wbr.SD;

public interface AppRTCClient {

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SD sdp);

    void sendAnswerSdp(SD sdp);

    void sendLocalIceCandidate(IC candidate);

    void disconnectFromRoom();

    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
        }
    }

    /** What joining the room tells: the role, and the peer's offer and candidates already there. */
    class SignalingParameters {
        public final boolean initiator;
        public final String clientId;
        public final SD offerSdp;
        public final List<IC> iceCandidates;

        public SignalingParameters(boolean initiator, String clientId, SD offerSdp, List<IC> iceCandidates) {
            this.initiator = initiator;
            this.clientId = clientId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    interface SignalingEvents {
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SD sdp);

        void onRemoteIceCandidate(IC candidate);

        void onChannelClose();

        void onChannelError(String description);
    }
}
