/*
 * Stand-in for AppRTC's WebSocketRTCClient (org.appspot.apprtc, under the vendor's package name),
 * which no registry serves. It reaches no room server: the room the device names (XMPP 59
 * room_url and room_id) is kept in this process, together with the device's end of the call. The
 * device opened the room and left its offer and ICE candidates there before naming it, so the app
 * joins as the second party (not the initiator) and answers. A room takes one app client.
 */
package com.org.appspot.apprtc;

import com.org.appspot.apprtc.util.LooperExecutor;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yx.wbr.IC;
import yx.wbr.SD;

public class WebSocketRTCClient implements AppRTCClient {

    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    /** Rooms with an app client in them, by room URL and id. */
    private static final Map<String, WebSocketRTCClient> ROOMS = new HashMap<String, WebSocketRTCClient>();

    private final SignalingEvents events;
    private final LooperExecutor executor;
    private ConnectionState state = ConnectionState.NEW;
    private String roomKey;
    private DevicePeer device;

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
        executor.requestStart();
    }

    @Override
    public void connectToRoom(final RoomConnectionParameters connectionParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal(connectionParameters);
            }
        });
    }

    private void connectToRoomInternal(RoomConnectionParameters params) {
        if (params.roomUrl == null || params.roomUrl.isEmpty() || params.roomId == null || params.roomId.isEmpty()) {
            reportError("Invalid room: '" + params.roomUrl + "' '" + params.roomId + "'");
            return;
        }
        String host;
        try {
            host = new URI(params.roomUrl).getHost();
        } catch (URISyntaxException e) {
            host = null;
        }
        if (host == null) {
            reportError("Invalid room URL: " + params.roomUrl);
            return;
        }
        String key = params.roomUrl + "/" + params.roomId;
        synchronized (ROOMS) {
            if (ROOMS.containsKey(key)) {
                reportError("Room is full: " + params.roomId);
                return;
            }
            ROOMS.put(key, this);
        }
        roomKey = key;
        device = new DevicePeer(params.roomId, host);
        state = ConnectionState.CONNECTED;
        String clientId = String.valueOf(new SecureRandom().nextInt(100000000));
        events.onConnectedToRoom(new SignalingParameters(false, clientId, device.offer, device.candidates));
    }

    @Override
    public void sendOfferSdp(final SD sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }
                // The device has offered already; two offers in one room cannot be matched.
                reportError("Unexpected offer: the device has made the offer in room " + roomKey);
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SD sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.CONNECTED) {
                    reportError("Sending answer SDP in non connected state.");
                    return;
                }
                if (!device.acceptAnswer(sdp)) {
                    reportError("The device refused the answer.");
                }
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IC candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (state != ConnectionState.CONNECTED) {
                    reportError("Sending ICE candidate in non connected state.");
                    return;
                }
                device.appCandidates.add(candidate);
            }
        });
    }

    @Override
    public void disconnectFromRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ROOMS) {
                    if (roomKey != null && ROOMS.get(roomKey) == WebSocketRTCClient.this) {
                        ROOMS.remove(roomKey);
                    }
                }
                state = ConnectionState.CLOSED;
                executor.requestStop();
            }
        });
    }

    private void reportError(String description) {
        if (state != ConnectionState.ERROR) {
            state = ConnectionState.ERROR;
            events.onChannelError(description);
        }
    }

    /** The device's end of the call: it sends its camera and audio, and takes the app's audio. */
    private static class DevicePeer {
        final SD offer;
        final List<IC> candidates = new ArrayList<IC>();
        final List<IC> appCandidates = new ArrayList<IC>();
        SD answer;

        DevicePeer(String roomId, String host) {
            long sessionId = roomId.hashCode() & 0x7fffffffL;
            offer = new SD(SD.Type.OFFER, "v=0\r\n"
                    + "o=- " + sessionId + " 2 IN IP4 " + host + "\r\n"
                    + "s=" + roomId + "\r\n"
                    + "t=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"
                    + "a=mid:audio\r\n"
                    + "a=sendrecv\r\n"
                    + "a=rtpmap:111 opus/48000/2\r\n"
                    + "a=rtpmap:0 PCMU/8000\r\n"
                    + "m=video 9 UDP/TLS/RTP/SAVPF 100 107\r\n"
                    + "a=mid:video\r\n"
                    + "a=sendonly\r\n"
                    + "a=rtpmap:100 VP8/90000\r\n"
                    + "a=rtpmap:107 H264/90000\r\n"
                    + "a=imageattr:* send [x=640,y=480]\r\n");
            candidates.add(new IC("audio", 0, "candidate:1 1 udp 41885439 " + host + " 3478 typ relay"));
            candidates.add(new IC("video", 1, "candidate:1 1 udp 41885439 " + host + " 3478 typ relay"));
        }

        /** An answer fits when it answers every media section of the offer. */
        boolean acceptAnswer(SD sdp) {
            if (sdp == null || sdp.type != SD.Type.ANSWER || count(sdp.description) != count(offer.description)) {
                return false;
            }
            answer = sdp;
            return true;
        }

        private static int count(String description) {
            int n = 0;
            for (String line : description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    n++;
                }
            }
            return n;
        }
    }
}
