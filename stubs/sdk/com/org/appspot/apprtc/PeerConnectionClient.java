/*
 * Stand-in for AppRTC's PeerConnectionClient (org.appspot.apprtc, under the vendor's package name,
 * with the vendor's getAudioStatus/setAudioEnable), which no registry serves. It has no media
 * engine: it negotiates the SDP (answers the remote offer with the preferred codecs, or offers),
 * hands out one local host candidate per media section, reports ICE connected once both
 * descriptions and a remote candidate are in, and then renders the remote video as plain frames
 * of the size the remote SDP announces (a=imageattr ... send [x=W,y=H]) at the configured rate.
 */
package com.org.appspot.apprtc;

import android.content.Context;

import com.org.appspot.apprtc.util.LooperExecutor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLContext;

import yx.wbr.IC;
import yx.wbr.SD;
import yx.wbr.SR;
import yx.wbr.VR;

/**
 * Stands in for the media side of an AppRTC call. The factory, connection, offer, answer, remote
 * description, candidate and close calls are queued on one looper thread, which writes SDP text, a
 * fixed candidate and stats itself, while daemon timers drive stats and render plain frames. The
 * order the code needs is factory, then connection, then descriptions and candidates. A queued
 * step just returns, or reports a single error, when an earlier step has not run or has failed.
 */
public class PeerConnectionClient {

