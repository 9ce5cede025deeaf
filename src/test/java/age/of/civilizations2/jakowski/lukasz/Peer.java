/*
 * A test WebSocket client that connects to a room server on a localhost port and sends messages
 * built by MultiplayerManager.packMessage. Incoming binary frames are sorted by their first byte:
 * 0x02 frames are kept whole in chunks, and any other frame is unpacked as a MessagePack array
 * after its one header byte and queued in messages. expect drains that queue until it finds the
 * wanted type or ten seconds have passed.
 */
package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

// Another player on the room server, speaking the wire format directly.
class Peer extends WebSocketClient {
	/**
	 * Filled on the WebSocket thread by onMessage and drained on the test thread by expect; each
	 * entry holds the array's elements with the message type first.
	 */
	final LinkedBlockingQueue<List<Value>> messages = new LinkedBlockingQueue<>();
	// The turn-chunk frames received, whole.
	final List<byte[]> chunks = new ArrayList<>();

	Peer(int port) throws InterruptedException {
		super(URI.create("ws://localhost:" + port));
		// The constructor returns only once the connect attempt has finished, so a test can send
		// right away.
		connectBlocking();
	}

	void say(Object... payload) {
		send(MultiplayerManager.packMessage(payload));
	}

	// The next message of the type; others before it are dropped.
	List<Value> expect(String type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The wait is recomputed before each poll, so ten seconds is a total deadline and not a
		// wait per message; poll gives null once it has passed.
		for(List<Value> m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if(m.get(0).toString().equals(type)) {
				return m;
			}
		}
		// Asserting null as not-null always fails, ending the test with "no <type>", so the return
		// below is never reached by a normal call.
		assertNotNull(null, "no " + type);
		return null;
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		byte[] frame = new byte[bytes.remaining()];
		bytes.get(frame);
		if(frame[0] == 0x02) {
			// chunks is a plain ArrayList filled on the WebSocket thread, so each addition is made
			// under its lock.
			synchronized(chunks) {
				chunks.add(frame);
			}
			return;
		}
		try {
			// Offset 1 skips the header byte, and a frame that fails to unpack is rethrown
			// unchecked.
			messages.add(MessagePack.newDefaultUnpacker(frame, 1, frame.length - 1).unpackValue().asArrayValue().list());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {}

	@Override
	public void onMessage(String message) {}

	@Override
	public void onClose(int code, String reason, boolean remote) {}

	@Override
	public void onError(Exception ex) {}
}
