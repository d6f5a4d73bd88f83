/*
 * Keeps an optional direct WebRTC path to the supported machine next to the server relay. A
 * "monitors" message with p2p set starts a peer connection with ordered "video" and "input" data
 * channels. The offer goes out through sendViaServer after ICE gathering, and a "p2p_answer"
 * completes the negotiation. Once input opens, a ping sent every second must be answered by a pong
 * with negative t before send accepts events. Chunked video is reassembled for onFrame. close
 * tears down, reports the route and may retry; connection state changes through the main-looper
 * handler.
 */
package br.com.alletix.suporte;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/*
 * Conexão direta (WebRTC) entre o suporte e o apoiado. A negociação
 * (oferta/resposta) segue pelo relé de sinalização do servidor; quadros e
 * entradas seguem pelos data channels "video" e "input".
 *
 * Se o canal de entrada não abrir em 15 s, fecha tudo e o tráfego continua
 * pelo relé.
 */
public final class DirectLink {

    /**
     * The input channel must reach OPEN within this many milliseconds of start, or the timer in
     * start closes the connection with "timeout".
     */
    private static final long OPEN_TIMEOUT = 15_000L;
    private static final long PROBE_MS = 1_000L;
    /**
     * Before the first probe pong, the link gets this long after the channel opens; after
     * verification, PROBE_LOST_MS bounds the gap between pongs.
     */
    private static final long PROBE_FIRST_MS = 5_000L;
    private static final long PROBE_LOST_MS = 4_000L;   // canal aberto mas ninguém responde
    private static final long STALE_MS = 5_000L;       // canal aberto mas nada recebido
    /**
     * start increments tries before each attempt and refuses once it reaches this value, so a
     * DirectLink opens at most three peer connections in its lifetime, retries included.
     */
    private static final int MAX_TRIES = 3;

    public static final Companion Companion = new Companion();

    private static final List<String> STUN = Arrays.asList(
            "stun:stun.cloudflare.com:3478",
            "stun:stun.l.google.com:19302"
    );
    /**
     * send compares the lower-cased event type against this set, so "Mouse_Move" passes while any
     * unlisted type stays on the relay.
     */
    private static final Set<String> INPUT_KINDS = new HashSet<>(Arrays.asList(
            "mouse_move", "mouse_down", "mouse_up", "click", "double_click",
            "scroll", "wheel", "key_down", "key_up", "release_all",
            "frame_ack", "keyframe", "ping"
    ));
    /**
     * The factory is created once per process by Companion.factory and shared by every DirectLink.
     */
    private static volatile PeerConnectionFactory shared;

    private final Context context;
    private final Function1 sendViaServer;
    private final Function1 onFrame;
    private final Function1 onMessage;
    private final Function1 onRoute;
    private final Function0 onDropped;
    /**
     * Everything that opens or closes the connection, and the probe loop, is posted here, so pc,
     * video and input change on the main thread only.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Accumulates video chunks until one with the final-chunk header arrives; guarded by its own
     * monitor because onVideo runs on the data channel callback thread.
     */
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    private PeerConnection pc;
    private DataChannel video;
    private DataChannel input;
    private boolean stopped;
    private int tries;
    private volatile long lastRx;
    /**
     * Time the last complete direct frame was delivered; skipServerVideo compares it with its 1.5
     * s window.
     */
    private volatile long lastDirect;
    private volatile boolean videoActive;
    /*
     * Validação ponta a ponta: o canal abre com o ICE, mas é o pong do
     * próprio Host que prova que ele é o apoiado desta sessão. Até isso não
     * chegar, o input segue pelo relé.
     */
    private volatile boolean verified;
    /**
     * Time of the last probe pong; zero until one arrives, reset each time the input channel
     * opens.
     */
    private volatile long lastProbePong;
    private long openedAt;

    /**
     * Adapts a DataChannel observer to callbacks: onOpen fires on every state change that finds
     * the channel OPEN, and onData receives the raw buffer on the callback thread.
     */
    public static final class Channel implements DataChannel.Observer {
        private final DataChannel channel;
        private final Function0 onOpen;
        private final Function1 onData;

        public Channel(DataChannel channel, Function0 onOpen, Function1 onData) {
            this.channel = channel;
            this.onOpen = onOpen;
            this.onData = onData;
        }

        @Override
        public void onStateChange() {
            if (channel.state() == DataChannel.State.OPEN && onOpen != null) onOpen.invoke();
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            onData.invoke(buffer);
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }
    }

    public DirectLink(Context context, Function1 sendViaServer, Function1 onFrame, Function1 onMessage, Function1 onRoute, Function0 onDropped) {
        this.context = context;
        this.sendViaServer = sendViaServer;
        this.onFrame = onFrame;
        this.onMessage = onMessage;
        this.onRoute = onRoute;
        this.onDropped = onDropped;
    }

