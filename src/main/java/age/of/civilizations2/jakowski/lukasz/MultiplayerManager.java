/*
 * Runs the client side of a multiplayer session over a WebSocket: it packs outgoing messages into
 * binary frames and routes incoming frames through three string-keyed handler tables filled in the
 * constructor. Each frame starts with one header byte. HDR_CONTROL frames carry a MessagePack
 * array whose first element picks a handler in messageHandlers; HDR_TURNCHUNK_PART frames carry
 * pieces of a deflated game snapshot, which are reassembled, inflated and stored by section tag in
 * turnDataChunks. The host queues players' "cmd" actions for processActions and pushes its whole
 * state with sendUpdate, while other clients apply "cmdi" actions at once and rebuild their game
 * from the stored sections through checkMap, loadGame or updateGame. Shared fields such as
 * players, selectedCountries, readyCount, joined and loadedIn decide when a turn ends and which
 * load path an arriving snapshot takes.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

/**
 * Extends the WebSocket client, so the socket callbacks onOpen, onMessage, onClose and onError are
 * the entry points from the network. Everything received is routed from onMessage(ByteBuffer), and
 * everything sent goes through sendMessage or sendUpdate, which both call the inherited send.
 */
public class MultiplayerManager extends WebSocketClient {

    /**
     * Per-thread reusable output buffer for packMessage. It starts at 4096 bytes and is reset
     * before each message, so one thread never mixes two messages, and packMessage hands out a
     * copy of its contents.
     */
    private static final ThreadLocal<ByteArrayOutputStream> BAOS_TL =
        ThreadLocal.withInitial(() -> new ByteArrayOutputStream(4096));
    
    /**
     * Callback type shared by the three dispatch tables. Each handler receives the whole decoded
     * array: the message tag sits at index 0 and, for "cmd" and "cmdi", the action name at index
     * 1, so a handler's own arguments start at index 2.
     */
    @FunctionalInterface
    interface ActionHandler {
        void handle(ArrayValue value);
    }

    // Interval between cleanups of incomplete turn data (in milliseconds)
    private static final long PART_TIMEOUT_MS = 20_000L;

