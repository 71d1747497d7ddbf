/*
 * Stand-in for WebRTC's IceCandidate (org.webrtc.IceCandidate, renamed yx.wbr.IC in the vendor's
 * build), which no registry serves: one ICE candidate of a media section.
 */
package yx.wbr;

public class IC {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IC(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
