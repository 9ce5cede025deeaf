/*
 * Checks MultiplayerManager's wire helpers: the header byte and MessagePack types that packMessage
 * writes, a raw deflate round trip, that CFG.deserialize refuses a class outside the game, and how
 * turn-chunk parts passed to onMessage are put back together. turnChunks deflates a ["turnChunks",
 * {key: bytes}] array, and part wraps one slice of it in a 0x02-headed ["turnChunksPart", turnId,
 * total, index, data] frame, as the host sends it.
 */
package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

class WireTest extends GameTestBase {
	@Test
	void packMessageWritesTheControlHeaderAndAnArray() throws Exception {
		// Each argument maps to one MessagePack type, checked in order below: string, integer
		// twice, boolean, float twice, binary and nil.
		byte[] message = MultiplayerManager.packMessage("r", 3, 4L, true, 1.5f, 2.5, new byte[] {7}, null);
		assertEquals(0x01, message[0]);
		List<Value> v = MessagePack.newDefaultUnpacker(message, 1, message.length - 1).unpackValue().asArrayValue().list();
		assertEquals("r", v.get(0).toString());
		assertEquals(3, v.get(1).asIntegerValue().toInt());
		assertEquals(4L, v.get(2).asIntegerValue().toLong());
		assertTrue(v.get(3).asBooleanValue().getBoolean());
		assertEquals(1.5f, v.get(4).asFloatValue().toFloat());
		assertEquals(2.5, v.get(5).asFloatValue().toDouble());
		assertArrayEquals(new byte[] {7}, v.get(6).asBinaryValue().asByteArray());
		assertTrue(v.get(7).isNilValue());
	}

	@Test
	void rawDeflateRoundTrips() {
		byte[] data = "turn data ".repeat(1000).getBytes(StandardCharsets.UTF_8);
		byte[] compressed = MultiplayerManager.deflateRaw(data);
		// Ten thousand bytes of one repeated ten-byte phrase must shrink below a thousand.
		assertTrue(compressed.length < data.length / 10);
		assertArrayEquals(data, MultiplayerManager.inflateRaw(compressed));
	}

	@Test
	void bytesFromPeersAreReadOnlyAsTheGamesData() {
		// A URI serializes fine but is not one of the game's classes, so reading it back must
		// throw InvalidClassException.
		assertThrows(InvalidClassException.class, () -> CFG.deserialize(CFG.serialize(URI.create("ws://localhost:1"))));
	}

	// A turn-chunk part as the host sends it.
	static ByteBuffer part(long turnId, int total, int index, byte[] data) throws Exception {
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packArrayHeader(5).packString("turnChunksPart").packLong(turnId).packInt(total).packInt(index);
		p.packBinaryHeader(data.length).addPayload(data);
		byte[] packed = p.toByteArray();
		ByteBuffer frame = ByteBuffer.allocate(packed.length + 1).put((byte) 0x02).put(packed);
		// flip sets the limit to the bytes written and the position to zero, so the reader sees
		// the frame from its header byte.
		return frame.flip();
	}

	static byte[] turnChunks(String key, byte[] value) throws Exception {
		MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
		p.packArrayHeader(2).packString("turnChunks").packMapHeader(1).packString(key).packBinaryHeader(value.length).addPayload(value);
		return MultiplayerManager.deflateRaw(p.toByteArray());
	}

	@Test
	void turnChunksAreReassembledAndBadSetsDropped() throws Exception {
		MultiplayerManager client = new MultiplayerManager(URI.create("ws://localhost:1"));
		byte[] data = "the provinces".getBytes(StandardCharsets.UTF_8), compressed = turnChunks("x", data);
		byte[][] parts = {Arrays.copyOfRange(compressed, 0, 5), Arrays.copyOfRange(compressed, 5, 10), Arrays.copyOfRange(compressed, 10, compressed.length)};
		client.onMessage(part(1, 3, 0, parts[0]));
		// A second part for index 0, followed by index 2, still leaves index 1 missing, so nothing
		// may be decoded yet.
		client.onMessage(part(1, 3, 0, parts[1]));
		client.onMessage(part(1, 3, 2, parts[2]));
		assertTrue(client.turnDataChunks.isEmpty());
		client.onMessage(part(1, 3, 1, parts[1]));
		// The result matches only if the repeated index 0 did not displace the first slice.
		assertArrayEquals(data, client.turnDataChunks.get("x"));

		byte[] other = turnChunks("y", data);
		client.onMessage(part(2, 2, 0, Arrays.copyOfRange(other, 0, 5)));
		// This frame holds the whole payload but claims a total of 1 for a turn begun with 2;
		// since y must stay absent, neither this frame alone nor the set closed by the next frame
		// may be decoded.
		client.onMessage(part(2, 1, 0, other));
		client.onMessage(part(2, 2, 1, Arrays.copyOfRange(other, 5, other.length)));
		assertFalse(client.turnDataChunks.containsKey("y"));
	}
}