    private static final int DEFAULT_FPS = 15;
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"0", "PCMU/8000"}};
    private static final String[][] VIDEO_CODECS = {{"100", "VP8/90000"}, {"101", "VP9/90000"}, {"107", "H264/90000"}};
    private static final Pattern IMAGEATTR = Pattern.compile("send \\[x=(\\d+),y=(\\d+)\\]");

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth, int videoHeight,
                                        int videoFps, int videoStartBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                                        boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SD sdp);

        void onIceCandidate(IC candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(SR[] reports);

        void onPeerConnectionError(String description);
    }

    /** One media section ("m=" line and its attributes) of an SDP. */
    private static class Section {
        String media;
        String mid;
        String direction = "sendrecv";
        final List<String[]> codecs = new ArrayList<String[]>();
        int width;
        int height;
    }

    private final LooperExecutor executor;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    private VR.Callbacks localRender;
    private VR.Callbacks remoteRender;
    private boolean factoryCreated;
    private boolean connectionCreated;
    private boolean iceConnected;
    private boolean isError;
    private SD localSdp;
    private SD remoteSdp;
    private final List<IC> remoteCandidates = new ArrayList<IC>();
    private DatagramSocket socket;
    private Timer mediaTimer;
    private Timer statsTimer;
    private volatile boolean audioEnabled = true;
    private volatile boolean videoSourceStopped;
    private volatile VR.I420Frame remoteFrame;
    private volatile int framesReceived;

    public PeerConnectionClient() {
        executor = new LooperExecutor();
        executor.requestStart();
    }

    /** The stand-in renders without EGL, so the context may be null. */
    public void createPeerConnectionFactory(Context context, EGLContext renderEGLContext,
                                            final PeerConnectionParameters peerConnectionParameters,
                                            final PeerConnectionEvents events) {
        this.parameters = peerConnectionParameters;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (parameters == null) {
                    reportError("No peer connection parameters.");
                    return;
                }
                factoryCreated = true;
            }
        });
    }

    public void createPeerConnection(final VR.Callbacks localRender, final VR.Callbacks remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!factoryCreated || isError) {
                    reportError("Peerconnection factory is not created.");
                    return;
                }
                PeerConnectionClient.this.localRender = localRender;
                PeerConnectionClient.this.remoteRender = remoteRender;
                try {
                    // Unlike AppRTC, where the native ICE agent gathers candidates, this loopback
                    // socket on a free port only lends its address and port to the local
                    // candidate, and no media passes through it.
                    socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                } catch (SocketException e) {
                    reportError("Cannot open the media socket: " + e.getMessage());
                    return;
                }
                connectionCreated = true;
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!connectionCreated || isError) {
                    return;
                }
                setLocalDescription(new SD(SD.Type.OFFER, buildOffer()));
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!connectionCreated || isError) {
                    return;
                }
                if (remoteSdp == null || remoteSdp.type != SD.Type.OFFER) {
                    reportError("createAnswer: no remote offer.");
                    return;
                }
                // AppRTC asks the native peer connection for the answer; here it is written from
                // the remote offer's parsed sections and carries no ICE credentials or DTLS
                // fingerprint lines.
                setLocalDescription(new SD(SD.Type.ANSWER, buildAnswer(parse(remoteSdp.description))));
            }
        });
    }

    public void setRemoteDescription(final SD sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!connectionCreated || isError) {
                    return;
                }
                remoteSdp = sdp;
                checkIceConnected();
            }
        });
    }

    public void addRemoteIceCandidate(final IC candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!connectionCreated || isError) {
                    return;
                }
                remoteCandidates.add(candidate);
                checkIceConnected();
            }
        });
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (iceConnected && !isError) {
                                // AppRTC fills these reports from the native stack's getStats;
                                // here they hold only the remote frame size, the count of remote
                                // renders and the audio switch.
                                events.onPeerConnectionStatsReady(buildStats());
                            }
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /** Stops the local camera source; the remote video keeps coming. */
    public void stopVideoSource() {
        // AppRTC stops the camera capturer; here the flag only keeps the media timer from
        // rendering the local plain frame.
        videoSourceStopped = true;
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (mediaTimer != null) {
                    mediaTimer.cancel();
                    mediaTimer = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                connectionCreated = false;
                iceConnected = false;
                if (events != null) {
                    events.onPeerConnectionClosed();
                }
                executor.requestStop();
            }
        });
    }

    /** Whether the local audio track is on (sent to the peer). */
    public boolean getAudioStatus() {
        return audioEnabled;
    }

    public void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    private void setLocalDescription(SD sdp) {
        localSdp = sdp;
        events.onLocalDescription(sdp);
        // One fixed host candidate, the same text for every media section, stands in for the
        // candidates that the native ICE agent gathers and trickles in AppRTC.
        String candidate = "candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " "
                + socket.getLocalPort() + " typ host";
        List<Section> sections = parse(sdp.description);
        for (int i = 0; i < sections.size(); i++) {
            events.onIceCandidate(new IC(sections.get(i).mid, i, candidate));
        }
        checkIceConnected();
    }

    private void checkIceConnected() {
        if (iceConnected || localSdp == null || remoteSdp == null || remoteCandidates.isEmpty()) {
            return;
        }
        iceConnected = true;
        // AppRTC raises this when the native ICE state turns connected; here it fires once per
        // connection, on the first step that finds both descriptions and a remote candidate, and
        // nothing here ever calls onIceDisconnected.
        events.onIceConnected();
        startMedia();
    }

    /** Renders the remote video and, when this side sends video, the local camera as plain frames. */
    private void startMedia() {
        VR.I420Frame remote = null;
        VR.I420Frame local = null;
        for (Section section : parse(remoteSdp.description)) {
            if ("video".equals(section.media) && sends(section.direction) && section.width > 0 && section.height > 0) {
                remote = plainFrame(section.width, section.height, 128, 128, 128);
            }
        }
        for (Section section : parse(localSdp.description)) {
            if ("video".equals(section.media) && sends(section.direction)) {
                local = plainFrame(section.width, section.height, 16, 128, 128);
            }
        }
        remoteFrame = remote;
        final VR.I420Frame localFrame = local;
        int fps = parameters.videoFps > 0 ? parameters.videoFps : DEFAULT_FPS;
        mediaTimer = new Timer("PeerConnectionMedia", true);
        mediaTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                VR.I420Frame frame = remoteFrame;
                if (frame != null && remoteRender != null) {
                    remoteRender.renderFrame(frame);
                    framesReceived++;
                }
                if (localFrame != null && localRender != null && !videoSourceStopped) {
                    localRender.renderFrame(localFrame);
                }
            }
        }, 0, Math.max(1, 1000 / fps));
    }

    private SR[] buildStats() {
        double now = System.currentTimeMillis();
        VR.I420Frame frame = remoteFrame;
        return new SR[]{
                new SR("ssrc_video_recv", "ssrc", now, new SR.Value[]{
                        new SR.Value("googFrameWidthReceived", String.valueOf(frame == null ? 0 : frame.width)),
                        new SR.Value("googFrameHeightReceived", String.valueOf(frame == null ? 0 : frame.height)),
                        new SR.Value("framesDecoded", String.valueOf(framesReceived))}),
                new SR("ssrc_audio_send", "ssrc", now, new SR.Value[]{
                        new SR.Value("audioInputEnabled", String.valueOf(audioEnabled))})};
    }

    private String buildOffer() {
        StringBuilder sdp = sessionHeader();
        appendSection(sdp, "audio", "sendrecv", ordered(AUDIO_CODECS, parameters.audioCodec), 0, 0);
        int[] size = localVideoSize();
        appendSection(sdp, "video", parameters.videoCallEnabled ? "sendrecv" : "recvonly",
                ordered(VIDEO_CODECS, parameters.videoCodec), size[0], size[1]);
        return sdp.toString();
    }

    /** Answers each offered section with the preferred codec, or the first one offered. */
    private String buildAnswer(List<Section> offer) {
        StringBuilder sdp = sessionHeader();
        for (Section section : offer) {
            boolean audio = "audio".equals(section.media);
            String preferred = audio ? parameters.audioCodec : parameters.videoCodec;
            String[] codec = section.codecs.isEmpty() ? null : section.codecs.get(0);
            for (String[] offered : section.codecs) {
                if (preferred != null && offered[1].toLowerCase().startsWith(preferred.toLowerCase() + "/")) {
                    codec = offered;
                    break;
                }
            }
            boolean send = receives(section.direction) && (audio || parameters.videoCallEnabled);
            boolean receive = sends(section.direction);
            String direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
            int[] size = !audio && send ? localVideoSize() : new int[]{0, 0};
            List<String[]> codecs = new ArrayList<String[]>();
            if (codec != null) {
                codecs.add(codec);
            }
            sdp.append("m=").append(section.media).append(codec == null ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
            appendSectionBody(sdp, section.mid, direction, codecs, size[0], size[1]);
        }
        return sdp.toString();
    }

    private int[] localVideoSize() {
        if (parameters.videoWidth > 0 && parameters.videoHeight > 0) {
            return new int[]{parameters.videoWidth, parameters.videoHeight};
        }
        return new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
    }

    private static StringBuilder sessionHeader() {
        return new StringBuilder("v=0\r\no=- ").append(new SecureRandom().nextInt(Integer.MAX_VALUE))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void appendSection(StringBuilder sdp, String media, String direction, List<String[]> codecs,
                                      int width, int height) {
        sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF");
        appendSectionBody(sdp, media, direction, codecs, width, height);
    }

    private static void appendSectionBody(StringBuilder sdp, String mid, String direction, List<String[]> codecs,
                                          int width, int height) {
        for (String[] codec : codecs) {
            sdp.append(' ').append(codec[0]);
        }
        sdp.append("\r\na=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
        for (String[] codec : codecs) {
            sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
        }
        if (width > 0 && height > 0) {
            sdp.append("a=imageattr:* send [x=").append(width).append(",y=").append(height).append("]\r\n");
        }
    }

    private static List<String[]> ordered(String[][] codecs, String preferred) {
        List<String[]> list = new ArrayList<String[]>(Arrays.asList(codecs));
        for (String[] codec : codecs) {
            if (preferred != null && codec[1].toLowerCase().startsWith(preferred.toLowerCase() + "/")) {
                list.remove(codec);
                list.add(0, codec);
            }
        }
        return list;
    }

    private static List<Section> parse(String description) {
        List<Section> sections = new ArrayList<Section>();
        Section current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                current.media = line.substring(2).split(" ")[0];
                current.mid = current.media;
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split(" ", 2);
                if (parts.length == 2) {
                    current.codecs.add(parts);
                }
            } else if (line.startsWith("a=imageattr:")) {
                Matcher matcher = IMAGEATTR.matcher(line);
                if (matcher.find()) {
                    current.width = Integer.parseInt(matcher.group(1));
                    current.height = Integer.parseInt(matcher.group(2));
                }
            }
        }
        return sections;
    }

    private static boolean sends(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    private static boolean receives(String direction) {
        return "sendrecv".equals(direction) || "recvonly".equals(direction);
    }

    /** A frame of one colour, given in Y, U and V. */
    private static VR.I420Frame plainFrame(int width, int height, int y, int u, int v) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] yPlane = new byte[width * height];
        byte[] uPlane = new byte[chromaWidth * chromaHeight];
        byte[] vPlane = new byte[chromaWidth * chromaHeight];
        Arrays.fill(yPlane, (byte) y);
        Arrays.fill(uPlane, (byte) u);
        Arrays.fill(vPlane, (byte) v);
        return new VR.I420Frame(width, height, new int[]{width, chromaWidth, chromaWidth},
                new byte[][]{yPlane, uPlane, vPlane});
    }

    private void reportError(String description) {
        if (!isError) {
            isError = true;
            if (events != null) {
                events.onPeerConnectionError(description);
            }
        }
    }
}
