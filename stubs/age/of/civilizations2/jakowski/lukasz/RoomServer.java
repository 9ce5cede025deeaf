// Stand-in for the game's multiplayer room server: rooms, queue and relaying, for play and tests on this machine.
package age.of.civilizations2.jakowski.lukasz;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

public class RoomServer extends WebSocketServer {
    static class Room {
        String name, password, scenario = "";
        WebSocket host;
        final Map<String, WebSocket> members = new LinkedHashMap<>();
        final List<String> queue = new ArrayList<>();
    }

    static class Member {
        String nick;
        Room room;
    }

    private final String version;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    public RoomServer(int port, String version) {
        super(new InetSocketAddress(port));
        this.version = version;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8887;
        String version = args.length > 1 ? args[1] : System.getProperty("version", "1.0");
        new RoomServer(port, version).start();
        System.out.println("Room server listening on port " + port + " (version " + version + ")");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Member());
        send(conn, msg("v", version));
    }

    // The rooms are locked, not the server: stop() holds the server's lock while its selector closes connections.
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (rooms) {
            leave(conn, true);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer buf) {
        synchronized (rooms) {
            handle(conn, buf);
        }
    }

    private void handle(WebSocket conn, ByteBuffer buf) {
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        if (data.length < 2) return;
        Member me = conn.getAttachment();
        try (MessageUnpacker in = MessagePack.newDefaultUnpacker(data, 1, data.length - 1)) {
            if (data[0] == 0x02) {
                Room r = me.room;
                if (r == null || r.host != conn) return;
                in.unpackArrayHeader();
                in.unpackString();
                in.unpackLong();
                int total = in.unpackInt(), index = in.unpackInt();
                for (WebSocket c : r.members.values()) if (c != conn) send(c, data);
                if (index == total - 1) {
                    for (String nick : r.queue) toRoom(r, msg("jg", nick));
                    r.queue.clear();
                }
                return;
            }
            if (data[0] != 0x01) return;
            List<Value> a = in.unpackValue().asArrayValue().list();
            String type = str(a, 0);
            if (type.equals("getrooms")) {
                List<Object> list = new ArrayList<>();
                for (Room r : rooms.values())
                    list.add("{\"name\":\"" + esc(r.name) + "\",\"players\":" + r.members.size() + ",\"password\":"
                            + !r.password.isEmpty() + ",\"scenario\":\"" + esc(r.scenario) + "\"}");
                send(conn, msg("RO", list));
            } else if (type.equals("hr")) {
                String nick = str(a, 1), name = str(a, 2);
                if (rooms.containsKey(name)) send(conn, msg("e", "RoomAlreadyExists"));
                else if (nick.isEmpty() || name.isEmpty()) send(conn, msg("e", "EmptyNameOrRoom"));
                else {
                    leave(conn, true);
                    Room r = new Room();
                    r.name = name;
                    r.password = str(a, 3);
                    r.host = conn;
                    r.members.put(nick, conn);
                    rooms.put(name, r);
                    me.nick = nick;
                    me.room = r;
                    send(conn, msg("roomhosted"));
                }
            } else if (type.equals("j")) {
                String nick = str(a, 1), name = str(a, 2);
                Room r = rooms.get(name);
                if (r == null) send(conn, msg("e", "RoomNotFound"));
                else if (!r.password.equals(str(a, 3))) send(conn, msg("e", "WrongPassword"));
                else if (nick.isEmpty() || r.members.containsKey(nick)) send(conn, msg("e", "NicknameTaken"));
                else {
                    if (me.room != r) leave(conn, true);
                    r.members.put(nick, conn);
                    r.queue.add(nick);
                    me.nick = nick;
                    me.room = r;
                    toRoom(r, msg("j", name, nick));
                }
            } else if (me.room == null) {
                return;
            } else if (type.equals("setscenario")) {
                me.room.scenario = str(a, 1);
            } else if (type.equals("l")) {
                leave(conn, true);
            } else if (type.equals("k")) {
                Room r = me.room;
                WebSocket kicked = r.members.get(str(a, 1));
                if (r.host != conn || kicked == null) return;
                toRoom(r, msg("k", str(a, 1)));
                leave(kicked, false);
            } else {
                toRoom(me.room, data);
            }
        } catch (Exception e) {
            System.out.println("Bad message: " + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("Room server error: " + ex.getMessage());
    }

    // Java-WebSocket's selector can lose a write asked for while it ends the one before, and the message
    // then waits for the next write: while the server runs, a ping wakes a connection with data left.
    @Override
    public void onStart() {
        Thread selector = Thread.currentThread();
        Thread flusher = new Thread(() -> {
            while (selector.isAlive()) {
                for (WebSocket c : getConnections()) {
                    try {
                        if (c.hasBufferedData()) c.sendPing();
                    } catch (WebsocketNotConnectedException e) {
                        // closed meanwhile
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        flusher.setDaemon(true);
        flusher.start();
    }

    private void leave(WebSocket conn, boolean sendLeave) {
        Member me = conn.getAttachment();
        if (me == null || me.room == null) return;
        Room r = me.room;
        r.members.remove(me.nick);
        r.queue.remove(me.nick);
        me.room = null;
        if (r.members.isEmpty()) {
            rooms.remove(r.name);
            return;
        }
        if (sendLeave) toRoom(r, msg("l", me.nick));
        if (r.host == conn) {
            // The next member in the game hosts; a queued one has no game yet, so with none left nobody does.
            r.host = r.members.entrySet().stream().filter(m -> !r.queue.contains(m.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            if (r.host != null) send(r.host, msg("host"));
        }
    }

    private void toRoom(Room r, byte[] data) {
        for (WebSocket c : r.members.values()) send(c, data);
    }

    private static void send(WebSocket c, byte[] data) {
        if (c.isOpen()) c.send(data);
    }

    private static String str(List<Value> a, int i) {
        if (i >= a.size() || a.get(i).isNilValue()) return "";
        Value v = a.get(i);
        return v.isStringValue() ? v.asStringValue().asString() : v.toString();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static byte[] msg(Object... parts) {
        try (MessageBufferPacker p = MessagePack.newDefaultBufferPacker()) {
            p.packByte((byte) 1); // a positive fixint: the single header byte 0x01
            pack(p, List.of(parts));
            return p.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void pack(MessageBufferPacker p, Object o) throws java.io.IOException {
        if (o instanceof List) {
            List<?> l = (List<?>) o;
            p.packArrayHeader(l.size());
            for (Object x : l) pack(p, x);
        } else if (o instanceof Number) {
            p.packLong(((Number) o).longValue());
        } else {
            p.packString(String.valueOf(o));
        }
    }
}
