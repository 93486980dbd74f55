// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One call's session. Offers and answers are SDP text that describes the local tracks (one media
 * section each, bundled); applying the remote one reports the tracks it sends through onTrack.
 * ICE runs on this machine's loopback: each side gathers one UDP host candidate once its local
 * description is set, and once both descriptions are set it sends connectivity checks, which carry
 * the ICE user fragments of both descriptions, to every remote candidate. The first answered check
 * makes the connection CONNECTED; none answered within 30 s makes it FAILED. No media flows.
 * The observer is called on this connection's own thread, in order.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    /**
     * These enums hold fewer constants than the library's: org.webrtc's SignalingState also has
     * HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER, ContinualGatheringPolicy also has GATHER_ONCE,
     * and IceTransportsType also has NONE, RELAY and NOHOST.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum IceTransportsType { ALL }

    /** A STUN or TURN server; the loopback stand-in needs none. */
    public static class IceServer {
        public final String uri;

        private IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onTrack(RtpTransceiver transceiver);
    }

    private static final long CHECK_INTERVAL_MS = 100;
    private static final long CHECK_TIMEOUT_MS = 30_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One media section ("m=" line) of a description. */
    private static final class Section {
        final String kind, mid, direction, msid;

        Section(String kind, String mid, String direction, String msid) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.msid = msid;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private final Observer observer;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private final String ufrag = token(8), pwd = token(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sdpVersion;
    private final List<MediaStreamTrack> senders = new ArrayList<>();
    private final List<String> senderStreams = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private List<Section> localSections, remoteSections;
    private String remoteUfrag;
    private final Set<InetSocketAddress> remoteCandidates = new LinkedHashSet<>();
    private DatagramSocket socket;
    private ScheduledFuture<?> checks;
    private long checksStarted;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The library's addTrack adds the track at once and returns its RtpSender. This one queues the
     * addition on the connection's thread and returns nothing.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        run(() -> {
            senders.add(track);
            senderStreams.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
            observer.onRenegotiationNeeded();
        });
    }

    /** An offer with a section per local track, and a receive-only one per kind that the constraints ask to receive. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            List<Section> sections = new ArrayList<>();
            for (int i = 0; i < senders.size(); i++) {
                MediaStreamTrack t = senders.get(i);
                sections.add(new Section(t.kind(), String.valueOf(sections.size()), "sendrecv", senderStreams.get(i) + " " + t.id()));
            }
            for (String kind : new String[] {"audio", "video"}) {
                String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                if (sections.stream().noneMatch(s -> s.kind.equals(kind)) && constraints.isTrue(key))
                    sections.add(new Section(kind, String.valueOf(sections.size()), "recvonly", null));
            }
            if (sections.isEmpty()) sdpObserver.onCreateFailure("Nothing to offer: no tracks and nothing to receive");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, render(sections, "actpass")));
        });
    }

    /** An answer to the remote offer, section by section: a local track of that kind is sent where the offer receives it. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createAnswer called without a remote offer");
                return;
            }
            List<Section> sections = new ArrayList<>();
            List<Integer> unused = new ArrayList<>();
            for (int i = 0; i < senders.size(); i++) unused.add(i);
            for (Section r : remoteSections) {
                Integer sender = null;
                if (r.receives()) for (Integer i : unused) if (senders.get(i).kind().equals(r.kind)) { sender = i; break; }
                if (sender != null) unused.remove(sender);
                boolean send = sender != null, receive = r.sends();
                String direction = send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive";
                sections.add(new Section(r.kind, r.mid, direction,
                    send ? senderStreams.get(sender) + " " + senders.get(sender).id() : null));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, render(sections, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            List<Section> sections = parse(sdp.description);
            if (sections == null || !ufrag.equals(ufragOf(sdp.description))) {
                sdpObserver.onSetFailure("Not a description that this connection created");
                return;
            }
            SignalingState next = nextState(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            localSections = sections;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            gather();
            startChecks();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            List<Section> sections = parse(sdp.description);
            String theirUfrag = ufragOf(sdp.description);
            if (sections == null || theirUfrag == null) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription: no media sections or no ICE user fragment");
                return;
            }
            SignalingState next = nextState(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            remoteSections = sections;
            remoteUfrag = theirUfrag;
            setSignalingState(next);
            for (Section s : sections) {
                if (!s.sends() || s.msid == null) continue;
                String trackId = s.msid.substring(s.msid.indexOf(' ') + 1);
                MediaStreamTrack track = s.kind.equals("video") ? new VideoTrack(trackId) : new AudioTrack(trackId);
                observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
            }
            sdpObserver.onSetSuccess();
            startChecks();
        });
    }

    /** False when [candidate] is no UDP candidate line; one that comes before the remote description is dropped. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The library's addIceCandidate returns false when no remote description has been set.
        // This one still returns true for any parseable UDP line and then drops the address on the
        // connection thread. Only the fifth and sixth fields, address and port, are read.
        String[] f = candidate.sdp == null ? new String[0] : candidate.sdp.trim().split("\\s+");
        if (f.length < 8 || !f[0].startsWith("candidate:") || !f[2].equalsIgnoreCase("udp")) return false;
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(f[4]), Integer.parseInt(f[5]));
        } catch (Exception e) {
            return false;
        }
        run(() -> {
            if (remoteSections != null) remoteCandidates.add(address);
        });
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        thread.shutdownNow();
        if (socket != null) socket.close();
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    public void dispose() {
        close();
    }

    // ── signalling ─────────────────────────────────────────────────────

    /** The signalling state after applying a [local] or remote description of [type]; null where it doesn't fit. */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE)
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answering = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return type == SessionDescription.Type.ANSWER && signalingState == answering ? SignalingState.STABLE : null;
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private String render(List<Section> sections, String setup) {
        StringBuilder b = new StringBuilder("v=0\r\n")
            .append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n")
            .append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (Section s : sections) b.append(' ').append(s.mid);
        b.append("\r\n");
        for (Section s : sections) {
            boolean audio = s.kind.equals("audio");
            // Each section lists a single codec and carries no DTLS fingerprint line. The
            // library's SDP includes a fingerprint and every negotiated codec.
            b.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(s.mid).append("\r\n")
                .append("a=").append(s.direction).append("\r\n");
            if (s.msid != null) b.append("a=msid:").append(s.msid).append("\r\n");
            b.append("a=rtcp-mux\r\n")
                .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return b.toString();
    }

    /** The media sections of [sdp]; null when it has none. */
    private static List<Section> parse(String sdp) {
        if (sdp == null) return null;
        List<Section> sections = new ArrayList<>();
        String kind = null, mid = null, direction = "sendrecv", msid = null;
        for (String line : (sdp + "\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) sections.add(new Section(kind, mid == null ? String.valueOf(sections.size()) : mid, direction, msid));
                kind = line.substring(2).split(" ")[0];
                mid = null;
                direction = "sendrecv";
                msid = null;
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                msid = line.substring(7).trim();
            }
        }
        return sections.isEmpty() ? null : sections;
    }

    private static String ufragOf(String sdp) {
        if (sdp == null) return null;
        for (String line : sdp.split("\r?\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12).trim();
        return null;
    }

    // ── ICE ────────────────────────────────────────────────────────────

    /** Opens the UDP host candidate on loopback and hands it to the observer (once). */
    private void gather() {
        if (socket != null) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            // The library gathers candidates on every network interface and from the configured
            // servers. Here one UDP socket is bound on loopback, so two connections can only reach
            // each other on the same machine.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread receiver = new Thread(this::receive, "webrtc-network");
            receiver.setDaemon(true);
            receiver.start();
            observer.onIceCandidate(new IceCandidate(localSections.get(0).mid, 0,
                "candidate:1 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort() + " typ host"));
        } catch (IOException e) {
            socket = null;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void startChecks() {
        if (checks != null || socket == null || localSections == null || remoteSections == null) return;
        checksStarted = System.currentTimeMillis();
        checks = thread.scheduleAtFixedRate(this::check, 0, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** One round of connectivity checks: "PING <remote ufrag>:<local ufrag>" to each remote candidate. */
    private void check() {
        if (closed || iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.FAILED) {
            checks.cancel(false);
            return;
        }
        if (System.currentTimeMillis() - checksStarted > CHECK_TIMEOUT_MS) {
            setIceState(IceConnectionState.FAILED);
            checks.cancel(false);
            return;
        }
        if (remoteCandidates.isEmpty()) return;
        if (iceState == IceConnectionState.NEW) setIceState(IceConnectionState.CHECKING);
        // Checks are plain-text PING and PONG datagrams rather than the STUN binding requests the
        // library sends, so they only work between two instances of this class.
        for (InetSocketAddress to : remoteCandidates) send("PING " + remoteUfrag + ":" + ufrag, to);
    }

    /**
     * Answers the checks sent to this side's user fragment (and learns their address, as a
     * peer-reflexive candidate); an answer to this side's own check connects.
     */
    private void receive() {
        byte[] buffer = new byte[512];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            if (message.startsWith("PING " + ufrag + ":")) {
                send("PONG " + message.substring(5), from);
                run(() -> remoteCandidates.add(from));
            } else if (message.startsWith("PONG ")) {
                String pair = message.substring(5);
                run(() -> {
                    if (pair.equals(remoteUfrag + ":" + ufrag) && iceState != IceConnectionState.CONNECTED)
                        setIceState(IceConnectionState.CONNECTED);
                });
            }
        }
    }

    private void send(String message, InetSocketAddress to) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // A lost check is sent again in the next round.
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    /** Runs [task] on this connection's thread, after everything queued before it; nothing runs once closed. */
    private void run(Runnable task) {
        if (closed) return;
        try {
            thread.execute(() -> {
                if (!closed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
            // closed meanwhile
        }
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }
}