    // Use a scheduled executor to periodically clean up stale assemblers
    private final ScheduledExecutorService assemblerCleanup = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        // A daemon thread, so the cleanup scheduler alone never keeps the JVM running after the
        // game exits.
        t.setDaemon(true);
        return t;
    });
    
    /**
     * Identity used by joinRoom and hostRoom; each value passes through sanitizeString before it
     * is sent, and leaveRoom, kicked and leaveQueue set all three back to null.
     */
    private volatile String nickname = null, roomname = null, password = null;
    /**
     * Gates the "cmd" and "cs" handlers, the discarding of incoming snapshot parts, and the
     * host-only budget and turn-completion logic in "r".
     */
    private volatile boolean isHost = false;
    /**
     * Country ids already claimed by players. The host checks it when answering "cs", every client
     * adds to it on "countryselected", and "l" and "k" release the country of a player who leaves.
     */
    protected final Set<Integer> selectedCountries = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Players keyed by nickname. Its size is the number readyCount must reach to end a turn, and a
     * joining client fills it from the "p" snapshot section in updateGameData.
     */
    protected volatile java.util.Map<String, PlayerInfo> players = new ConcurrentHashMap<>();
    /**
     * Nicknames waiting to enter a running game, added by "j" and removed by "jg" or "l". While it
     * is non-empty, sendUpdate also ships the "p" players section so the newcomer can build its
     * own player map.
     */
    protected final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    /**
     * Number of players marked ready this turn. "r" raises it at most once per player, "l" and "k"
     * lower it for a ready player who leaves, and the host ends input when it equals
     * players.size(). It is a plain int touched both by message handlers and by updateGame and
     * prepareNewTurn.
     */
    protected int readyCount = 0;
    /**
     * Local ready flag, set by setReady and read through isReady().
     */
    private volatile boolean isReady = false;
    /**
     * Country this client controls, or -1 when none has been chosen; setCountry stores it and the
     * leave paths reset it to -1.
     */
    private final AtomicInteger playerCountry = new AtomicInteger(-1);
    public volatile boolean nextStep = false;
    /**
     * True once this client is in a game, set by "roomhosted" or at the end of loadGame. It
     * decides whether a complete snapshot goes to checkMap as a first load or to updateGame as a
     * turn update, and whether updateGameData merges the "p" section.
     */
    private volatile boolean joined = false;
    /**
     * loadedIn becomes true in setCountry and gates the "l", "r" and "k" handlers and player-list
     * rebuilds; loadSaved makes the host's selectCountry clear every civilization's report data.
     */
    protected volatile boolean loadSaved = false, loadedIn = false;
    public volatile boolean nativeKeyboard = false;
    /**
     * Reset to 0 in onOpen once a connection has succeeded.
     */
    public int connectionRetries = 0;
    // Received turn data sections, keyed by section tag
    protected volatile java.util.Map<String, byte[]> turnDataChunks = new ConcurrentHashMap<>();

    // Magic header byte (0x01) indicates a msgpack payload.
    private static final byte HDR_CONTROL = 0x01;
    // A header for turn data chunk parts
    private static final byte HDR_TURNCHUNK_PART = 0x02;

    // Internal buffer size for reading from/writing to streams.
    // This controls how many bytes are processed at a time during compression/inflation.
    private static final int IO_BUF_SIZE = 8 * 1024;
    // The maximum size of each compressed chunk.
    // This helps manage large data by splitting it for more manageable network transmission.
    private static final int CHUNK_SIZE = 128 * 1024;
    // A set of tags that identify the turn data chunks expected.
    private static final Set<String> EXPECTED_CHUNKS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "p", "1", "2X", "3", "4", "6", "7", "8", "9","10","11"
    )));
    /**
     * The same sections minus "p": an already joined client needs only these to apply a turn,
     * because the players section is sent only while someone is queued.
     */
    private static final Set<String> EXPECTED_TURN_CHUNKS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "1", "2X", "3", "4", "6", "7", "8", "9","10","11"
    )));

 // Map to store incoming fragmented messages by their turnId
    private final ConcurrentMap<Long, TurnAssembler> assemblers = new ConcurrentHashMap<>();
    // A counter to generate unique IDs for outgoing turn messages
    private final AtomicLong turnIdCounter = new AtomicLong(System.currentTimeMillis() & 0x7FFFFFFF); // Initialize with current time
    
    // ThreadLocal instances for compression/decompression resources to ensure thread-safety
    // and efficient reuse across different threads without excessive object creation.
    // nowrap=true means raw DEFLATE
    private static final ThreadLocal<Deflater> DEFLATER_TL = ThreadLocal.withInitial(() -> new Deflater(Deflater.BEST_SPEED, true));
    /**
     * Per-thread scratch array of IO_BUF_SIZE bytes shared by deflateRaw and inflateRaw; both run
     * to completion before returning, so one array per thread is enough.
     */
    private static final ThreadLocal<byte[]> IO_BUFFER_TL = ThreadLocal.withInitial(() -> new byte[IO_BUF_SIZE]);
    /**
     * Raw-DEFLATE inflater per thread, reset before each use in inflateRaw; true means no zlib
     * header, matching the nowrap deflater above.
     */
    private static final ThreadLocal<Inflater> INFLATER_TL = ThreadLocal.withInitial(() -> new Inflater(true));
    
    /** Single-threaded producer/consumer queue for incoming C2S commands. */
    private final ConcurrentLinkedQueue<ArrayValue> cmdQueue = new ConcurrentLinkedQueue<>();
    /** Ensures only one processing tick runs at a time. */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    
    // Holds the list of available multiplayer rooms fetched from the server.
    protected final AtomicReference<Array<JsonValue>> rooms = new AtomicReference<>(new Array<>());
    // Stores the currently selected room for joining or viewing details.
    protected final AtomicReference<JsonValue> selectedRoom = new AtomicReference<>(null);
    // Configuration for turn timer

    protected int turnTime = 3;
    /**
     * Cleared by sendMessage when a send finds the socket closed.
     */
    protected volatile boolean onlineGame = true;
    /**
     * Handlers for "cmd" actions, keyed by the action name at index 1; only the host queues these,
     * and they run later inside processActions.
     */
    private final java.util.Map<String, ActionHandler> actionHandlers = new HashMap<>();
    /**
     * Handlers for "cmdi" actions, run as soon as the frame arrives. Most skip the game change
     * when the sender's country is this client's own; declareWar and releaseAVasssal, for
     * instance, apply their change locally as well as broadcasting it.
     */
    private final java.util.Map<String, ActionHandler> immediateActionHandlers = new HashMap<>();
    /**
     * Top-level handlers keyed by the tag at index 0 of each control frame, looked up in
     * onMessage(ByteBuffer).
     */
    private final java.util.Map<String, ActionHandler> messageHandlers = new HashMap<>();

    /**
     * Fills the three handler tables and starts the assembler cleanup. The tables are filled only
     * here and read afterwards, which is why plain HashMaps serve.
     */
    public MultiplayerManager(final URI serverURI) {
        super(serverURI);
        // Periodically drop turn assemblers that never completed
        assemblerCleanup.scheduleAtFixedRate(() -> {
            // Runs every PART_TIMEOUT_MS and removes assemblers older than twice that value, so an
            // incomplete part set is dropped between 40 and 60 seconds after its first part
            // arrived.
            final long now = System.currentTimeMillis();
            Iterator<java.util.Map.Entry<Long, TurnAssembler>> it = assemblers.entrySet().iterator();
            while (it.hasNext()) {
                if (now - it.next().getValue().createdAtMs > PART_TIMEOUT_MS * 2) {
                    it.remove();
                }
            }
        }, PART_TIMEOUT_MS, PART_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // Army move relayed to the host queue. Frames whose sender nickname at index 8 is this
        // client's own are ignored, and tuples not of exactly nine elements are dropped.
        actionHandlers.put("ma", msgPackValue -> {
            // expected tuple: ["cmd", "ma", origin, dest, unitId, from, migrant, isUnit, civSrc]
            if (msgPackValue.size() != 9) {
                return;
            }
            
            String civSrc = asString(msgPackValue.get(8));
            if (civSrc.equals(getNickname())) {
                return;
            }

            int origin = asInt(msgPackValue.get(2));
            int dest = asInt(msgPackValue.get(3));
            int unitId = asInt(msgPackValue.get(4));
            boolean migrant = asBool(msgPackValue.get(6));
            boolean isUnit = asBool(msgPackValue.get(7));

            // The acting civilization comes from the sender's entry in players, not from the
            // frame, so the sender must already be known to this client.
            int civID = players.get(civSrc).countryId;
            CFG.gameAction.moveArmy(origin, dest, unitId, civID, migrant, isUnit);
        });
        // The handlers from here on read fixed indexes from the tuple and pass them unchanged to
        // the game, diplomacy or building code. A tuple shorter than a handler expects makes the
        // index lookup throw, and processActions catches and reports that.
        actionHandlers.put("mc", msgPackValue -> {
            // expected tuple: ["cmd", "mc", oldCapital, provID, ...]
            CFG.gameAction.moveCapital(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        // Alliance proposals and declines go through the host queue; accepting one is the
        // immediate "aap" handler instead.
        actionHandlers.put("sap", msgPackValue -> {
            // expected tuple: ["cmd", "sap", civID, country, ...]
            DiplomacyManager.sendAllianceProposal(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dap", msgPackValue -> {
            // expected tuple: ["cmd", "dap", civID, country, ...]
            DiplomacyManager.declineAllianceProposal(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("jaw", msgPackValue -> {
            // expected tuple: ["cmd", "jaw", whichCivSideID, jointCivID, warID]
            DiplomacyManager.joinAWar(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        // Call-to-arms send, accept and decline all use the layout [civ, civ, warID] at indexes 2
        // to 4.
        actionHandlers.put("scta", msgPackValue -> {
            DiplomacyManager.sendCallToArms(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        actionHandlers.put("acta", msgPackValue -> {
            // expected tuple: ["cmd", "acta", civID1, civID2, warID]
        	DiplomacyManager.acceptCallToArms(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        actionHandlers.put("dcta", msgPackValue -> {
            // expected tuple: ["cmd", "dcta", civID1, civID2, warID]
        	DiplomacyManager.declineCallToArms(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        // The trade request travels as a Java-serialized blob at index 4. If it cannot be
        // deserialized, the exception is dropped and no request is sent.
        actionHandlers.put("str", msgPackValue -> {
            // expected tuple: ["cmd", "str", fromCiv, toCiv, tradeRequest]
            try {
                DiplomacyManager.sendTradeRequest(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    (TradeRequest_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                );
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        actionHandlers.put("dtr", msgPackValue -> {
            // expected tuple: ["cmd", "dtr", fromCiv, toCiv, tradeRequest]
            try {
            	DiplomacyManager.declineTradeRequest(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    (TradeRequest_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                );
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        // The queued colonization action reads two ints; the immediate "cwp" in the other table
        // reads the same indexes but checks the sender first.
        actionHandlers.put("cwp", msgPackValue -> {
        	DiplomacyManager.colonizeWastelandProvince(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3))
                );
        });
        actionHandlers.put("af", msgPackValue -> {
        	DiplomacyManager.addFestival(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3))
                );
        });
        // The civ id at index 2 is both the owner whose diplomacy data changes and the first
        // argument passed to addImproveRelations.
        actionHandlers.put("air", msgPackValue -> {
        	int civID = asInt(msgPackValue.get(2));
        	 CFG.game.getCiv(civID).getCivilization_Diplomacy_GameData().addImproveRelations(civID,
                     asInt(msgPackValue.get(3)),
                     asInt(msgPackValue.get(4)));
        });
        // Sending and declining a transfer of control are queued here; acceptance is the immediate
        // "atc" handler.
        actionHandlers.put("stc", msgPackValue -> {
            DiplomacyManager.sendTransferControl(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("dtc", msgPackValue -> {
        	DiplomacyManager.declineTransferControl(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    asInt(msgPackValue.get(4))
                );
        });
        actionHandlers.put("id", msgPackValue -> {
        	DiplomacyManager.investDevelopment(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    asInt(msgPackValue.get(4))
                );
        });
        actionHandlers.put("i", msgPackValue -> {
        	DiplomacyManager.invest(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    asInt(msgPackValue.get(4))
                );
        });
        actionHandlers.put("aa", msgPackValue -> {
        	DiplomacyManager.addAssimilate(
                    asInt(msgPackValue.get(2)),
                    asInt(msgPackValue.get(3)),
                    asInt(msgPackValue.get(4))
                );
        });
        // Takes a single civ id at index 2.
        actionHandlers.put("cc", msgPackValue -> {
        	DiplomacyManager.civilizeCiv(
                    asInt(msgPackValue.get(2))
                );
        });
        // Takes four integer arguments, indexes 2 to 5.
        actionHandlers.put("sr", msgPackValue -> {
            DiplomacyManager.supportRebels(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4)),
                asInt(msgPackValue.get(5))
            );
        });
        // Unlike the other peace handlers, index 2 here is a boolean, followed by a civ id and the
        // serialized treaty.
        actionHandlers.put("spt", msgPackValue -> {
        	try {
                DiplomacyManager.sendPeaceTreaty(
                		asBool(msgPackValue.get(2)),
                		asInt(msgPackValue.get(3)),
                    (PeaceTreaty_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                );
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        // Accepting and declining a peace treaty take a civ id and a string at index 3 rather than
        // a serialized treaty.
        actionHandlers.put("apt", msgPackValue -> {
        	DiplomacyManager.acceptPeaceTreaty(
                    asInt(msgPackValue.get(2)),
                    asString(msgPackValue.get(3))
                );
        });
        actionHandlers.put("dpt", msgPackValue -> {
        	DiplomacyManager.declinePeaceTreaty(
            	asInt(msgPackValue.get(2)),
                asString(msgPackValue.get(3))
            );
        });
        // Ultimatum sending carries one extra integer at index 5, after the serialized ultimatum.
        actionHandlers.put("su", msgPackValue -> {
            try {
                DiplomacyManager.sendUltimatum(
                	asInt(msgPackValue.get(2)),
                	asInt(msgPackValue.get(3)),
                    (Ultimatum_GameData) CFG.deserialize(asBytes(msgPackValue.get(4))),
                    asInt(msgPackValue.get(5))
                );
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        actionHandlers.put("ru", msgPackValue -> {
            try {
                DiplomacyManager.refuseUltimatum(
                	asInt(msgPackValue.get(2)),
            	asInt(msgPackValue.get(3)),
                (Ultimatum_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                );
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        actionHandlers.put("vdif", msgPackValue -> {
            DiplomacyManager.vassalDeclareIndependence_Fine(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        // Prepare-for-war proposals carry five integers at indexes 2 to 6, for send, accept and
        // decline alike.
        actionHandlers.put("spfw", msgPackValue -> {
            DiplomacyManager.sendPrepareForWar(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4)),
                asInt(msgPackValue.get(5)),
                asInt(msgPackValue.get(6))
            );
        });
        actionHandlers.put("apfw", msgPackValue -> {
            DiplomacyManager.acceptPrepareForWar(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4)),
                asInt(msgPackValue.get(5)),
                asInt(msgPackValue.get(6))
            );
        });
        actionHandlers.put("dpfw", msgPackValue -> {
            DiplomacyManager.declinePrepareForWar(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4)),
                asInt(msgPackValue.get(5)),
                asInt(msgPackValue.get(6))
            );
        });
        actionHandlers.put("sup", msgPackValue -> {
            DiplomacyManager.sendUnionProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        actionHandlers.put("aup", msgPackValue -> {
            DiplomacyManager.acceptUnionProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        actionHandlers.put("dup", msgPackValue -> {
            DiplomacyManager.declineUnionProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        actionHandlers.put("snap", msgPackValue -> {
            DiplomacyManager.sendNonAggressionProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("anap", msgPackValue -> {
            DiplomacyManager.acceptNonAggressionPact(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("dnap", msgPackValue -> {
            DiplomacyManager.declineNonAggressionPact(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("sovp", msgPackValue -> {
            DiplomacyManager.sendOfferVasalizationProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("aovp", msgPackValue -> {
            DiplomacyManager.acceptOfferVasalization(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
                );
        });
        actionHandlers.put("dovp", msgPackValue -> {
            DiplomacyManager.declineOfferVasalization(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
                );
        });
        // Military access has ask and give variants, each with [civ, civ, int] at indexes 2 to 4;
        // the ask variant has send, accept and decline handlers, the give variant send and accept.
        actionHandlers.put("smasp", msgPackValue -> {
            DiplomacyManager.sendMilitaryAccess_AskProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("amasp", msgPackValue -> {
            DiplomacyManager.acceptMilitaryAccess_Ask(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("dmasp", msgPackValue -> {
            DiplomacyManager.declineMilitaryAccess_Ask(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("smagp", msgPackValue -> {
            DiplomacyManager.sendMilitaryAccess_GiveProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("amagp", msgPackValue -> {
            DiplomacyManager.acceptMilitaryAccess_Give(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("sgiap", msgPackValue -> {
            DiplomacyManager.sendGuaranteeIndependence_AskProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("agiap", msgPackValue -> {
            DiplomacyManager.acceptGuaranteeIndependence_Ask(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("dgiap", msgPackValue -> {
            DiplomacyManager.declineGuaranteeIndependence_Ask(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("sdpp", msgPackValue -> {
            DiplomacyManager.sendDefensivePactProposal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("adpp", msgPackValue -> {
            DiplomacyManager.acceptDefensivePact(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("ddpp", msgPackValue -> {
            DiplomacyManager.declineDefensivePact(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("sg", msgPackValue -> {
            DiplomacyManager.sendGift(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("ag", msgPackValue -> {
            DiplomacyManager.acceptGift(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("dg", msgPackValue -> {
            DiplomacyManager.declineGift(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("lav", msgPackValue -> {
            DiplomacyManager.liberateAVassal(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        // takeLoan reads three ints, while repayLoan below reads two.
        actionHandlers.put("tl", msgPackValue -> {
            DiplomacyManager.takeLoan(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("rl", msgPackValue -> {
            DiplomacyManager.repayLoan(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3))
            );
        });
        actionHandlers.put("pp", msgPackValue -> {
            DiplomacyManager.plunderProvince(
                asInt(msgPackValue.get(2)),
                asInt(msgPackValue.get(3)),
                asInt(msgPackValue.get(4))
            );
        });
        actionHandlers.put("wp", msgPackValue -> {
        	CFG.game.whitePeace(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("ccn", msgPackValue -> {
            final int civID   = asInt   (msgPackValue.get(2));
            final String name = asString(msgPackValue.get(3));

            CFG.game.getCiv(civID).setCivName(name);
            // After the rename, each region of the civ rebuilds its text scale so the map label is
            // sized for the new name.
            for(int i = 0; i < CFG.game.getCiv(civID).getCivRegionsSize(); i++) {
            CFG.game.getCiv(civID).getCivRegion(i).buildScaleOfText();
            }
        });
        // The construction and demolition handlers all pass two ints: the province at index 2 and
        // a second value at index 3.
        actionHandlers.put("cf", msgPackValue -> {
            // expected tuple: ["cmd", "cf", province, ...]
        	BuildingsManager.constructFort(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("df", msgPackValue -> {
            // expected tuple: ["cmd", "df", provinceId, ...]
        	BuildingsManager.destroyFort(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dt", msgPackValue -> {
            // expected tuple: ["cmd", "dt", provinceId, ...]
        	BuildingsManager.destroyTower(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dp", msgPackValue -> {
            // expected tuple: ["cmd", "dp", provinceId, ...]
        	BuildingsManager.destroyPort(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dfa", msgPackValue -> {
            // expected tuple: ["cmd", "dfa", provinceId, ...]
        	BuildingsManager.destroyFarm(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dwo", msgPackValue -> {
            // expected tuple: ["cmd", "dwo", provinceId, ...]
            BuildingsManager.destroyWorkshop(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dl", msgPackValue -> {
            // expected tuple: ["cmd", "dl", provinceId, ...]
            BuildingsManager.destroyLibrary(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("dar", msgPackValue -> {
            // expected tuple: ["cmd", "dar", provinceId, ...]
        	BuildingsManager.destroyArmoury(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("ds", msgPackValue -> {
            // expected tuple: ["cmd", "ds", provinceId, ...]
        	BuildingsManager.destroySupply(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("ct", msgPackValue -> {
            // expected tuple: ["cmd", "ct", provinceId, ...]
        	BuildingsManager.constructTower(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("cpo", msgPackValue -> {
            // expected tuple: ["cmd", "cpo", provinceId, ...]
        	BuildingsManager.constructPort(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("cfa", msgPackValue -> {
            // expected tuple: ["cmd", "cfa", provinceId, ...]
        	BuildingsManager.constructFarm(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("cl", msgPackValue -> {
            // expected tuple: ["cmd", "cl", provinceId, ...]
            BuildingsManager.constructLibrary(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("ca", msgPackValue -> {
            // expected tuple: ["cmd", "ca", provinceId, ...]
        	BuildingsManager.constructArmoury(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("cw", msgPackValue -> {
            // expected tuple: ["cmd", "cw", provinceId, ...]
        	BuildingsManager.constructWorkshop(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("csu", msgPackValue -> {
            // expected tuple: ["cmd", "csu", provinceId, ...]
            BuildingsManager.constructSupply(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("ap", msgPackValue -> {
            // expected tuple: ["cmd", "ap", provinceId, ...]
            CFG.gameAction.abadonProvince(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("darm", msgPackValue -> {
            CFG.gameAction.disbandArmy(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        // Recruitment is skipped when the sender nickname at index 5 is this client's own; the civ
        // id comes from index 4 of the frame.
        actionHandlers.put("ra", msgPackValue -> {
            // expected tuple: ["cmd", "ra", ..., ..., civID, senderNickname]
        	  final String civSrc = asString(msgPackValue.get(5));
              if (civSrc.equals(getNickname())) {
                  return;
              }
            int civID = asInt(msgPackValue.get(4));
            CFG.game.getCiv(civID).recruitArmy(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)));
        });
        actionHandlers.put("rai", msgPackValue -> {
            CFG.gameAction.recruitArmyInstantly(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        // Migration takes three ints and a boolean at index 5.
        actionHandlers.put("mtp", msgPackValue -> {
        	CFG.gameAction.migrateToProvince(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)), asBool(msgPackValue.get(5)));
        });
        actionHandlers.put("dr", msgPackValue -> {
            // expected tuple: ["cmd", "dr", civA, civB, decreaseValue...]
            DiplomacyManager.decreaseRelation(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asInt(msgPackValue.get(4)));
        });
        // Alliance acceptance; index 2 is the sending country, and the message list and renderer
        // are refreshed whether or not the change is applied here.
        immediateActionHandlers.put("aap", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(2));
            if (civSrc != getCountry()) {
                DiplomacyManager.acceptAllianceProposal(civSrc, asInt(msgPackValue.get(3)));
            }
            CFG.menuManager.rebuildInGame_Messages();
            Game_Render.updateRenderer();
        });
        // Diplomatic messages are delivered on every client, the sender included, since this
        // handler has no sender check.
        immediateActionHandlers.put("msg", msgPackValue -> {
            // expected tuple: ["cmdi", "msg", civFromId, civToId, "msgText"]
            DiplomacyManager.receivedMessage(asInt(msgPackValue.get(2)), asInt(msgPackValue.get(3)), asString(msgPackValue.get(4)));
            CFG.menuManager.rebuildInGame_Messages();
        });
        // Here the sender country is read from index 3, the second civ argument, not from index 2.
        immediateActionHandlers.put("doibv", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(3));
            if (civSrc != getCountry()) {
                DiplomacyManager.declarationOfIndependeceByVassal(
                		asInt(msgPackValue.get(2)),
                		asInt(msgPackValue.get(3))
                		);
            }
            CFG.menuManager.rebuildInGame_Messages();
            Game_Render.updateRenderer();
        });
        immediateActionHandlers.put("dw", msgPackValue -> {
            // expected tuple: ["cmdi", "dw", fromCiv, toCiv, forced, senderCountry]
        	if(asInt(msgPackValue.get(5)) == getCountry()) return;
        	 // Reached only on clients other than the declarer, whose country travels at index 5;
        	 // the force flag at index 4 is passed through unchanged.
        	 CFG.game.declareWar(
        			 asInt(msgPackValue.get(2)),
        			 asInt(msgPackValue.get(3)),
        			 asBool(msgPackValue.get(4))
                     );
             CFG.menuManager.rebuildInGame_Messages();
        });
        immediateActionHandlers.put("la", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(2));
            if (civSrc != getCountry()) {
                DiplomacyManager.leaveAlliance(civSrc);
            }
            CFG.menuManager.rebuildInGame_Messages();
        });
        // Trade acceptance carries the serialized request at index 4; a decoding failure skips
        // both the game change and the UI refresh.
        immediateActionHandlers.put("atr", msgPackValue -> {
            try {
                final int civSrc = asInt  (msgPackValue.get(2));
                if (civSrc != getCountry()) {
                    DiplomacyManager.acceptTradeRequest(
                    civSrc,
                    asInt  (msgPackValue.get(3)),
                    (TradeRequest_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                    );
                }
                CFG.menuManager.rebuildInGame_Messages();
                Game_Render.updateRenderer();
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        // Same shape as "atr", with a serialized ultimatum at index 4.
        immediateActionHandlers.put("au", msgPackValue -> {
            try {
            	final int civSrc = asInt  (msgPackValue.get(2));
            	 if (civSrc != getCountry()) {
                     DiplomacyManager.acceptUltimatum(
                     civSrc,
                     asInt  (msgPackValue.get(3)),
                     (Ultimatum_GameData) CFG.deserialize(asBytes(msgPackValue.get(4)))
                     );
                 }
                 CFG.menuManager.rebuildInGame_Messages();
                 Game_Render.updateRenderer();
            } catch (IOException | ClassNotFoundException ex) {
            }
        });
        // Message removal is applied only on the host.
        immediateActionHandlers.put("rm", msgPackValue -> {
            // expected tuple: ["cmdi", "rm", civIdx, msgIdx, ...]
            if (!isPlayerHost()) {
                return;
            }
            final int civIdx = asInt(msgPackValue.get(2));
            final int msgIdx = asInt(msgPackValue.get(3));
            CFG.game.getCiv(civIdx).getCivilization_Diplomacy_GameData().messageBox.removeMessageM(msgIdx);
        });
        immediateActionHandlers.put("rav", msgPackValue -> {
            // expected tuple: ["cmdi", "rav", tag, provinces, provID, holderCivID, buildNewCore]
            final int civSrc = asInt(msgPackValue.get(5));
            if (civSrc != getCountry()) {
            	
            	// The province list arrives as the comma-joined string built by releaseAVasssal,
            	// for example "12,40,"; String.split drops the trailing empty piece, giving [12,
            	// 40]. An empty string yields one empty piece, Integer.valueOf throws
            	// NumberFormatException, and the "cmdi" wrapper catches it.
            	List<Integer> provinces = new ArrayList<>();
            	String[] pro = asString(msgPackValue.get(3)).split(",");
            	for(String s : pro) {
            		provinces.add(Integer.valueOf(s));
            	}
               
                // The sender's country is passed as the holder, so this client runs the same
                // release. releaseAVasssal rebroadcasts only when the holder is the local country,
                // which the check above has ruled out.
                CFG.game.releaseAVasssal(
                		asString(msgPackValue.get(2)),
                		provinces,
                        asInt(msgPackValue.get(4)),
                        civSrc,
                    asBool(msgPackValue.get(6))
                    );

                Game_Render.updateRenderer();
            }
        });
        // Government changes are applied on every client except the sender's.
        immediateActionHandlers.put("cgt", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(2));
            if (civSrc != getCountry()) {
                DiplomacyManager.changeGovernmentType(civSrc, asInt(msgPackValue.get(3)));
            }
        });
        // Here index 3 is the sender and index 2 the civ being removed from the alliance.
        immediateActionHandlers.put("kfa", msgPackValue -> {
            // expected tuple: ["cmdi", "kfa", civFromId, civToId, ...]
            final int civSrc = asInt(msgPackValue.get(3));
            if (civSrc != getCountry()) {
            	  DiplomacyManager.kickFromAlliance(
                          asInt(msgPackValue.get(2)),
                          civSrc
                          );
            }
        });
        // Immediate form of colonization, separate from the queued "cwp"; the sender at index 3 is
        // also the colonizing civ.
        immediateActionHandlers.put("cwp", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(3));
            if (civSrc != getCountry()) {
            	  DiplomacyManager.colonizeWastelandProvince(
                          asInt(msgPackValue.get(2)),
                          civSrc
                          );
            }
        });
        // Acceptance of a transfer of control; index 2 is the sender and is skipped on its own
        // client.
        immediateActionHandlers.put("atc", msgPackValue -> {
            final int civSrc = asInt(msgPackValue.get(2));
            if (civSrc != getCountry()) {
            	 DiplomacyManager.acceptTransferControl(
                         civSrc,
                         asInt(msgPackValue.get(3)),
                         asInt(msgPackValue.get(4))
                         );
            }
        });
        // A player entered the room queue. Every client records the name, other players get a
        // toast, and the joiner itself switches to the waiting screen.
        messageHandlers.put("j", msgPackValue -> {
            final String pName = asString(msgPackValue.get(2));
            this.queue.add(pName);
            if (!pName.equals(nickname)) {
                CFG.toast.setInView(pName + " " + CFG.langManager.get("JoinedTheGame"), CFG.COLOR_TEXT_MODIFIER_POSITIVE);
                CFG.toast.setTimeInView(6000);
                if (loadedIn && CFG.menuManager.getVisibleInGame_Players()) {
                    CFG.menuManager.rebuildInGame_Players();
                }
            } else {
                // The joiner stays on the room screen until a complete snapshot passes checkMap.
                CFG.sLoading = CFG.langManager.get("WaitingInQueue");
                CFG.menuManager.setViewID(Menu.eINIT_ROOM);
            }
        });
        // A queued player has been admitted; the name sits at index 1 here, not at index 2 as in
        // "j".
        messageHandlers.put("jg", msgPackValue -> {
            // shape: ["jg", pName, ...]
            final String pName = asString(msgPackValue.get(1));
            // putIfAbsent keeps an existing entry, so a repeated "jg" does not reset that player's
            // country or ready flag.
            players.putIfAbsent(pName, new PlayerInfo(pName));
            queue.remove(pName);
            if (loadedIn && !pName.equals(getNickname())) {
                if (CFG.menuManager.getVisibleInGame_Players()) {
                    CFG.menuManager.rebuildInGame_Players();
                }
                CFG.menuManager.getInGame().updateLanguage();
            }
        });
        // Non-hosts drop queued actions. The host only enqueues here, so the game is changed later
        // by processActions on the thread that calls it, not on the socket thread.
        messageHandlers.put("cmd", msgPackValue -> {
            if (!isHost) {
                return;
            }
            cmdQueue.add(msgPackValue);
        });
        messageHandlers.put("cmdi", msgPackValue -> {
        	// The action name at index 1 picks the immediate handler; exceptions thrown while
        	// running it are caught and reported below rather than leaving the socket callback.
        	final ActionHandler handler = immediateActionHandlers.get(asString(msgPackValue.get(1)));
        	try {
        		handler.handle(msgPackValue);
        	} catch(Throwable t) {
        		CFG.exceptionStack(t);
        	}
        });
        messageHandlers.put("cs", msgPackValue -> {
            // This handler is for the HOST to process a player's request to select a country.
            // It checks if the request is valid before broadcasting the result to all players.
            if (!isHost) {
                return;
            }
            // expected: ["cs", countryId, pName]
            final int countryId = asInt(msgPackValue.get(1));
            // Example: if country 7 is already in selectedCountries, the host replies
            // ["countryselected", -1, name], and only that player acts on the reply.
            final String playerName = asString(msgPackValue.get(2));

            // A player can select a nation if it's not already taken and is not 'neu' (neutral).
            if (!selectedCountries.contains(countryId) && !CFG.game.getCiv(countryId).getCivTag().equals("neu")) {
                // Broadcast the successful country selection to all clients.
                sendMessage("countryselected", countryId, playerName);
            } else {
                // If the country is taken, send a special message with -1 to indicate failure.
                // Only the originating player should process this failure message.
                sendMessage("countryselected", -1, playerName);
            }
        });
        messageHandlers.put("countryselected", msgPackValue -> {
            // This handler processes the server's broadcast of a successful or failed country selection.
            // expected: ["countryselected", countryId, pName]
            final int countryId = asInt(msgPackValue.get(1));
            final String playerName = asString(msgPackValue.get(2));

            if (countryId == -1) {
                // Handle the failure case.
                // This message is only relevant to the player who made the selection attempt.
                if (!playerName.equals(nickname)) {
                    return; // Ignore failure notifications for other players.
                }
                CFG.toast.setInView(CFG.langManager.get("CountryAlreadySelected"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE2);
                CFG.toast.setTimeInView(6000);
            } else {
                // Handle the success case.
                // This block will execute for ALL clients (host and non-host), ensuring state is always in sync.
                selectedCountries.add(countryId);
                players.get(playerName).countryId = countryId;
                // A missing leader record shows up as a NullPointerException from leaderData. The
                // catch builds one with fixed day, month and year values, tagged with the player
                // name, assigns it to the civ and rebuilds the leaders.
                try {
                    // Set the player's name on the leader data for the selected civilization.
                    CFG.game.getCiv(countryId).civGameData.leaderData.setName(playerName);
                } catch (NullPointerException e) {
                    // If leader data is null, create a default one.
                    final LeaderOfCiv_GameData leaderOfCiv = new LeaderOfCiv_GameData();
                    leaderOfCiv.setName(playerName);
                    leaderOfCiv.setDay(25);
                    leaderOfCiv.setMonth(2);
                    leaderOfCiv.setYear(1970);
                    leaderOfCiv.setTag(playerName);
                    final Leader_GameData leader = new Leader_GameData();
                    leader.addCiv(CFG.game.getCiv(countryId).getCivTag());
                    leader.setLeaderOfCiv(leaderOfCiv);
                    CFG.game.getCiv(countryId).civGameData.setLeader(leaderOfCiv);
                    CFG.game.build_Leaders();
                }

                // The rest only applies to the player who selected the country.
                if (!playerName.equals(nickname)) {
                    // Other clients only refresh their player list, and only if it is open.
                    if (loadedIn && CFG.menuManager.getVisibleInGame_Players()) {
                        CFG.menuManager.rebuildInGame_Players();
                    }
                    return;
                }

                // --- Updates for the player who selected the country ONLY ---
                setCountry(countryId);
                // On the host, the map view setup below is skipped.
                if (!isPlayerHost()) {
                    // Center the map on the player's capital.
                    CFG.map.getMapCoordinates().centerToProvinceID(CFG.game.getCiv(countryId).getCapitalProvinceID());
                    CFG.game.setActiveProvinceID(CFG.game.getCiv(countryId).getCapitalProvinceID());

                    // Build the main UI for the game start.
                    CFG.setActiveCivInfo(countryId);
                    CFG.updateActiveCivInfo_CreateNewGame();
                    // FOG_OF_WAR 2 also rebuilds every province border and the region-name drawing
                    // after the fog is built; any other positive value only builds the fog.
                    if (CFG.FOG_OF_WAR > 0) {
                        if (CFG.FOG_OF_WAR == 2) {
                            CFG.gameAction.buildFogOfWar(0);
                            for (int i = 0; i < CFG.game.getProvincesSize(); i++) {
                                CFG.game.getProvince(i).updateProvinceBorder();
                            }
                            Game_Render.updateDrawCivRegionNames_FogOfWar();
                        } else {
                            CFG.gameAction.buildFogOfWar(0);
                        }
                    }
                    CFG.menuManager.setViewIDWithoutAnimation(Menu.eSTART_THE_GAME);
                    for (int i = 0; i < CFG.game.getProvincesSize(); i++) {
                        CFG.game.getProvince(i).updateDrawArmy();
                    }
                }
            }
        });
        // Index 1 is a language key; its translation becomes the error toast.
        messageHandlers.put("e", msgPackValue -> {
            // shape: ["e", message]
            CFG.toast.setInView(CFG.langManager.get(asString(msgPackValue.get(1))), CFG.COLOR_TEXT_MODIFIER_NEGATIVE2);
            CFG.toast.setTimeInView(6000);
        });
        // Confirms this client's room was created: it is entered as the first player, marked host,
        // taken to the new-game setup screen, and joined becomes true.
        messageHandlers.put("roomhosted", msgPackValue -> {
            players.put(getNickname(), new PlayerInfo(getNickname()));
            CFG.manager.setHost(true);
            CFG.menuManager.updateCreateNewGame_Top();
            CFG.menuManager.rebuildCreate_NewGame_Civ_Info_Diplomacy();
            CFG.menuManager.getCreateNewGame_CivInfo_updateLanguage();
            CFG.menuManager.setViewID(Menu.eCREATE_NEW_GAME);
            CFG.menuManager.setVisible_CreateNewGame_Options(true);
            CFG.menuManager.setVisible_CreateNewGame_CivInfo(true);
            joined = true;
        });
        messageHandlers.put("l", msgPackValue -> {
            // shape: ["l", pName, ...]
            if (!loadedIn) {
                return; // Ignore 'l' messages before the game has fully started for this client.
            }

            final String pName = asString(msgPackValue.get(1));
            final PlayerInfo player = players.get(pName);

            CFG.toast.setInView(pName + " " + CFG.langManager.get("LeftTheGame"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE);
            CFG.toast.setTimeInView(6000);

            // A queued player has no country or ready flag yet, so leaving the queue only removes
            // the name.
            if (queue.contains(pName)) {
                queue.remove(pName);
            } else {
                if (player.countryId != -1) {
                    CFG.game.getCiv(player.countryId).civGameData.setLeader(null);
                    selectedCountries.remove(player.countryId);
                }
                if (player.ready) {
                    readyCount--;
                }
                players.remove(pName);
            }

            CFG.menuManager.getInGame().updateLanguage();
            if (CFG.menuManager.getVisibleInGame_Players()) {
                CFG.menuManager.rebuildInGame_Players();
            }
            // Losing a player can complete the turn. With three players and two ready, an unready
            // player leaving makes readyCount 2 equal to players.size() 2, and the host ends the
            // input phase.
            if (readyCount == players.size() && isPlayerHost()) {
                CFG.gameAction.endOfInputOrdersMultiplayer();
            }
        });
        messageHandlers.put("r", msgPackValue -> {
            // shape: ["r", pName, goods, investments, research, taxation, skill points...]
            if (!loadedIn) {
                return; // Ignore 'r' messages before the game has fully started for this client.
            }

            final PlayerInfo player = players.get(asString(msgPackValue.get(1)));
            // The ready flag keeps a repeated "r" from the same player from counting twice in one
            // turn.
            if (!player.ready) {
                readyCount++;
            }
            player.ready = true;
            
            CFG.soundsManager.playSound(SoundsManager.SOUND_CLICK3, SoundsManager.PERC_VOLUME_SELECT_PROVINCE);
            final int cid = player.countryId;
            final Civilization civ = CFG.game.getCiv(cid);
            // Only the host applies the sender's budget and skills; other clients just record
            // readiness.
            if (isHost) {
                civ.setSpendings_Goods(asFloat(msgPackValue.get(2)));
                civ.setSpendings_Investments(asFloat(msgPackValue.get(3)));
                civ.setSpendings_Research(asFloat(msgPackValue.get(4)));
                civ.setTaxationLevel(asFloat(msgPackValue.get(5)));
                // Each value received is the sender's total skill points, and subtracting the
                // host's current count gives how many to add. Example: the sender reports 5
                // research points and the host has 3, so add_Research runs twice; an equal or
                // lower report adds nothing, since the loops run only while the difference is
                // positive.
                int pointsAdmin = asInt(msgPackValue.get(6)) - civ.civGameData.skills.POINTS_ADMINISTRATION;
                int pointsColonization = asInt(msgPackValue.get(7)) - civ.civGameData.skills.POINTS_COLONIZATION;
                int pointsEconomyGrowth = asInt(msgPackValue.get(8)) - civ.civGameData.skills.POINTS_ECONOMY_GROWTH;
                int pointsIncomeProduction = asInt(msgPackValue.get(9)) - civ.civGameData.skills.POINTS_INCOME_PRODUCTION;
                int pointsIncomeTaxation = asInt(msgPackValue.get(10)) - civ.civGameData.skills.POINTS_INCOME_TAXATION;
                int pointsMilitaryUpkeep = asInt(msgPackValue.get(11)) - civ.civGameData.skills.POINTS_MILITARY_UPKEEP;
                int pointsPopGrowth = asInt(msgPackValue.get(12)) - civ.civGameData.skills.POINTS_POP_GROWTH;
                int pointsResearch = asInt(msgPackValue.get(13)) - civ.civGameData.skills.POINTS_RESEARCH;
                while (pointsResearch-- > 0) {
                    SkillsManager.add_Research(cid);
                }
                while (pointsPopGrowth-- > 0) {
                    SkillsManager.add_PopGrowth(cid);
                }
                while (pointsMilitaryUpkeep-- > 0) {
                    SkillsManager.add_MilitaryUpkeep(cid);
                }
                while (pointsIncomeTaxation-- > 0) {
                    SkillsManager.add_IncomeTaxation(cid);
                }
                while (pointsIncomeProduction-- > 0) {
                	SkillsManager.add_IncomeProduction(cid);
                }
                while (pointsEconomyGrowth-- > 0) {
                	SkillsManager.add_EcoGrowth(cid);
                }
                while (pointsColonization-- > 0) {
                	SkillsManager.add_Colonization(cid);
                }
                while (pointsAdmin-- > 0) {
                	SkillsManager.add_Administration(cid);
                }
            }
            CFG.menuManager.getInGame().updateLanguage();
            
            if (loadedIn && CFG.menuManager.getVisibleInGame_Players()) {
                CFG.menuManager.rebuildInGame_Players();
            }
            // When the last player reports ready, the host ends the input phase.
            if (readyCount == players.size() && isHost) {
                CFG.gameAction.endOfInputOrdersMultiplayer();
            }
        });
        // The server named this client the new host: it takes the role, announces "nh" to the room
        // and pushes its current state at once.
        messageHandlers.put("host", msgPackValue -> {
        	setHost(true);
        	sendMessage("nh");
        	sendUpdate();
        });
        // Each client receiving "nh" marks itself ready, which sends its own "r" with budget and
        // skills.
        messageHandlers.put("nh", msgPackValue -> {
        	if(!isHost) {
                CFG.toast.setInView(CFG.langManager.get("NewHost"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE2);
                CFG.toast.setTimeInView(6000);
        	}
        	setReady(true);
        });
        // Index 1 is shown as the toast text directly, without a language lookup.
        messageHandlers.put("say", msgPackValue -> {
            CFG.toast.setInView(asString(msgPackValue.get(1)), CFG.COLOR_TEXT_MODIFIER_NEUTRAL);
            CFG.toast.setTimeInView(6000);
        });
        messageHandlers.put("k", msgPackValue -> {
            if (!loadedIn) {
			return;
			}

            // expected: ["k", pName]
            final String pName = asString(msgPackValue.get(1));
            // A kick that names this client resets local state through kicked instead of the
            // cleanup below.
            if (pName.equals(nickname)) { kicked(); return; }
            // The removed entry supplies the country and ready flag to undo, so the kicked name
            // must be present in players.
            final PlayerInfo playerToRemove = players.remove(pName);

            CFG.toast.setInView(pName + " " + CFG.langManager.get("WasKicked"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE);
            CFG.toast.setTimeInView(3000);

            // Perform the same cleanup as in the 'l' handler for this client.
            if (playerToRemove.countryId != -1) {
            	CFG.game.getCiv(playerToRemove.countryId).civGameData.setLeader(null);
                selectedCountries.remove(playerToRemove.countryId);
            }
            if (playerToRemove.ready) {
            	readyCount--;
            }
            players.remove(pName);
            CFG.menuManager.getInGame().updateLanguage();
            if (CFG.menuManager.getVisibleInGame_Players()) {
                CFG.menuManager.rebuildInGame_Players();
            }
            // Same turn-completion check as in "l".
            if (readyCount == players.size() && isPlayerHost()) {
                CFG.gameAction.endOfInputOrdersMultiplayer();
            }
        });
        // Room list reply; the text form of each element is parsed as JSON.
        messageHandlers.put("RO", msgPackValue -> {
            Value roomsArrayValue = msgPackValue.get(1);
            // Parse the JSON strings containing room information.
            final Array<JsonValue> parsedRooms = new Array<>();
            JsonReader reader = new JsonReader();
            for (Value x : roomsArrayValue.asArrayValue()) {
                parsedRooms.add(reader.parse(x.toString()));
            }

            // If rooms are already shown, clear them; otherwise show the received list.
            if (this.rooms.get().size > 0) {
                this.rooms.set(new Array<>());
                this.selectedRoom.set(null); // Clear selected room on refresh
                CFG.menuManager.setViewID(Menu.eMULTIPLAYER_ROOMS);
            } else {
                // Initial display of available rooms.
                this.rooms.set(parsedRooms);
                this.selectedRoom.set(null); // Ensure no room is pre-selected
                CFG.menuManager.setViewID(Menu.eMULTIPLAYER_ROOMS);
            }
        });
        // Compares the server's version string at index 1 with CFG.VERSION. On a mismatch an
        // update dialog opens and the toast gets a far longer display time than the usual 6000.
        messageHandlers.put("v", msgPackValue -> {
            // Version check logic
            if (!CFG.VERSION.equals(asString(msgPackValue.get(1)))) {
                CFG.GO_TO_LINK = "https://game-updates.example";
                CFG.setDialogType(Dialog.GO_TO_LINK);
                CFG.toast.setInView(CFG.langManager.get("UpdateAvailable"), CFG.COLOR_TEXT_MODIFIER_POSITIVE);
                CFG.toast.setTimeInView(1000000000);
            } else {
                CFG.toast.setInView(CFG.langManager.get("UpToDate"), CFG.COLOR_TEXT_MODIFIER_POSITIVE);
                CFG.toast.setTimeInView(6000);
            }
        });
        // Turns on continuous rendering once the manager is built.
        CFG.settingsManager.CONTINUOUS_RENDERING = true;
    }
    
	/**
	 * Asks the server for the room list; the answer arrives as an "RO" message.
	 */
	protected void showRooms() {
		sendMessage("getrooms");
	}
	
	/**
	 * Marks this client as in the game and points local player 0 at the chosen country; called for
	 * the host from selectCountry and for a joiner from "countryselected".
	 */
	protected void setCountry(final int country) {
		playerCountry.set(country);
		loadedIn = true;
		CFG.game.getPlayer(0).setCivID(country);
		CFG.game.getPlayer(0).loadPlayersFlag();
	}
    
	/**
	 * Sets the ready status for the local player and sends a 'r' (ready) message to the server,
	 * including player's current game state. Also pauses the game as players prepare.
	 *
	 * @param ready True if the player is ready for the next turn, false otherwise.
	 */
	protected void setReady(final boolean ready) {
		// Only a true value sends anything; clearing readiness at a new turn stays local.
		isReady = ready;
		if (ready) {
			Civilization civilization = CFG.game.getCiv(getCountry());
			// Frame layout: the nickname at index 1, four spending and taxation values at 2 to 5,
			// then eight skill point totals at 6 to 13, in the exact order the "r" handler reads
			// them.
			sendMessage("r", getNickname(),
					civilization.getSpendings_Goods(),
                    civilization.getSpendings_Investments(),
                    civilization.getSpendings_Research(),
                    civilization.getTaxationLevel(),
                    civilization.civGameData.skills.POINTS_ADMINISTRATION,
                    civilization.civGameData.skills.POINTS_COLONIZATION,
                    civilization.civGameData.skills.POINTS_ECONOMY_GROWTH,
                    civilization.civGameData.skills.POINTS_INCOME_PRODUCTION,
                    civilization.civGameData.skills.POINTS_INCOME_TAXATION,
                    civilization.civGameData.skills.POINTS_MILITARY_UPKEEP,
                    civilization.civGameData.skills.POINTS_POP_GROWTH,
                    civilization.civGameData.skills.POINTS_RESEARCH);
			RTS.pauseUnpauseM(); // Pause the game when a player signals readiness.
		}
	}
	
	/**
	 * Sends a message to the multiplayer server.
	 *
	 * @param payload The command followed by its data.
	 */
	public void sendMessage(final Object ... payload) {
		// packMessage builds one complete frame, sent as a single binary message.
		try {
		this.send(ByteBuffer.wrap(packMessage(payload)));
		} catch(final WebsocketNotConnectedException e) {
			// A send on a closed socket marks the game offline and posts a return to the main menu
			// with a reconnect attempt onto the render thread, where menus are changed.
			onlineGame = false;
			Gdx.app.postRunnable(() -> {
                CFG.menuManager.setViewID(Menu.eMAINMENU);
                CFG.menuManager.setBackAnimation(true);
                CFG.menuManager.tryToReconnect();
            });
		}
	}
	
	/**
	 * Resets the multiplayer state to prepare for a new turn. This includes
	 * clearing player ready statuses, resuming game time, and triggering game updates.
	 */
	protected void prepareNewTurn() {
		// Clears readiness for all players, resumes time, shows the turn report and, last, pushes
		// the new state with sendUpdate.
		readyCount = 0; // Reset the count of ready players.
		for (PlayerInfo player : players.values()) {
			player.ready = false; // Mark all players as not ready for the next turn.
		}
		// setReady(false) only clears the local flag; no "r" is sent.
		setReady(false); // Set local player as not ready.
		CFG.menuManager.getInGame().updateLanguage();
		if(loadedIn && CFG.menuManager.getVisibleInGame_Players()) {
			CFG.menuManager.rebuildInGame_Players();
		}
		RTS.resetTimeM();
		RTS.pauseUnpauseM(); // Allow the game to resume (or continue) after turn resolution.
		CFG.map.getMapCoordinates().centerToProvinceID(CFG.game.getActiveProvinceID()); // Center map on previously active province.
		// Display relevant game reports and messages for the new turn.
		CFG.menuManager.showReport();
		CFG.menuManager.rebuildInGame_Messages();
		sendUpdate();
	}
	
	/**
	 * Selects a country: the host applies it directly, other players ask the host.
	 * @param country
	 */
	public void selectCountry(final int country) {
		// Host branch: applies the choice directly, starts the game, records the country,
		// broadcasts the scenario name and then the first snapshot. Other clients send only a "cs"
		// request and wait for "countryselected".
		if(isPlayerHost()) {
	        CFG.game.getPlayer(0).setCivID(country);
	        Menu_CreateNewGame.newGame();
			if (loadSaved) {
				for(final Civilization civ: CFG.game.lCivs) {
					civ.civGameData.reportData = new ArrayList<>();
				}
			}
			final String playerName = getNickname();
			players.get(playerName).countryId = country;
			selectedCountries.add(country);
			// Tells the room which scenario is loaded, by name.
			sendMessage("setscenario", CFG.game.getGameScenarios().getScenarioName(CFG.game.getScenarioID()));
			try {
                // Set the player's name on the leader data for the selected civilization.
                CFG.game.getCiv(country).civGameData.leaderData.setName(playerName);
            } catch (NullPointerException e) {
                // If leader data is null, create a default one.
                final LeaderOfCiv_GameData leaderOfCiv = new LeaderOfCiv_GameData();
                leaderOfCiv.setName(playerName);
                // Same fallback as in "countryselected": a missing leader record is created with
                // fixed values and the player's name.
                leaderOfCiv.setDay(25);
                leaderOfCiv.setMonth(2);
                leaderOfCiv.setYear(1970);
                leaderOfCiv.setTag(playerName);
                final Leader_GameData leader = new Leader_GameData();
                leader.addCiv(CFG.game.getCiv(country).getCivTag());
                leader.setLeaderOfCiv(leaderOfCiv);
                CFG.game.getCiv(country).civGameData.setLeader(leaderOfCiv);
                CFG.game.build_Leaders();
            }
	        // setCountry sets loadedIn before the first snapshot goes out below.
	        setCountry(country);
			sendUpdate();
		} else {
			// The nickname travels with the request so the host's reply can name who asked.
			sendMessage("cs", country, nickname);
		}
	}
	
    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }
    
    public String getNickname() {
        return nickname;
    }

    public boolean isPlayerHost() {
        return isHost;
    }
    
    public void setRoomName(final String roomname) {
        this.roomname = roomname;
    }
    
    public String getRoomName() {
        return roomname;
    }
    
    public void setPassword(final String password) {
        this.password = password;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setHost(final boolean isHost) {
    	this.isHost = isHost;
    }
    
    public int getCountry() {
    	return playerCountry.get();
    }
    
    protected boolean isReady() {
    	return isReady;
    }
    
    /**
     * Requests entry to a room with the sanitized identity, then refreshes the setup screen; the
     * server's "j" reply puts this client into the queue.
     */
    protected void joinRoom() {
    	sendMessage("j", sanitizeString(getNickname()), sanitizeString(getRoomName()), sanitizeString(getPassword()));
    	CFG.menuManager.updateCreateNewGame_Top();
        CFG.menuManager.rebuildCreate_NewGame_Civ_Info_Diplomacy();
        CFG.menuManager.getCreateNewGame_CivInfo_updateLanguage();
        CFG.settingsManager.CONFIRM_NO_ORDERS = true;
    }

    /**
     * Null becomes an empty string; otherwise the text is trimmed, cut to 64 characters, then
     * stripped of control characters. Because the cut happens first, a 64-character name that
     * contains a tab comes out 63 characters long.
     */
    private String sanitizeString(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() > 64) t = t.substring(0, 64);
        return t.replaceAll("[\\p{Cntrl}]", "");
    }
    
    /**
     * Asks the server to create a room; success arrives as "roomhosted".
     */
    protected void hostRoom() {
    	sendMessage("hr", sanitizeString(getNickname()), sanitizeString(getRoomName()), sanitizeString(getPassword()));
    }
    
    /**
     * Tells the server this player leaves, then resets session state and reloads the scenario;
     * kicked runs the same reset without sending "l".
     */
    protected void leaveRoom() {
    	// pauseUnpauseM is called here only for a player not marked ready, the case in which
    	// setReady has not called it this turn.
    	if(!players.get(getNickname()).ready) {
        	RTS.pauseUnpauseM();
    	}
    	sendMessage("l", getNickname());
    	// With a palette or scenario options panel open, the options view is shown again;
    	// otherwise the map selection is cleared and the main menu opens.
    	if(CFG.menuManager.getVisible_CreateNewGame_Options_Pallets() || CFG.menuManager.getVisible_CreateNewGame_Options_Scenarios()) {
    		CFG.menuManager.setVisible_CreateNewGame_Options(true);
    	} else {
    		CFG.menuManager.getColorPicker().setVisible(false, null);
    		CFG.game.disableDrawCivlizationsRegions_Players();
    		CFG.game.setActiveProvinceID(-1);
			CFG.menuManager.setViewID(Menu.eMAINMENU);
	        CFG.menuManager.setBackAnimation(true);
    	}
    	// The fields below go back to their starting values, and stored turn sections are dropped
    	// at the end so a later join starts clean.
    	selectedCountries.clear();
    	players.clear();
    	isReady = false;
    	readyCount = 0;
    	playerCountry.set(-1);
    	CFG.manager.setHost(false);
    	joined = false;
    	queue.clear();
		loadedIn = false;
		CFG.menuManager.getInGame_ProvinceInfo().getMenuElement(0).setClickable(true);
		CFG.game.loadScenario(false);
        CFG.menuManager.updateCreateNewGame_Top();
        CFG.menuManager.rebuildCreate_NewGame_Civ_Info_Diplomacy();
        CFG.menuManager.getCreateNewGame_CivInfo_updateLanguage();
        nickname = null;
        roomname = null;
        password = null;
		turnDataChunks.clear();
    }
    
    /**
     * Same reset as leaveRoom, run when the server's "k" names this client; pauseUnpauseM is
     * called regardless of the ready flag and no "l" is sent.
     */
    protected void kicked() {
    	RTS.pauseUnpauseM();
    	if(CFG.menuManager.getVisible_CreateNewGame_Options_Pallets() || CFG.menuManager.getVisible_CreateNewGame_Options_Scenarios()) {
    		CFG.menuManager.setVisible_CreateNewGame_Options(true);
    	} else {
    		CFG.menuManager.getColorPicker().setVisible(false, null);
    		CFG.game.disableDrawCivlizationsRegions_Players();
    		CFG.game.setActiveProvinceID(-1);
			CFG.menuManager.setViewID(Menu.eMAINMENU);
	        CFG.menuManager.setBackAnimation(true);
    	}
    	selectedCountries.clear();
    	players.clear();
    	isReady = false;
    	readyCount = 0;
    	playerCountry.set(-1);
    	CFG.manager.setHost(false);
    	joined = false;
    	queue.clear();
		loadedIn = false;
		CFG.menuManager.getInGame_ProvinceInfo().getMenuElement(0).setClickable(true);
		CFG.game.loadScenario(false);
        CFG.menuManager.updateCreateNewGame_Top();
        CFG.menuManager.rebuildCreate_NewGame_Civ_Info_Diplomacy();
        CFG.menuManager.getCreateNewGame_CivInfo_updateLanguage();
        nickname = null;
        roomname = null;
        password = null;
		turnDataChunks.clear();
    }
    
    /**
     * Leaves while still waiting in the queue: only identity and stored turn sections are cleared,
     * since no game state has been built yet.
     */
    protected void leaveQueue() {
    	sendMessage("l", getNickname());
    	nickname = null;
        roomname = null;
        password = null;
		turnDataChunks.clear();
    	CFG.menuManager.setViewID(Menu.eMAINMENU);
        CFG.menuManager.setBackAnimation(true);
    }

    /**
     * On a connection made outside the start-up menu, a toast is shown and, if a room name is
     * still stored, the room is rejoined.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
    	if(!CFG.menuManager.getInInitMenu()) {
	        CFG.toast.setInView(CFG.langManager.get("ConnectedToServer"));
	        if(CFG.manager.getRoomName() != null) {
	        	// Rejoining uses the same "j" request as a fresh join.
	        	CFG.manager.joinRoom();
	        }
    	}
    	connectionRetries = 0;
    }

    /**
     * Text frames are ignored; this protocol's traffic is read from binary frames.
     */
    @Override
    public void onMessage(String message) {}

	@Override
    public void onClose(int code, String reason, boolean remote) {}

    /**
     * Logs each socket error; an unknown host also shows a failure toast.
     */
    @Override
    public void onError(Exception ex) {
        Gdx.app.error("Multiplayer", ex.getMessage());
        if(ex instanceof UnknownHostException) {
        	CFG.toast.setInView(CFG.langManager.get("FailedToConnect"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE);
	        CFG.toast.setTimeInView(6000);
        }
    }
    
    // Container class to manage parts of a turn chunk
    private static final class TurnAssembler {
        /**
         * Creation time, read by the cleanup task to expire part sets that never complete.
         */
        final long   createdAtMs = System.currentTimeMillis();
        /**
         * Part count announced by the first part seen for this turn id; later parts must announce
         * the same count.
         */
        final int    totalParts;
        final byte[][] parts;
        /**
         * Count of distinct parts stored; addPart raises it only for a new, in-range index.
         */
        final AtomicInteger received = new AtomicInteger(0);

        /**
         * One empty slot per announced part.
         */
        TurnAssembler(int totalParts) {
            this.totalParts = totalParts;
            this.parts = new byte[totalParts][];
        }

        /**
         * Stores one part and reports whether it was accepted; an out-of-range or already filled
         * index returns false and leaves the count unchanged.
         */
        boolean addPart(int index, byte[] data) {
            if (index < 0 || index >= totalParts) return false;
            if (this.parts[index] != null) return false;      // duplicate
            this.parts[index] = data;
            received.incrementAndGet();
            return true;
        }

        /**
         * True once every index from 0 to totalParts - 1 holds a part.
         */
        boolean isComplete() {
            return received.get() == totalParts;
        }

        /**
         * Concatenates the parts in index order. Example: parts of 131072, 131072 and 37856 bytes
         * give a 300000-byte array. The first pass sizes the result and throws on a gap; the
         * second copies each part and releases it.
         */
        byte[] assemble() throws IOException {
            int outLen = 0;
            for (int i = 0; i < totalParts; i++) {
                byte[] p = parts[i];
                if (p == null) throw new IOException("Missing part " + i);
                outLen += p.length;
            }
            byte[] out = new byte[outLen];
            int pos = 0;
            for (int i = 0; i < totalParts; i++) {
                byte[] p = parts[i];
                System.arraycopy(p, 0, out, pos, p.length);
                pos += p.length;
                // free memory as we go
                parts[i] = null;
            }
            return out;
        }
    }
    
    /**
     * Entry point for binary frames: reads the header byte, copies out the rest and dispatches by
     * header.
     */
    @Override
    public void onMessage(ByteBuffer bb) {
        bb.order(ByteOrder.BIG_ENDIAN);
        byte headerType = bb.get();
        // The payload is copied into its own array, so decoding no longer depends on the buffer's
        // position.
        byte[] payloadBytes = new byte[bb.remaining()];
        bb.get(payloadBytes);

        try {
            // Header values other than the two known ones fall through without any action.
            if (headerType == HDR_CONTROL) {
                // Decodes regular control messages which are directly packed.
                try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(payloadBytes)) {
                    final ArrayValue msgPackValue = unpacker.unpackValue().asArrayValue();
                    final String messageType = asString(msgPackValue.get(0));
                    // The tag at index 0 selects the handler; exceptions from the handler are
                    // caught and reported, so one bad message does not end the callback.
                    final ActionHandler handler = messageHandlers.get(messageType);
                    try {
                        handler.handle(msgPackValue);
                    } catch(Throwable t) {
						CFG.exceptionStack(t);
					}
                }
            } else if (headerType == HDR_TURNCHUNK_PART) {
                // Decodes turn data chunk parts.
                if (isHost) {
                    // The host produces snapshots, so it discards incoming parts.
                    return;
                }
                try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(payloadBytes)) {
                    final ArrayValue msgPackValue = unpacker.unpackValue().asArrayValue();
                    final String messageType = msgPackValue.get(0).asStringValue().asString();

                    // Expected part tuple: ["turnChunksPart", turnId, totalParts, partIndex,
                    // bytes], the layout sendUpdate writes.
                    if (!"turnChunksPart".equals(messageType)) {
                        Gdx.app.error("Multiplayer", "Unexpected tag: " + messageType);
                        return;
                    }

                    // turnId is read as a long; totalParts and partIndex are narrowed to int.
                    final long turnId     = msgPackValue.get(1).asIntegerValue().toLong();
                    final int  totalParts = (int) msgPackValue.get(2).asIntegerValue().toLong();
                    final int  partIndex  = (int) msgPackValue.get(3).asIntegerValue().toLong();
                    final byte[] partData = msgPackValue.get(4).asBinaryValue().asByteArray();
                    
                    
                    // The first part of a turn id creates its assembler with the announced count;
                    // computeIfAbsent makes that creation atomic if parts race.
                    final TurnAssembler assembler = assemblers.computeIfAbsent(turnId, id -> new TurnAssembler(totalParts));

                    // If stale metadata (mismatched totalParts) - drop set
                    if (assembler.totalParts != totalParts) {
                        // A disagreeing part count drops the whole set, including parts already
                        // collected for that turn id.
                        Gdx.app.error("Multiplayer", "Part metadata mismatch for turnId " + turnId);
                        assemblers.remove(turnId);
                        return;
                    }

                    // Duplicates and out-of-range indexes are ignored by addPart, so they never
                    // complete a set.
                    assembler.addPart(partIndex, partData);
                    if (assembler.isComplete()) {
                        // Try to restore a complete message.
                        try {
                            // assemble throws IOException on a missing slot, and the catch below
                            // then drops the set.
                            final byte[] compressed = assembler.assemble();
                            // The assembled bytes form one raw DEFLATE stream, undone by
                            // inflateRaw.
                            final byte[] inflated = inflateRaw(compressed);

                            try (final MessageUnpacker unp = MessagePack.newDefaultUnpacker(inflated)) {
                                Value v = unp.unpackValue();
                                if (!v.isArrayValue()) {
                                    Gdx.app.error("Multiplayer", "Malformed turnChunks envelope");
                                    assemblers.remove(turnId);
                                    return;
                                }
                                ArrayValue arr = v.asArrayValue();
                                // The inflated envelope must be ["turnChunks", map], as built by
                                // sendUpdate; anything else drops the set.
                                if (arr.size() < 2 || !arr.get(0).isStringValue() || !"turnChunks".equals(arr.get(0).asStringValue().asString())) {
                                    Gdx.app.error("Multiplayer", "Malformed turnChunks header");
                                    assemblers.remove(turnId);
                                    return;
                                }
                                Value mapVal = arr.get(1);
                                if (!mapVal.isMapValue()) {
                                    Gdx.app.error("Multiplayer", "turnChunks map missing");
                                    assemblers.remove(turnId);
                                    return;
                                }
                                java.util.Map<Value, Value> mapValue = mapVal.asMapValue().map();
                                // Each map entry is a section tag with its serialized bytes;
                                // non-binary values are skipped, and a tag already stored is
                                // overwritten by the newer bytes.
                                for (final java.util.Map.Entry<Value, Value> e : mapValue.entrySet()) {
                                    String key = e.getKey().asStringValue().asString();
                                    Value valV = e.getValue();
                                    if (!valV.isBinaryValue()) continue;
                                    byte[] bin = valV.asBinaryValue().asByteArray();
                                    turnDataChunks.put(key, bin);
                                }
                            }

                            // We have received all parts, clear the assembler for this turn.
                            assemblers.remove(turnId);

                            // Not yet joined: wait until every section including "p" is present,
                            // then checkMap chooses between switching map and loading the game.
                            if(!joined) {
                            	if (turnDataChunks.keySet().containsAll(EXPECTED_CHUNKS)) {
                            		checkMap();
                            	}                            	
                            	return;
                            }

                            // If all chunks used for the turn are received -> update
                            if (turnDataChunks.keySet().containsAll(EXPECTED_TURN_CHUNKS)) {
                                // updateGame is posted to the render thread, so the game and UI
                                // changes happen there rather than on the socket thread.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateGame();
                                    }
                                });
                            }
                        } catch (IOException e) {
                            assemblers.remove(turnId);
                        }
                    }
                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Drains queued "cmd" actions on the calling thread, at most maxPerFrame per call; the
     * compareAndSet on processing makes an overlapping call return 0 at once.
     */
    protected final int processActions(final int maxPerFrame) {
		if (!processing.compareAndSet(false, true))
			return 0;
		int handled = 0;
		try {
			// Poll the queue on this single thread. 
			ArrayValue msgPackValue;
			// Example: with 8 actions queued and maxPerFrame 5, five are handled and three wait
			// for the next call.
			while (handled < maxPerFrame && (msgPackValue = cmdQueue.poll()) != null) {
				try {
					final String actionType = asString(msgPackValue.get(1));
					// The action name is trimmed before lookup.
					final String key = actionType == null ? "" : actionType.trim();
	
	                final ActionHandler handler = actionHandlers.get(key);
	                // An unknown action name is discarded but still counted as handled.
	                if (handler == null) {
	                    handled++;
	                    continue;
	                }
	
	                try {
	                	handler.handle(msgPackValue);
	                } catch(Throwable t) {
						CFG.exceptionStack(t);
					}
				} catch(Throwable t) {
					CFG.exceptionStack(t);
				}
				handled++;
			}
		} finally {
			// Released in finally, so a thrown error cannot leave processing stuck at true.
			processing.set(false);
		}
		return handled;
	}

	/**
	 * Drains the whole queue in one call.
	 */
	protected final void processActions() {
		processActions(Integer.MAX_VALUE);
	}

	/**
	 * Declares war locally and broadcasts it as an immediate "dw"; other clients apply it through
	 * CFG.game.declareWar.
	 */
	protected final void declareWar(final int aggressor, final int defender, final boolean force) {
    	// Civ 0 cannot take part, a civ cannot fight itself, and nothing happens if the two are
    	// already at war or, just below, under truce.
    	if (aggressor != 0 && defender != 0 && aggressor != defender && !CFG.game.getCivsAtWar(aggressor, defender)) {
            if (CFG.game.getCivTruce(aggressor, defender) > 0) {
                return;
            }
            // Unless forced, the game's border rule for declaring war must pass.
            if (force || CFG.game.canDeclareWar_TribalColonize_NeedsToBorder(aggressor, defender)) {
                // The broadcast goes out before the local changes; the trailing own country lets
                // receivers skip their own echo.
                sendMessage("cmdi", "dw", aggressor, defender, force, getCountry());
                // Aggression rises with the aggressor's share of provinces. Example: 40 provinces
                // and PLAYABLE_PROVINCES 400 give 40 / 400 / 5 * 0.575 + 0.025 = 0.0365.
                CFG.game.getCiv(aggressor).civGameData.civAggresionLevel += (float) CFG.game.getCiv(aggressor).getNumOfProvinces() / CFG.oAI.PLAYABLE_PROVINCES / 5 * 0.575f + 0.025f;
                Game_Calendar.TURNS_SINCE_LAST_WAR = 0;
                // When an overlord attacks its own vassal, each of its other vassals loses 45 to
                // 66 relation toward it, 45 plus nextInt(22).
                if (aggressor == CFG.game.getCiv(defender).getPuppetOfCivID()) {
                    for(int i = 1; i < CFG.game.getCivsSize(); i++) {
                        if (i != aggressor && i != defender && CFG.game.getCiv(i).getPuppetOfCivID() == aggressor) {
                            CFG.game.setCivRelation_OfCivB(i, aggressor, CFG.game.getCivRelation_OfCivB(i, aggressor) - 45 - CFG.oR.nextInt(22));
                        }
                    }
                }
                CFG.game.war_CheckDiplomacy(aggressor, defender);
                // If the defender's overlord, or below one of its vassals, is already at war with
                // the aggressor, the defender is pulled into that war and no new war is created;
                // the next checks do the same from the aggressor's side.
                if (CFG.game.getCiv(defender).getPuppetOfCivID() != defender && CFG.game.getWarID(aggressor, CFG.game.getCiv(defender).getPuppetOfCivID()) >= 0) {
                    CFG.game.joinWar(defender, aggressor, CFG.game.getWarID(aggressor, CFG.game.getCiv(defender).getPuppetOfCivID()));
                    return;
                }
                for(int i = 0; i < CFG.game.getCiv(defender).civGameData.iVassalsSize; i++) {
                    if (CFG.game.getWarID(aggressor, CFG.game.getCiv(defender).civGameData.lVassals.get(i).iCivID) >= 0) {
                        CFG.game.joinWar(defender, aggressor, CFG.game.getWarID(aggressor, CFG.game.getCiv(defender).civGameData.lVassals.get(i).iCivID));
                        return;
                    }
                }
                if (CFG.game.getCiv(aggressor).getPuppetOfCivID() != aggressor && CFG.game.getWarID(defender, CFG.game.getCiv(aggressor).getPuppetOfCivID()) >= 0) {
                    CFG.game.joinWar(aggressor, defender, CFG.game.getWarID(defender, CFG.game.getCiv(aggressor).getPuppetOfCivID()));
                    return;
                }
                for(int i = 0; i < CFG.game.getCiv(aggressor).civGameData.iVassalsSize; i++) {
                    if (CFG.game.getWarID(defender, CFG.game.getCiv(aggressor).civGameData.lVassals.get(i).iCivID) >= 0) {
                        CFG.game.joinWar(aggressor, defender,CFG.game.getWarID(defender, CFG.game.getCiv(aggressor).civGameData.lVassals.get(i).iCivID));
                        return;
                    }
                }
                // A brand-new war: both relations drop to -100 and the war is recorded before any
                // third party joins.
                CFG.game.setCivRelation_OfCivB(aggressor, defender,-100);
                CFG.game.setCivRelation_OfCivB(defender, aggressor,-100);
                CFG.game.addWarData(aggressor, defender);
                // War preparations against the other side are removed, iterating from the end so
                // removals don't shift unvisited entries, and the size field is refreshed after
                // each removal.
                for(int i = CFG.game.getCiv(aggressor).civGameData.civPlans.iWarPreparationsSize - 1; i >= 0; i--) {
                    if (CFG.game.getCiv(aggressor).civGameData.civPlans.warPreparations.get(i).onCivID == defender) {
                        CFG.game.getCiv(aggressor).civGameData.civPlans.warPreparations.remove(i);
                        CFG.game.getCiv(aggressor).civGameData.civPlans.iWarPreparationsSize = CFG.game.getCiv(aggressor).civGameData.civPlans.warPreparations.size();
                    }
                }
                for(int i = CFG.game.getCiv(defender).civGameData.civPlans.iWarPreparationsSize - 1; i >= 0; i--) {
                    if (CFG.game.getCiv(defender).civGameData.civPlans.warPreparations.get(i).onCivID == aggressor) {
                        CFG.game.getCiv(defender).civGameData.civPlans.warPreparations.remove(i);
                        CFG.game.getCiv(defender).civGameData.civPlans.iWarPreparationsSize = CFG.game.getCiv(defender).civGameData.civPlans.warPreparations.size();
                    }
                }
                // Civs with provinces that hold a defensive pact with, or a guarantee for, the
                // defender join on its side against the aggressor.
                for(int i = 1; i < CFG.game.getCivsSize(); i++) {
                    if (i != defender && i != aggressor && CFG.game.getCiv(i).getNumOfProvinces() > 0) {
                        if (CFG.game.getDefensivePact(i, defender) > 0) {
                            CFG.game.joinWar(i, aggressor, CFG.game.getWarID(aggressor, defender));
                        } else if (CFG.game.getGuarantee(i, defender) > 0) {
                            CFG.game.joinWar(i, aggressor, CFG.game.getWarID(aggressor, defender));
                        }
                    }
                }
                // The defender gets a war message, and the overlord of either side, unless it is
                // the opposing civ, gets an is-at-war notice.
                CFG.game.getCiv(defender).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_War(aggressor, defender));
                if (aggressor != CFG.game.getCiv(aggressor).getPuppetOfCivID() && CFG.game.getCiv(aggressor).getPuppetOfCivID() != defender) {
                    CFG.game.getCiv(CFG.game.getCiv(aggressor).getPuppetOfCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_War_CivIsAtWar(aggressor, defender));
                }
                if (defender != CFG.game.getCiv(defender).getPuppetOfCivID() && CFG.game.getCiv(defender).getPuppetOfCivID() != aggressor) {
                    CFG.game.getCiv(CFG.game.getCiv(defender).getPuppetOfCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_War_CivIsAtWar(defender, aggressor));
                }
                DiplomacyManager.worldRecations(35, aggressor, defender);
                CFG.historyManager.addHistoryLog(new HistoryLog_WarDeclaration(aggressor, defender));
                // Outside spectator mode, players allied with either side, or being its overlord,
                // are told their partner joined the war; index errors in these lookups are caught
                // and ignored.
                if (!CFG.SPECTATOR_MODE) {
                    try {
                        if (CFG.game.getCiv(aggressor).getAllianceID() > 0) {
                            for(int i = 0; i < CFG.game.getAlliance(CFG.game.getCiv(aggressor).getAllianceID()).getCivilizationsSize(); i++) {
                                if (CFG.game.getCiv(CFG.game.getAlliance(CFG.game.getCiv(aggressor).getAllianceID()).getCivilization(i)).getNumOfProvinces() > 0 && CFG.game.getAlliance(CFG.game.getCiv(aggressor).getAllianceID()).getCivilization(i) != aggressor) {
                                    for(int j = 0; j < CFG.game.getPlayersSize(); j++) {
                                        if (CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getNumOfProvinces() > 0 && CFG.game.getCiv(aggressor).getAllianceID() == CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getAllianceID() && aggressor != CFG.game.getPlayer(j).getCivID() && CFG.game.getAlliance(CFG.game.getCiv(aggressor).getAllianceID()).getCivilization(i) != CFG.game.getPlayer(j).getCivID()) {
                                            CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_JoinedAWar(aggressor, defender));
                                        }
                                    }
                                }
                            }
                        } else if (CFG.game.getCiv(aggressor).getPuppetOfCivID() != CFG.game.getCiv(aggressor).getCivID()) {
                            for(int i = 0; i < CFG.game.getPlayersSize(); i++) {
                                if (CFG.game.getCivsAtWar(CFG.game.getPlayer(i).getCivID(), defender) && CFG.game.getCiv(CFG.game.getPlayer(i).getCivID()).getNumOfProvinces() > 0 && CFG.game.getCiv(aggressor).getPuppetOfCivID() == CFG.game.getPlayer(i).getCivID()) {
                                    CFG.game.getCiv(CFG.game.getPlayer(i).getCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_JoinedAWar(aggressor, defender));
                                    break;
                                }
                            }
                        }
                        if (CFG.game.getCiv(defender).getAllianceID() > 0) {
                            for(int i = 0; i < CFG.game.getAlliance(CFG.game.getCiv(defender).getAllianceID()).getCivilizationsSize(); i++) {
                                if (CFG.game.getCiv(CFG.game.getAlliance(CFG.game.getCiv(defender).getAllianceID()).getCivilization(i)).getNumOfProvinces() > 0 && CFG.game.getAlliance(CFG.game.getCiv(defender).getAllianceID()).getCivilization(i) != defender) {
                                    for(int j = 0; j < CFG.game.getPlayersSize(); j++) {
                                        if (CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getNumOfProvinces() > 0 && CFG.game.getCiv(defender).getAllianceID() == CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getAllianceID() && defender != CFG.game.getPlayer(j).getCivID() && CFG.game.getAlliance(CFG.game.getCiv(defender).getAllianceID()).getCivilization(i) != CFG.game.getPlayer(j).getCivID()) {
                                            CFG.game.getCiv(CFG.game.getPlayer(j).getCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_JoinedAWar(defender, aggressor));
                                        }
                                    }
                                }
                            }
                        } else if (CFG.game.getCiv(defender).getPuppetOfCivID() != CFG.game.getCiv(defender).getCivID()) {
                            for(int i = 0; i < CFG.game.getPlayersSize(); i++) {
                                if (CFG.game.getCivsAtWar(CFG.game.getPlayer(i).getCivID(), aggressor) && CFG.game.getCiv(CFG.game.getPlayer(i).getCivID()).getNumOfProvinces() > 0 && CFG.game.getCiv(defender).getPuppetOfCivID() == CFG.game.getPlayer(i).getCivID()) {
                                    CFG.game.getCiv(CFG.game.getPlayer(i).getCivID()).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_JoinedAWar(defender, aggressor));
                                    break;
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {}
                }
                DiplomacyManager.updateFriendlyCiv(aggressor, defender);
            }
        }
	}
    
	/**
	 * Creates or revives a vassal from the holder's provinces and returns its civ id, or -1 when
	 * nothing is released or a lookup fails. When the holder is the local country, the request is
	 * first broadcast as "rav" so other clients run the same steps.
	 */
	protected final int releaseAVasssal(final String tag, List<Integer> lProvincesID, int provID, final int holderCivID, final boolean buildNewCore) {
		String civTag = tag;
		if(holderCivID == getCountry()) {
			String res = "";
			// Provinces are joined with a trailing comma, so [12, 40] becomes "12,40,"; the "rav"
			// handler splits it back.
			for(int prov : lProvincesID) res += prov + ",";
			sendMessage("cmdi", "rav", civTag, res, provID, holderCivID, buildNewCore);
		}
		
		try {
			// Capitals, provinces not owned by the holder and occupied provinces are removed,
			// iterating from the end so removals don't skip entries; the caller's list itself is
			// changed.
			for(int i = lProvincesID.size() - 1; i >= 0; i--) {
				if(CFG.game.getProvince(lProvincesID.get(i)).getIsCapital()) {
					lProvincesID.remove(i);
				}
			}
			for(int i = lProvincesID.size() - 1; i >= 0; i--) {
				if(CFG.game.getProvince(lProvincesID.get(i)).getCivID() != holderCivID || CFG.game.getProvince(lProvincesID.get(i)).isOccupied()) {
					lProvincesID.remove(i);
				}
			}
			// If no province survives the filters, nothing is created.
			if(lProvincesID.isEmpty()) {
				return -1;
			}
			// civIDExists finds a civ already using the original tag, before any ideology suffix
			// is applied.
			int civIDExists = -1;
			for(int i = 1; i < CFG.game.getCivsSize(); i++) {
				if(CFG.game.getCiv(i).getCivTag().equals(civTag)) {
					civIDExists = i;
					break;
				}
			}
			// With buildNewCore, the tag becomes the real tag plus the holder ideology's extra
			// tag, but only if that tag is still free.
			if(buildNewCore) {
				String extraLetter = CFG.ideologiesManager.getRealTag(civTag) + CFG.ideologiesManager.getIdeology(CFG.game.getCiv(holderCivID).getIdeologyID()).getExtraTag();
				if(CFG.game.isCivTagAvailable(extraLetter)) {
					civTag = extraLetter;
				}
			}
			// An AI holder whose ideology can become civilized does not release a civ whose
			// ideology cannot.
			if(!CFG.game.getCiv(holderCivID).getControlledByPlayer() && CFG.ideologiesManager.getIdeology(CFG.game.getCiv(holderCivID).getIdeologyID()).CAN_BECOME_CIVILIZED >= 0) {
				if(CFG.ideologiesManager.getIdeology(CFG.ideologiesManager.getIdeologyID(civTag)).CAN_BECOME_CIVILIZED < 0) {
					return -1;
				}
			}
			int moveGarrison = 0, civID = -1;
			// No capital given: prefer the capital of a civ using the final tag, then the capital
			// of the civ using the original tag, then a province holding that civ's core, then the
			// most populous province.
			if(provID < 0) {
				for(int i = 1; i < CFG.game.getCivsSize(); i++) {
					if(CFG.game.getCiv(i).getCivTag().equals(civTag)) {
						civID = i;
						break;
					}
				}
				if(civID >= 0 && CFG.game.getCiv(civID).getCapitalProvinceID() >= 0) {
					for(int i = lProvincesID.size() - 1; i >= 0; i--) {
						if(lProvincesID.get(i) == CFG.game.getCiv(civID).getCapitalProvinceID()) {
							provID = CFG.game.getCiv(civID).getCapitalProvinceID();
							break;
						}
					}
				}
				if(provID < 0) {
					if(civIDExists >= 0 && CFG.game.getCiv(civIDExists).getCapitalProvinceID() >= 0) {
						for(int i = lProvincesID.size() - 1; i >= 0; i--) {
							if(lProvincesID.get(i) == CFG.game.getCiv(civIDExists).getCapitalProvinceID()) {
								provID = CFG.game.getCiv(civIDExists).getCapitalProvinceID();
								break;
							}
						}
					}
					if(provID < 0) {
						for(int i = lProvincesID.size() - 1; i >= 0; i--) {
							// Among cored provinces the first one found is kept, and each later
							// one replaces it with a 33 percent chance, so the pick varies between
							// runs.
							if(CFG.game.getProvince(lProvincesID.get(i)).getCore().getHaveACore(civIDExists)) {
								if(provID < 0) {
									provID = lProvincesID.get(i);
								} else if(CFG.oR.nextInt(100) < 33) {
									provID = lProvincesID.get(i);
								}
							}
						}
					}
					if(provID < 0) {
						int newCapital = 0;
						for(int i = lProvincesID.size() - 1; i >= 0; i--) {
							// Starts from index 0 and replaces only on a strictly larger
							// population. Example: populations [500, 800, 800] scanned from the
							// end pick index 2, and index 1 does not replace it.
							if(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getPopulation() > CFG.game.getProvince(lProvincesID.get(newCapital)).getPopulationData().getPopulation()) {
								newCapital = i;
							}
						}
						provID = lProvincesID.get(newCapital);
					}
				}
			} else {
				// With an explicit capital, the value of getArmy(0) in that province is remembered
				// and written back for the holder after the transfer.
				moveGarrison = CFG.game.getProvince(provID).getArmy(0);
			}
			// If a civilization is created, each player's met-civilizations data is updated.
			if(CFG.game.createScenarioAddCivilization(civTag, provID, false, true, true)) {
				for(int i = 0; i < CFG.game.getPlayersSize(); i++) {
					CFG.game.getPlayer(i).addMetCivilization(true);
				}
			}
			// Finds the new civ by tag, defaulting to the last civ in the list if no tag matches.
			if(civID < 0) {
				civID = CFG.game.getCivsSize() - 1;
				for(int i = 1; i < CFG.game.getCivsSize(); i++) {
					if(CFG.game.getCiv(i).getCivTag().equals(civTag)) {
						civID = i;
						break;
					}
				}
			}
			CFG.game.getCiv(civID).setPuppetOfCivID(holderCivID);
			CFG.game.getCiv(civID).setVassalLiberityDesire(0.0f);
			CFG.game.getCiv(civID).setMoney(92);
			String realTag = CFG.ideologiesManager.getRealTag(civTag);
			for(int i = 0; i < lProvincesID.size(); i++) {
				// The previous owner's and the holder's armies are read, the province is cleared,
				// ownership changes, and both armies are written back, so troops there keep their
				// civ.
				int armyOldCivID = CFG.game.getProvince(lProvincesID.get(i)).getCivID();
				int armyOldCiv = CFG.game.getProvince(lProvincesID.get(i)).getArmy(0);
				int oldHolder = CFG.game.getProvince(lProvincesID.get(i)).getArmyCivID(holderCivID);
				CFG.game.getProvince(lProvincesID.get(i)).updateArmy(0);
				CFG.game.getProvince(lProvincesID.get(i)).setTrueOwnerOfProvince(civID);
				CFG.game.getProvince(lProvincesID.get(i)).setCivID(civID, false);
				CFG.game.getProvince(lProvincesID.get(i)).updateArmy(armyOldCivID, armyOldCiv);
				CFG.game.getProvince(lProvincesID.get(i)).updateArmy(holderCivID, oldHolder);
				// Revolutionary risk keeps 18.5 percent of its value, for example 40 becomes 7.4;
				// income, administration cost and the deficit counter are reset.
				CFG.game.getProvince(lProvincesID.get(i)).setRevolutionaryRisk(CFG.game.getProvince(lProvincesID.get(i)).getRevolutionaryRisk() * 0.185f);
				CFG.game.getProvince(lProvincesID.get(i)).iIncome_Taxation = 1.0f;
				CFG.game.getProvince(lProvincesID.get(i)).iIncome_Production = 1.0f;
				CFG.game.getProvince(lProvincesID.get(i)).iAdministrationCost = 0.0f;
				CFG.game.getProvince(lProvincesID.get(i)).saveProvinceData.iNumOfTurnsWithBalanceOnMinus = 0;
				// Nationalities sharing the new civ's real tag move wholly to it; others move 5 to
				// 24 percent, 0.05 plus nextInt(20) / 100, so 50 to 240 people of a 1000
				// population.
				for(int j = CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getNationalitiesSize() - 1; j >= 0; j--) {
					if(CFG.ideologiesManager.getRealTag(CFG.game.getCiv(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getCivID(j)).getCivTag()).equals(realTag)) {
						CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().setPopulationOfCivID(civID, CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getPopulationID(j));
						CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().setPopulationOfCivID(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getCivID(j), 0);
					} else {
						int riverseMigrate = (int) (CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getPopulationOfCivID(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getCivID(j)) * (0.05f + CFG.oR.nextInt(20) / 100.0f));
						if(riverseMigrate > 0) {
							CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().setPopulationOfCivID(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getCivID(j), CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getPopulationOfCivID(CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getCivID(j)) - riverseMigrate);
							CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().setPopulationOfCivID(civID, CFG.game.getProvince(lProvincesID.get(i)).getPopulationData().getPopulationOfCivID(civID) + riverseMigrate);
						}
					}
				}
			}
			// In the capital, each foreign nationality moves 22.5 to 53.5 percent of its people to
			// the new civ.
			for(int i = CFG.game.getProvince(provID).getPopulationData().getNationalitiesSize() - 1; i >= 0; i--) {
				if(CFG.game.getProvince(provID).getPopulationData().getCivID(i) != civID) {
					int riverseMigrate = (int) (CFG.game.getProvince(provID).getPopulationData().getPopulationOfCivID(CFG.game.getProvince(provID).getPopulationData().getCivID(i)) * (0.225f + CFG.oR.nextInt(32) / 100.0f));
					if(riverseMigrate > 0) {
						CFG.game.getProvince(provID).getPopulationData().setPopulationOfCivID(CFG.game.getProvince(provID).getPopulationData().getCivID(i), CFG.game.getProvince(provID).getPopulationData().getPopulationOfCivID(CFG.game.getProvince(provID).getPopulationData().getCivID(i)) - riverseMigrate);
						CFG.game.getProvince(provID).getPopulationData().setPopulationOfCivID(civID, CFG.game.getProvince(provID).getPopulationData().getPopulationOfCivID(civID) + riverseMigrate);
					}
				}
			}
			CFG.game.getProvince(provID).updateArmy(25);
			// The remembered holder garrison is written back into the capital.
			CFG.game.getProvince(provID).updateArmy(holderCivID, moveGarrison);
			// The new civ's technology is 72 to 93 percent of the holder's level.
			CFG.game.getCiv(civID).setTechnologyLevel(CFG.game.getCiv(holderCivID).getTechnologyLevel() * (0.72f + CFG.oR.nextInt(22) / 100.0f));
			CFG.game.getProvince(provID).getCore().addNewCore(civID, Game_Calendar.TURN_ID);
			CFG.game.getCiv(civID).buildNumOfUnits();
            CFG.gameAction.updateCivsHappiness(civID);
            CFG.gameAction.updateCivsMovementPoints(civID);
            CFG.gameAction.updateCivsDiplomacyPoints(civID);
            CFG.gameAction.buildRank_Score(civID);
            CFG.gameAction.buildRank_Score(holderCivID);
            CFG.gameAction.buildRank_Positions();
            // Clearing and restoring the active province refreshes whatever depends on the current
            // selection.
            final int activeProvinceID = CFG.game.getActiveProvinceID();
			CFG.game.setActiveProvinceID(-1);
			CFG.game.setActiveProvinceID(activeProvinceID);
            CFG.game.buildCivilizationRegions(civID);
            CFG.game.buildCivilizationRegions(holderCivID);
            // Relations rise by 65 but are capped at 65 in both directions: -20 becomes 45, and 10
            // becomes 65.
            CFG.game.setCivRelation_OfCivB(holderCivID, civID, Math.min(CFG.game.getCivRelation_OfCivB(holderCivID, civID) + 65, 65));
            CFG.game.setCivRelation_OfCivB(civID, holderCivID, Math.min(CFG.game.getCivRelation_OfCivB(civID, holderCivID) + 65, 65));
			CFG.historyManager.addHistoryLog(new HistoryLog_IsVassal(holderCivID, civID));
        	return civID;
		} catch(IndexOutOfBoundsException | NullPointerException ex) {
			CFG.exceptionStack(ex);
		}
		return -1;
	}
	
	/**
	 * Sends the current game state to the other players as compressed parts.
	 */
	protected final void sendUpdate() {
    	// Serializes the game into tagged sections, packs them into one MessagePack map,
    	// raw-deflates it and sends it in parts of up to CHUNK_SIZE bytes, each framed with
    	// HDR_TURNCHUNK_PART under one new turn id.
    	try {
        	
            boolean anyNewPlayer = !queue.isEmpty();
            // A lone player with nobody queued has no one to send to.
            if (players.size() == 1 && !anyNewPlayer) {
                return;
            }
            
            /* ------------------------------------------------------------------
            * Serialize each logical section separately.
            * ------------------------------------------------------------------ */
            final java.util.Map<String, byte[]> parts = new LinkedHashMap<>();

            // The players map is added only while someone waits in the queue; already joined
            // clients do not read it.
            if(anyNewPlayer) {
            	parts.put("p", CFG.serialize(players));
            }
            
            { Save_GameData_1 s = new Save_GameData_1(); s.buildData(); parts.put("1", CFG.serialize(s)); }
            { Save_GameData_2 s = new Save_GameData_2(); s.buildData(); parts.put("2X", CFG.serialize(s)); }
            { Save_GameData_3 s = new Save_GameData_3(); s.buildData(); parts.put("3", CFG.serialize(s)); }
            { Save_GameData_4 s = new Save_GameData_4(); s.buildData(); parts.put("4", CFG.serialize(s)); }
            { Save_GameData_6 s = new Save_GameData_6(); s.buildData(); parts.put("6", CFG.serialize(s)); }
            { Save_GameData_7 s = new Save_GameData_7(); s.buildData(); parts.put("7", CFG.serialize(s)); }
            { Save_GameData_8 s = new Save_GameData_8(); s.buildData(); parts.put("8", CFG.serialize(s)); }
            { Save_GameData_9 s = new Save_GameData_9(); s.buildData(); parts.put("9", CFG.serialize(s)); }
            { Save_GameData_10 s = new Save_GameData_10(); s.buildData(); parts.put("10", CFG.serialize(s)); }
            { Save_GameData_11 s = new Save_GameData_11(); s.buildData(); parts.put("11", CFG.serialize(s)); }

            if (parts.isEmpty()) {
                return;
            }

            final byte[] packedParts;
            // Envelope: ["turnChunks", {tag: bytes, ...}], with entries in insertion order.
            try (MessageBufferPacker p = MessagePack.newDefaultBufferPacker()) {
                p.packArrayHeader(2);
                p.packString("turnChunks");
                p.packMapHeader(parts.size());
                for (java.util.Map.Entry<String, byte[]> e : parts.entrySet()) {
                    p.packString(e.getKey());
                    byte[] v = e.getValue();
                    p.packBinaryHeader(v.length);
                    p.addPayload(v);
                }
                p.close();
                packedParts = p.toByteArray();
            }

            final byte[] compressed = deflateRaw(packedParts);
            // Ceiling division: 300000 compressed bytes give (300000 + 131071) / 131072 = 3 parts,
            // the last one 300000 - 262144 = 37856 bytes.
            final int totalParts = (compressed.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
            // Each snapshot gets a fresh id from a counter that started from the low 31 bits of
            // the clock when this manager was created.
            final long turnId = turnIdCounter.incrementAndGet();
            // Validate
            if (totalParts <= 0 || totalParts > 100000) {
                return;
            }

            for (int partIndex = 0; partIndex < totalParts; partIndex++) {
                final int start   = partIndex * CHUNK_SIZE;
                // len equals CHUNK_SIZE except for a shorter last part.
                final int len     = Math.min(CHUNK_SIZE, compressed.length - start);
                final byte[] part = Arrays.copyOfRange(compressed, start, start + len);

                byte[] msgPacked;
                try (MessageBufferPacker p = MessagePack.newDefaultBufferPacker()) {
                    p.packArrayHeader(5);
                    p.packString("turnChunksPart");
                    p.packLong(turnId);
                    p.packInt(totalParts);
                    p.packInt(partIndex);
                    p.packBinaryHeader(part.length);
                    p.addPayload(part);
                    p.close();
                    msgPacked = p.toByteArray();
                }

                // Each frame is the header byte followed by the packed part, the layout
                // onMessage(ByteBuffer) expects.
                byte[] frame = new byte[1 + msgPacked.length];
                frame[0] = HDR_TURNCHUNK_PART;
                System.arraycopy(msgPacked, 0, frame, 1, msgPacked.length);

                this.send(ByteBuffer.wrap(frame));
            }
        } catch (IOException ex) {
            CFG.exceptionStack(ex);
        }
	}
	
    /**
     * Loads the game from the received turn data when joining a room.
     * It sets up initial game state and prepares the UI for the game.
     */
    protected void loadGame() {
    	// Runs on the render thread after checkMap confirms the map; it builds the whole game from
    	// the stored sections and opens the in-game setup view.
    	if(!loadedIn) {
    		CFG.sLoading = CFG.langManager.get("InitializingGame");
    	}
    	CFG.game.setActiveProvinceID(-1); // Deselect any active province.
        CFG.game.clearMoveUnits_JustDraw_AnotherArmies(); // Clear any pending unit movements.
        CFG.gameAction.setActiveTurnState(Game_Action.TurnStates.INPUT_ORDERS); // Set state for player input.
		Game_Calendar.TURN_ID = 1; // Initialize game turn to 1.
		CFG.PLAYER_TURNID = 0;
        Game_Action.gameEnded = false; // Game is not ended at start.
        CFG.menuManager.setVisibleInGame_Event(false); // Hide event display initially.
		CFG.viewsManager.disableAllViews(); // Disable all UI views.
		CFG.viewsManager.clearData(); // Clear previous view data.
		CFG.viewsManager = new ViewsManager(); // Re-initialize views manager.
		// Reads and then clears turnDataChunks; joined is still false here, so players from the
		// "p" section are merged in.
		updateGameData(); // Load game data based on current state.
		CFG.game.sortCivilizationsAZ(); // Sort civilizations alphabetically.
		CFG.gameNewGame.buildFormableCivilizations(); // Determine which civilizations can be formed.
		
        if (CFG.SPECTATOR_MODE) {
			CFG.gameNewGame.newGame_InitPlayers_SpectatorMode(); // Initialize players for spectator mode.
        }
        CFG.oAI.updateExpand(); // Update AI expansion logic.
        for(int i = 1; i < CFG.game.getCivsSize(); i++) { // Build number of units for each civilization.
            CFG.game.getCiv(i).buildNumOfUnits();
        }
		CFG.map.getMapCoordinates().setDisableMovingMap(false); // Allow map movement.
		CFG.gameAction.updateCivsMovementPoints(); // Update movement points for all civilizations.
        CFG.gameNewGame.build_ArmyInAnotherProvince(); // Build data for armies in other provinces.
		CFG.gameAction.moveRegroupArmy(); // Handle army regrouping.
		CFG.gameAction.updateCivsHappiness(); // Update happiness for all civilizations.
		CFG.game_NextTurnUpdate.updateProvinceStability(); // Update province stability.
        CFG.gameNewGame.updateBudgetSpendings(); // Update budget spendings.
        CFG.game_NextTurnUpdate.updateInflationPeakValue(); // Update inflation peak.
        CFG.game_NextTurnUpdate.updatePlayableProvinces(); // Update list of playable provinces.
		TechnologyManager.updateAverageTechLevel(); // Update world average technology level.
		if(CFG.SANDBOX_MODE && !CFG.SPECTATOR_MODE) {
			CFG.gameNewGame.sandboxMode(); // Apply sandbox mode settings if enabled.
        }
        CFG.setActiveCivInfo(0); // Set initial active civilization info to 'neutral' (ID 0).

        CFG.map.getMapBG().disposeMinimapOfCivilizations(); // Dispose of previous minimap, if any.
        
		SaveManager.gameCanBeContinued = true; // Mark game as continuable (for saving).

        // From here on, complete snapshots go to updateGame instead of checkMap.
        joined = true; // Mark client as successfully joined the game.
        
        CFG.game.disableDrawCivlizationsRegions_Players(); // Disable drawing of civilization territories.
        CFG.viewsManager.disableAllViews(); // Disable all UI views.
        if (CFG.map.getMapScale().getCurrentScale() < Map_Scale.STANDARD_SCALE) {
			CFG.map.getMapScale().setCurrentScale(Map_Scale.STANDARD_SCALE); // Ensure minimum map scale.
        }

        //MULTIPLAYER --------------------------------------------------------------------------------------------
        CFG.EDITOR_ACTIVE_GAMEDATA_TAG = getRoomName();
        CFG.startTheGameData = new Start_The_Game_Data(false); // Initialize game start data.
        CFG.menuManager.setViewIDWithoutAnimation(Menu.eCREATE_NEW_GAME); // Switch to the new game menu view.
		CFG.menuManager.setVisible_CreateNewGame_Options(false); // Hide options in multiplayer after game start.
        CFG.menuManager.setVisible_CreateNewGame_CivInfo(true); // Show civilization info.
        CFG.gameAction.buildRank_Score(); // Build player rankings.
        
        // The new client starts its turn with no ready players counted and its own flag cleared.
        readyCount = 0; // Reset ready count.
        setReady(false); // Set local player as not ready.
        //--------------------------------------------------------------------------------------------
    }
    
	/**
	 * Updates the game state on the client side, typically after receiving new turn data from the host.
	 * This method handles refreshing UI, updating AI, and preparing for the next player input phase.
	 */
    protected void updateGame() {
        // Applies a complete turn snapshot on the render thread, then recomputes derived state,
        // resets readiness and resumes time so players can give orders.
        CFG.game.clearMoveUnits_JustDraw_AnotherArmies();
        CFG.gameAction.setActiveTurnState(Game_Action.TurnStates.INPUT_ORDERS);
        CFG.viewsManager = new ViewsManager();
        updateGameData();
        refresh();
        CFG.oAI.updateExpand();
        for (int i = 1; i < CFG.game.getCivsSize(); i++) {
            CFG.game.getCiv(i).buildNumOfUnits();
        }
        CFG.map.getMapCoordinates().setDisableMovingMap(false);
        final int country = getCountry();
        // Own movement points are the sum of the base, civ-size and technology parts.
        CFG.game.getCiv(country).setMovePoints(CFG.gameAction.getMovementPoints_BaseValue(country) + CFG.gameAction.getMovementPoints_FromCivSize(country) + CFG.gameAction.getMovementPoints_FromTechnology(country));
        CFG.gameNewGame.build_ArmyInAnotherProvince();
        if (CFG.FOG_OF_WAR > 0) {
            if (CFG.FOG_OF_WAR == 2) {
                CFG.gameAction.buildFogOfWar(0);
                for (int i = 0; i < CFG.game.getProvincesSize(); i++) {
                    CFG.game.getProvince(i).updateProvinceBorder();
                }
                Game_Render.updateDrawCivRegionNames_FogOfWar();
            } else {
                CFG.gameAction.buildFogOfWar(0);
            }
        }
        for (int ii = 0; ii < CFG.game.getProvincesSize(); ii++) {
            CFG.game.getProvince(ii).updateDrawArmy();
        }
        CFG.gameAction.moveRegroupArmy();
        CFG.gameAction.updateCivsHappiness();
        CFG.game_NextTurnUpdate.updateProvinceStability();
        CFG.gameNewGame.updateBudgetSpendings();
        CFG.game_NextTurnUpdate.updateInflationPeakValue();
        CFG.game_NextTurnUpdate.updatePlayableProvinces();
        TechnologyManager.updateAverageTechLevel();
        SaveManager.gameCanBeContinued = true;
        CFG.game.disableDrawCivlizationsRegions_Players();
        CFG.viewsManager.disableAllViews();
        CFG.gameAction.loadActivePlayerData();
		Menu_InGame_Messages.START_ANIMATION = true;
        CFG.game.getPlayer(0).loadPlayersFlag();
        CFG.game.checkProvinceActionMenu();
        CFG.gameAction.buildRank_Score();
        CFG.menuManager.rebuildInGame_Messages();
        // Readiness is cleared locally for all players; the next "r" messages count up again.
        readyCount = 0;
        setReady(false);
        for (PlayerInfo player : players.values()) {
        	player.ready = false;
        }
		CFG.menuManager.getInGame_ProvinceInfo().getMenuElement(0).setClickable(true);
		CFG.menuManager.getInGame_ProvinceInfo().getMenuElement(0).setText(CFG.langManager.get("Next"));
        RTS.resetTimeM();
        RTS.pauseUnpauseM();
        if(loadedIn && CFG.menuManager.getVisibleInGame_Players()) {
			CFG.menuManager.rebuildInGame_Players();
		}
		CFG.menuManager.showReport();
        CFG.menuManager.getInGame().updateLanguage();
        CFG.menuManager.updateInGame_TOP_All(getCountry());
    }

    /**
	 * Auto turn advances the game until it is back in the input orders state.
	 */
    protected void autoTurn() {
        // Posted to the render thread; it calls nextTurn until the state is INPUT_ORDERS again,
        // and any exception ends the loop without a report.
        Gdx.app.postRunnable(() -> {
            try {
			while(CFG.gameAction.getActiveTurnState() != Game_Action.TurnStates.INPUT_ORDERS) {
				CFG.gameAction.nextTurn(); // Proceed to next turn state.
            }
            } catch(final Exception e) {}
        });
    }
    
    /**
     * Redraws provinces, map shaders and army movement after game data changed.
     */
    protected void refresh() {
        Game_Render_Province.updateDrawProvinces();
        CFG.map.getMapBG().updateWorldMap_Shaders();
        Game_Render.updateRenderer();
        Game_Render.updateDrawMoveUnits();
        CFG.game.updateDrawMoveUnitsArmy();
    }
	
	/**
	 * Resets the map selection and redirects the user to the map loading screen.
	 */
	protected void fixCrash() {
		// Switches to map 0 with a set scale and opens the map-loading view, going to the main
		// menu afterwards.
		CFG.map.setActiveMapID(0);
		CFG.map.setMapScale(0, 5);
        CFG.goToMenu = Menu.eMAINMENU;
        CFG.menuManager.setViewIDWithoutAnimation(Menu.eLOAD_MAP);
	}
	
	/**
	 * Checks if the locally selected game map matches the host's map.
	 * If there's a mismatch, it switches to the host's map and redirects to map loading.
	 * If the map matches, it proceeds to load the game data.
	 */
	protected void checkMap() {
		// Reads section "1" to compare the host's map id with the local one.
		if(!loadedIn) {
			CFG.sLoading = CFG.langManager.get("InitializingGame");
		}
		try {
			final Save_GameData_1 s = (Save_GameData_1) CFG.deserialize(turnDataChunks.get("1"));

			// On a mismatch the stored sections are discarded and the host's map is loaded, after
			// which the view returns to the room screen and the next snapshot is checked again.
			if (s.mapID != CFG.map.getActiveMapID()) {
				turnDataChunks.clear();
				CFG.map.setActiveMapID(s.mapID);
				CFG.goToMenu = Menu.eINIT_ROOM;
				CFG.menuManager.setViewIDWithoutAnimation(Menu.eLOAD_MAP);
			} else {
				// Matching map: loadGame is posted to the render thread from a short-lived thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								loadGame();
							}
						});
					}
				}).start();
			}
		} catch (ClassNotFoundException | IOException ex) {}
	}

	/**
	 * Rebuilds game state from the stored sections in a fixed order and clears them at the end;
	 * "2X" rebuilds the civs before "3" applies pacts to them and "4" assigns provinces.
	 */
	protected void updateGameData() {
		try {
			Save_GameData_1 s = (Save_GameData_1) CFG.deserialize(turnDataChunks.get("1"));

			if(!joined) {
				// A first load with a different province count leaves the queue and shows an error
				// toast instead of loading.
				if (s.provinceSize != CFG.game.getProvincesSize()) {
					leaveQueue();
					CFG.toast.setInView(CFG.langManager.get("E34"), CFG.COLOR_TEXT_MODIFIER_NEGATIVE);
					CFG.toast.setTimeInView(6000);
					return;
				}

				@SuppressWarnings("unchecked")
				final java.util.Map<String, PlayerInfo> p = (java.util.Map<String, PlayerInfo>) CFG.deserialize(turnDataChunks.get("p"));
				players.putAll(p);

				for (PlayerInfo player : players.values()) {
		        	if (player.ready) {
		        		readyCount++;
		        	}
		        	selectedCountries.add(player.countryId);
		        }
			}
			// Game rules, calendar and turnTime from section "1" overwrite the local values.
			CFG.FOG_OF_WAR = s.FOG_OF_WAR;
			CFG.SPECTATOR_MODE = s.SPECTATOR_MODE;
			CFG.DIFFICULTY = s.DIFFICULTY;
			CFG.SANDBOX_MODE = s.SANDBOX_MODE;
			Game_Calendar.TURN_ID = s.iTurnID;
			Game_Calendar.TURNS_SINCE_LAST_WAR = s.TURNS_SINCE_LAST_WAR;
			Game_Calendar.currentDay = s.iDay;
			Game_Calendar.currentMonth = s.iMonth;
			Game_Calendar.currentYear = s.iYear;
			Game_Calendar.CURRENT_AGEID = CFG.gameAges.getAgeOfYear(Game_Calendar.currentYear);
			Game_Calendar.ENABLE_COLONIZATION = s.ENABLE_COLONIZATION;
			Game_Calendar.ENABLE_COLONIZATION_NEUTRAL_PROVINCES = s.ENABLE_COLONIZATION_NEUTRAL_PROVINCES;
			Game_Calendar.COLONIZATION_TECH_LEVEL = s.COLONIZATION_TECH_LEVEL;
			Game_Calendar.GAME_SPEED = s.GAME_SPEED;
			CFG.game.getGameScenarios().setScenario_StartingPopulation(s.STARTING_POPULATION);
			CFG.game.getGameScenarios().setScenario_StartingEconomy(s.STARTING_ECONOMY);
			CFG.game.getGameScenarios().setScenario_PopulationGrowthRate_Modifier(s.POPULATION_GROWTH_RATE_MODIFIER);
			CFG.game.getGameScenarios().setScenario_EconomyGrowthRate_Modifier(s.ECONOMY_GROWTH_RATE_MODIFIER);
			CFG.game.getGameScenarios().setScenario_DiseasesDeathRate_Modifier(s.DISEASES_DEATH_REATE_MODIFIER);
			VicotryManager.VICTORY_CONTROL_PROVINCES_PERC = s.VICTORY_CONTROL_PROVINCES_PERC;
			VicotryManager.VICTORY_LIMIT_OF_TURNS = s.VICTORY_LIMIT_OF_TURNS;
			VicotryManager.VICTORY_TECHNOLOGY = s.VICTORY_TECHNOLOGY;
			turnTime = s.turnTime;

			Save_GameData_2 s2 = (Save_GameData_2) CFG.deserialize(turnDataChunks.get("2X"));
			// Civilizations are replaced wholesale from the snapshot, and iCivsSize is set to the
			// new list size.
			CFG.game.lCivs = CFG.game.gameScenarios.loadCivilizationsLoadGame(s2.lCivsData);
			CFG.game.iCivsSize = CFG.game.lCivs.size();
			for (int i = 0; i < CFG.game.getCivsSize(); i++) {
				CFG.game.getCiv(i).buildRegroupLines_AfterLoading();
			}
			for (int i = 1; i < CFG.game.getCivsSize(); i++) {
				CFG.game.getCiv(i).buildDiplomacy(false);
			}

			final Save_GameData_3 s3 = (Save_GameData_3) CFG.deserialize(turnDataChunks.get("3"));

			// Diplomacy entry i belongs to civ i + 1, since civ 0 has none.
			for (int i = 0; i < s3.lCivsDiploData.size(); i++) {
				for (int j = 0; j < s3.lCivsDiploData.get(i).lNonAggressionPacts.size(); j++) {
					CFG.game.getCiv(i + 1).setNonAggressionPact(s3.lCivsDiploData.get(i).lNonAggressionPacts.get(j).id, s3.lCivsDiploData.get(i).lNonAggressionPacts.get(j).iValue);
				}

				for (int j = 0; j < s3.lCivsDiploData.get(i).lDefensivePact.size(); j++) {
					CFG.game.getCiv(i + 1).setDefensivePact(s3.lCivsDiploData.get(i).lDefensivePact.get(j).id, s3.lCivsDiploData.get(i).lDefensivePact.get(j).iValue);
				}

				for (int j = 0; j < s3.lCivsDiploData.get(i).lGuarantee.size(); j++) {
					CFG.game.getCiv(i + 1).setGuarantee(s3.lCivsDiploData.get(i).lGuarantee.get(j).id, s3.lCivsDiploData.get(i).lGuarantee.get(j).iValue);
				}

				for (int j = 0; j < s3.lCivsDiploData.get(i).lMilitirayAccess.size(); j++) {
					CFG.game.getCiv(i + 1).setMilitaryAccess(s3.lCivsDiploData.get(i).lMilitirayAccess.get(j).id, s3.lCivsDiploData.get(i).lMilitirayAccess.get(j).iValue);
				}

				for (int j = 0; j < s3.lCivsDiploData.get(i).lTruce.size(); j++) {
					CFG.game.getCiv(i + 1).setTruce(s3.lCivsDiploData.get(i).lTruce.get(j).id, s3.lCivsDiploData.get(i).lTruce.get(j).iValue);
				}
			}

			final Save_GameData_4 s4 = (Save_GameData_4) CFG.deserialize(turnDataChunks.get("4"));

			// Province save data is assigned by index, so both sides must share the same province
			// order; the first-load province count check covers the size.
			for (int j = 0; j < s4.lProvincesData.size(); j++) {
				CFG.game.getProvince(j).saveProvinceData = s4.lProvincesData.get(j);
			}

			// Owned sea provinces are reset to owner 0; land provinces are registered in their
			// owner's province list.
			for (int i = 0; i < CFG.game.getProvincesSize(); i++) {
				if (CFG.game.getProvince(i).getCivID() > 0) {
					if (CFG.game.getProvince(i).getSeaProvince()) {
						CFG.game.getProvince(i).setCivID(0, false);
					} else {
						CFG.game.getCiv(CFG.game.getProvince(i).getCivID()).addProvince_Just(i);
					}
				}
			}

			final Save_GameData_11 s11 = (Save_GameData_11) CFG.deserialize(turnDataChunks.get("11"));

			CFG.eventsManager.eventsGD = s11.eventsGameData;

			final Save_GameData_10 s10 = (Save_GameData_10) CFG.deserialize(turnDataChunks.get("10"));

			CFG.holyRomanEmpire_Manager.holyRomanEmpire = s10.holyRomanEmpire_GameData;

			final Save_GameData_6 s6 = (Save_GameData_6) CFG.deserialize(turnDataChunks.get("6"));
			CFG.game.buildAlliances(s6.lAlliances);

			final Save_GameData_7 s7 = (Save_GameData_7) CFG.deserialize(turnDataChunks.get("7"));
			// Wars, peace treaties and plagues are replaced with fresh lists copied from their
			// sections.
			CFG.game.lWars = new ArrayList<>();
			for (int i = 0; i < s7.lWars.size(); i++) {
				CFG.game.lWars.add(s7.lWars.get(i));
			}
			CFG.game.iWarsSize = CFG.game.lWars.size();

			final Save_GameData_8 s8 = (Save_GameData_8) CFG.deserialize(turnDataChunks.get("8"));
			CFG.game.lPeaceTreaties = new ArrayList<>();
			for (int i = 0; i < s8.lPeaceTreaties.size(); i++) {
				CFG.game.lPeaceTreaties.add(s8.lPeaceTreaties.get(i));
			}

			final Save_GameData_9 s9 = (Save_GameData_9) CFG.deserialize(turnDataChunks.get("9"));
			CFG.plagueManager.lPlagues_INGAME.clear();
			CFG.plagueManager.lPlagues_INGAME = new ArrayList<>();
			for (int i = 0; i < s9.lPlagues_INGAME.size(); i++) {
				CFG.plagueManager.lPlagues_INGAME.add(s9.lPlagues_INGAME.get(i));
			}

			// Clearing means the next update needs a complete section set again; on an exception
			// the sections stay stored.
			turnDataChunks.clear();
		} catch (IOException | ClassNotFoundException ex) {
			CFG.exceptionStack(ex);
		}
	}
    
    /**
     * Compresses to a raw DEFLATE stream with this thread's reusable Deflater, reset first so
     * earlier input does not carry over.
     */
    public static byte[] deflateRaw(byte[] data) {
        Deflater def = DEFLATER_TL.get();
        def.reset();
        def.setInput(data);
        def.finish();

        // The output buffer starts at half the input size, at least 256 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(256, data.length / 2));

        byte[] buf = IO_BUFFER_TL.get();
        // deflate is called until the whole input has been flushed, writing however many bytes
        // each call produced.
        while (!def.finished()) {
            int n = def.deflate(buf);
            baos.write(buf, 0, n);
        }

        return baos.toByteArray();
    }

    /**
     * Inflates a raw DEFLATE stream with this thread's Inflater; the output buffer starts at twice
     * the input size, at least 256 bytes.
     */
    public static byte[] inflateRaw(byte[] data) {
        Inflater inf = INFLATER_TL.get();
        inf.reset();
        inf.setInput(data);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(256, data.length * 2));
        byte[] buf = IO_BUFFER_TL.get();

        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // If the inflater produces nothing and wants more input, the data ended before the
                // stream did; the loop stops and returns what was decoded so far.
                if (n == 0 && inf.needsInput()) break;
                baos.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // Corrupt data surfaces as an unchecked exception.
            throw new RuntimeException("Raw DEFLATE inflate failed", e);
        }

        return baos.toByteArray();
    }
    
    /**
     * These helpers throw MessagePack's type-cast exception when a value has another type, and the
     * dispatch code catches it.
     */
    private static String asString(Value v) {
        return v.asStringValue().asString();
    }
    /**
     * toInt throws if the integer does not fit in an int.
     */
    private static int asInt(Value v) {
        return v.asIntegerValue().toInt();
    }
    private static boolean asBool(Value v) {
        return v.asBooleanValue().getBoolean();
    }
    private static byte[] asBytes(Value v) {
        return v.asBinaryValue().asByteArray();
    }
    /**
     * Accepts floats or integers, so a sender may write either; any other type reads as 0.
     */
    private static float asFloat(Value v) {
        if (v.isFloatValue()) return v.asFloatValue().toFloat();
        if (v.isIntegerValue()) return v.asIntegerValue().toLong();
        return 0f;
    }
    
    /**
     * Builds one control frame: the HDR_CONTROL byte followed by a MessagePack array with one
     * element per argument.
     */
    public static byte[] packMessage(final Object ... payload) {
        final ByteArrayOutputStream baos = BAOS_TL.get();
        baos.reset();
        // The header byte goes in before the packer starts writing.
        baos.write(HDR_CONTROL);
        try (MessagePacker p = MessagePack.newDefaultPacker(baos)) {
            p.packArrayHeader(payload.length);
            // null is packed as nil; String, Integer, Long, Boolean, byte[], Double and Float each
            // get their matching MessagePack type.
            for (Object o : payload) {
                if (o == null) {
                    p.packNil();
                } else if (o instanceof String) {
                    p.packString((String) o);
                } else if (o instanceof Integer) {
                    p.packInt((Integer) o);
                } else if (o instanceof Long) {
                    p.packLong((Long) o);
                } else if (o instanceof Boolean) {
                    p.packBoolean((Boolean) o);
                } else if (o instanceof byte[]) {
                    byte[] b = (byte[]) o;
                    p.packBinaryHeader(b.length);
                    p.addPayload(b);
                } else if (o instanceof Double) {
                    p.packDouble((Double) o);
                } else if (o instanceof Float) {
                    p.packFloat((Float) o);
                }
            }
            p.flush();
        } catch (IOException ignored) {}
        // toByteArray returns a copy, so the reused buffer can be reset on the next call.
        return baos.toByteArray();
    }
}