    /**
     * Trata as mensagens do servidor que dizem respeito à conexão direta.
     *
     * @return true se a mensagem foi consumida
     */
    public boolean onServerMessage(JSONObject message) {
        // optString yields "" for a missing type, which matches no branch, so the method returns
        // false.
        final String type = message.optString("type");

        if ("monitors".equals(type)) {
            /*
             * Com "p2p": 1 o apoiado aceita a conexão direta: abre agora,
             * se ainda não houver uma.
             */
            if (message.optInt("p2p", 0) == 1 && pc == null) {
                main.post(this::start);
            }
            // Returns false even after scheduling start, so the caller still handles the monitor
            // list itself.
            return false;
        }

        if ("p2p_answer".equals(type)) {
            final String sdp = message.optString("sdp");
            final PeerConnection connection = pc;
            // The answer is consumed either way; an empty SDP or no pending connection leads to a
            // close instead of being handed on.
            if (connection == null || sdp.length() <= 0) {
                // Resposta sem conexão aberta ou sem SDP: fecha o que houver.
                main.post(() -> this.close("answer"));
                return true;
            }

            // Only a failure of setRemoteDescription acts here; on success, the open input channel
            // drives everything else through inputOpened.
            connection.setRemoteDescription(
                    new Sdp(null, ok -> {
                        if (!(Boolean) ok) main.post(() -> this.close("answer"));
                        return Unit.INSTANCE;
                    }),
                    new SessionDescription(SessionDescription.Type.ANSWER, sdp)
            );
            return true;
        }

        return false;
    }

    /**
     * Envia o evento de entrada pelo canal direto. Só depois da validação,
     * com o canal aberto e para os tipos de entrada conhecidos.
     */
    public boolean send(JSONObject event) {
        final DataChannel channel = input;
        if (channel == null) return false;
        // Until the probe pong sets verified, every event is refused and the caller keeps sending
        // through the relay.
        if (!verified || channel.state() != DataChannel.State.OPEN) return false;
        if (!INPUT_KINDS.contains(event.optString("type").toLowerCase(Locale.ROOT))) return false;

        try {
            // Events travel as UTF-8 JSON text frames, and a send that throws counts as not sent.
            return channel.send(Companion.text(event));
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Diz se o quadro do servidor pode ser pulado: só quando chegou quadro
     * direto há menos de 1,5 s.
     */
    public boolean skipServerVideo() {
        if (!videoActive) return false;
        // Example: last direct frame at 10 000 ms, call at 11 600 ms: the 1 600 ms gap exceeds 1
        // 500, so videoActive is cleared and the server frame is used again.
        if (System.currentTimeMillis() - lastDirect > 1_500L) {
            videoActive = false;
            return false;
        }
        return true;
    }

    public final boolean getVerified() {
        return verified;
    }

    public final boolean getVideoActive() {
        return videoActive;
    }

    /** A sessão encerrou. Fecha tudo e não tenta mais. */
    public void stop() {
        // Setting stopped first makes later start calls, pending offers and the retry in close all
        // do nothing.
        stopped = true;
        main.post(() -> this.close("session"));
    }

    private void start() {
        // Ignores the call while a connection exists, after stop, or once three attempts have been
        // used.
        if (stopped || pc != null || tries >= MAX_TRIES) return;
        tries++;

        try {
            final List<PeerConnection.IceServer> servers = new ArrayList<>(STUN.size());
            for (final String url : STUN) {
                servers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }

            final PeerConnection.RTCConfiguration configuration =
                    new PeerConnection.RTCConfiguration(servers);
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            configuration.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

            // A null connection returns without closing; pc stays null, so a later "monitors"
            // message may try again while attempts remain.
            final PeerConnection connection = Companion.factory(context).createPeerConnection(
                    configuration,
                    new Observer()
            );

            if (connection == null) {
                return;
            }

            pc = connection;

            // Vídeo: confiável + ordenado (chegada garantida, ordem preservada).
            final DataChannel videoChannel = connection.createDataChannel(
                    "video",
                    new DataChannel.Init() {{ ordered = true; }}
            );
            if (videoChannel != null) {
                videoChannel.registerObserver(
                        new Channel(videoChannel, null, buffer -> {
                            this.onVideo((DataChannel.Buffer) buffer);
                            return Unit.INSTANCE;
                        })
                );
            }
            video = videoChannel;

            // Entrada: ordered + reliable — teclado/mouse não podem se perder.
            final DataChannel inputChannel = connection.createDataChannel(
                    "input",
                    new DataChannel.Init() {{ ordered = true; }}
            );
            if (inputChannel != null) {
                inputChannel.registerObserver(new Channel(
                        inputChannel,
                        () -> {
                            main.post(this::inputOpened);
                            return Unit.INSTANCE;
                        },
                        buffer -> {
                            this.onInput((DataChannel.Buffer) buffer);
                            return Unit.INSTANCE;
                        }
                ));
            }
            input = inputChannel;

            // createOffer gives the description to the first callback, which installs it as local
            // description; only a successful install starts waitGathering, and any failure closes
            // with "offer".
            connection.createOffer(
                    new Sdp(
                            description -> {
                                connection.setLocalDescription(new Sdp(null, ok -> {
                                    if ((Boolean) ok) waitGathering(connection);
                                    else main.post(() -> this.close("offer"));
                                    return Unit.INSTANCE;
                                }), (SessionDescription) description);
                                return Unit.INSTANCE;
                            },
                            ok -> {
                                if (!(Boolean) ok) main.post(() -> this.close("offer"));
                                return Unit.INSTANCE;
                            }),
                    new MediaConstraints()
            );

            // Se o canal de entrada não abrir em 15 s, desiste.
            main.postDelayed(() -> {
                // Comparing against connection keeps this timer from closing a newer connection
                // opened after this one was replaced.
                if (pc == connection && (input == null || input.state() != DataChannel.State.OPEN)) {
                    close("timeout");
                }
            }, OPEN_TIMEOUT);
        } catch (final Throwable ex) {
            Log.w("SupportApp", "Conexão direta indisponível: " + ex.getMessage());
            close("error");
        }
    }

    /** Espera a coleta de candidatos ICE: a oferta sai quando ela termina ou em 3 s. */
    private void waitGathering(PeerConnection connection) {
        // Re-arms the single-send flag for this connection; the 3 s timer here and the
        // gathering-complete callback in Observer race, and sendOffer lets only the first one
        // through.
        gatherSent = false;
        main.postDelayed(() -> sendOffer(connection), 3000L);
        // ↑ em rede que não completa a coleta, manda mesmo com o que já tem.
    }

    private boolean gatherSent;

    /**
     * Reads the local description after gathering so the gathered candidates ride inside the offer
     * SDP; candidates are not sent one by one.
     */
    private void sendOffer(PeerConnection connection) {
        if (gatherSent || pc != connection || stopped) return;
        gatherSent = true;

        final SessionDescription description = connection.getLocalDescription();
        if (description == null || description.description == null) {
            close("offer");
            return;
        }

        try {
            sendViaServer.invoke(new JSONObject()
                    .put("type", "p2p_offer")
                    .put("sdp", description.description)
            );
        } catch (final JSONException e) {
            // rethrow casts the checked JSONException to an unchecked type parameter, so it
            // propagates without a throws clause.
            throw rethrow(e);
        }
    }

    private void onVideo(DataChannel.Buffer buffer) {
        lastRx = System.currentTimeMillis();
        final ByteBuffer data = buffer.data;
        // An empty message is ignored and leaves the partly built frame untouched.
        if (!data.hasRemaining()) return;

        // 1 byte de cabeçalho: 1 = último pedaço do quadro, outro valor = vem mais.
        final boolean last = data.get() == 1;
        final byte[] slice = new byte[data.remaining()];
        data.get(slice);

        synchronized (parts) {
            parts.write(slice, 0, slice.length);
            if (!last) return;
            final byte[] image = parts.toByteArray();
            parts.reset();
            lastDirect = System.currentTimeMillis();
            videoActive = true;
            // onFrame is called while holding the parts monitor, on the data channel thread.
            onFrame.invoke(image);
        }
    }

    private void inputOpened() {
        /*
         * O canal abriu, mas abrir não prova que do outro lado está o Host
         * desta sessão: só o pong à sonda prova. Manda o ping a cada segundo.
         */
        lastRx = System.currentTimeMillis();
        openedAt = lastRx;
        lastProbePong = 0L;
        // The loop is tied to the connection that was current when the channel opened, and ends
        // silently once pc changes or input is no longer open.
        final PeerConnection owner = pc;
        new Runnable() {
            public void run() {
                if (pc != owner || input == null || input.state() != DataChannel.State.OPEN) return;
                final long now = System.currentTimeMillis();
                // Example: opened at 0 with no pong by 5 001 ms gives "noreply"; once verified, a
                // last pong at 10 000 ms and a check at 14 100 ms also exceeds the 4 000 ms limit.
                if (verified ? now - lastProbePong > PROBE_LOST_MS : now - openedAt > PROBE_FIRST_MS) {
                    close("noreply");
                    return;
                }
                // Any incoming message on either channel updates lastRx, so this catches a channel
                // that stays open but carries nothing for 5 s.
                if (now - lastRx > STALE_MS) {
                    close("stale");
                    return;
                }
                try {
                    if (input != null) {
                        // Negativo e nunca repetido: distingue o pong da sonda.
                        input.send(Companion.text(new JSONObject().put("type", "ping").put("t", -(++probeSeq))));
                    }
                } catch (final Throwable ignored) {}
                // Each run re-posts itself one second later; the first run happens immediately
                // inside inputOpened.
                main.postDelayed(this, PROBE_MS);
            }
        }.run();
    }

    /**
     * Counts probes over the object's whole life and is never reset, so each ping carries a
     * distinct negative t: -1, -2, and so on.
     */
    private int probeSeq;

    private void onInput(DataChannel.Buffer buffer) {
        lastRx = System.currentTimeMillis();
        final byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);

        final JSONObject message;
        try {
            // Anything that is not valid JSON text is dropped silently.
            message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (final Throwable ignored) {
            return;
        }

        // Pong com t negativo é a resposta do Host à sonda de inputOpened.
        if ("pong".equals(message.optString("type")) && message.optDouble("t", 0) < 0) {
            lastProbePong = System.currentTimeMillis();
            if (!verified) {
                verified = true;
                // Only the first probe pong after opening reports the direct route; later pongs
                // just refresh lastProbePong.
                main.post(this::onRoute);
            }
            return;
        }

        // Other messages are delivered on the main thread, in the order they were posted.
        main.post(() -> this.onMessage.invoke(message));
    }

    private void onRoute() {
        onRoute.invoke(Boolean.TRUE);
    }

    /**
     * Closing is idempotent: with pc already null, a second call such as the timeout after a
     * failure does nothing.
     */
    private void close(String reason) {
        final PeerConnection connection = pc;
        if (connection == null) return;
        // Já foi rota direta: cair no relé é a pior parte, porque é invisível
        // (tudo continua, mais devagar). Avisa a UI pra deixar isso claro.
        final boolean wasLive = videoActive || verified;

        pc = null;
        verified = false;
        videoActive = false;
        synchronized (parts) { parts.reset(); }

        final DataChannel videoChannel = video;
        final DataChannel inputChannel = input;
        video = null;
        input = null;

        // Observers are unregistered before the close calls. Each dispose sits in its own try, so
        // a failure on one channel still lets the rest be released.
        new Thread(() -> {
            try {
                if (videoChannel != null) { videoChannel.unregisterObserver(); videoChannel.close(); videoChannel.dispose(); }
            } catch (final Throwable ignored) {}
            try {
                if (inputChannel != null) { inputChannel.unregisterObserver(); inputChannel.close(); inputChannel.dispose(); }
            } catch (final Throwable ignored) {}
            // close() pode bloquear; por isso roda fora do main thread.
            try { connection.close(); connection.dispose(); } catch (final Throwable ignored) {}
        }).start();

        // Reported on every real close, even for a connection that never reached the direct route.
        onRoute.invoke(Boolean.FALSE);

        // A retry happens only after a link that actually carried traffic or passed the probe,
        // never after stop; start still enforces the limit on attempts.
        if (wasLive && !"session".equals(reason) && !stopped) {
            onDropped.invoke();
            // Tenta abrir de novo em 5 s (até MAX_TRIES tentativas no total).
            main.postDelayed(this::start, 5_000L);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    public final class Observer implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // Posting to main keeps sendOffer on the same thread as the 3 s timer, so the
            // gatherSent check settles which path sends.
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                final PeerConnection connection = pc;
                if (connection != null) {
                    main.post(() -> sendOffer(connection));
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            // FAILED and CLOSED are handed to close on main; if close already cleared pc, close
            // does nothing.
            if (state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.CLOSED) {
                main.post(() -> close("failed"));
            }
        }
    }

    /**
     * Bridges SdpObserver to two callbacks: onCreate receives a created description, and done gets
     * TRUE after a successful set and FALSE after any create or set failure.
     */
    public static final class Sdp implements SdpObserver {
        private final Function1 onCreate;
        private final Function1 done;

        public Sdp(Function1 onCreate, Function1 done) {
            this.onCreate = onCreate;
            this.done = done;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            if (onCreate != null) {
                onCreate.invoke(description);
            }
        }

        @Override
        public void onSetSuccess() {
            done.invoke(Boolean.TRUE);
        }

        @Override
        public void onCreateFailure(String error) {
            done.invoke(Boolean.FALSE);
        }

        @Override
        public void onSetFailure(String error) {
            done.invoke(Boolean.FALSE);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The false flag marks the buffer as text rather than binary on the data channel.
         */
        private DataChannel.Buffer text(JSONObject object) {
            final byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
            return new DataChannel.Buffer(ByteBuffer.wrap(bytes), false);
        }

        /**
         * synchronized ensures the library is initialized and the factory built at most once even
         * when several links start together; the application context is used for initialization.
         */
        public synchronized PeerConnectionFactory factory(Context context) {
            PeerConnectionFactory factory = shared;
            if (factory == null) {
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                                .createInitializationOptions());
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                shared = factory;
            }
            return factory;
        }
    }
}
