/*
 * Runs one multiplayer session against raw peers in the declared order, each test starting where
 * the last stopped; static fields carry the peers and frames between tests. The game first hosts a
 * room and takes a peer through joining, country choice and a turn. It saves the frames that peer
 * receives on joining and after the turn. Later the game joins rooms a peer hosts and is fed those
 * same frames, so it must rebuild the host's game and date from them.
 */
package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.utils.Array;

import java.net.ServerSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The game plays A, the host, against the peer B; then B, the joiner, against the peer A, replaying
// the game that A sent.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiplayerTest extends GameTestBase {
	static Peer other, b;
	static List<byte[]> firstUpdate, turnUpdate;
	static int[] hostDate;

	static String text(String key) {
		return CFG.langManager.get(key);
	}

	static void awaitToast(String text) {
		await(() -> text.equals(CFG.toast.getText()));
	}

	static void awaitView(int viewID) {
		await(() -> CFG.menuManager.getViewID() == viewID);
	}

	// Clicks the first element of the view whose text starts with the given one.
	static void click(String text) {
		// Waits until the element exists, then looks it up again on the render thread, so the
		// lookup and the click see the same menus.
		await(() -> find(text) != null);
		onRender(() -> {
			Object[] found = find(text);
			((Menu) found[0]).actionElement((Integer) found[1]);
		});
	}

	/**
	 * Returns the menu and the element index in an Object array, or null when no element's text
	 * matches.
	 */
	static Object[] find(String text) {
		for(Menu menu : CFG.menuManager.getMenus()) {
			for(int i = 0; i < menu.getMenuElementsSize(); i++) {
				if(menu.getMenuElement(i).getTextToDraw().startsWith(text)) {
					return new Object[] {menu, i};
				}
			}
		}
		return null;
	}

	static List<byte[]> takeChunks(Peer peer) {
		await(() -> !peer.chunks.isEmpty());
		// Copy and clear happen in one block under the list's lock, so nothing added under that
		// lock falls between them.
		synchronized(peer.chunks) {
			List<byte[]> chunks = new ArrayList<>(peer.chunks);
			peer.chunks.clear();
			return chunks;
		}
	}

	static void join(String nickname, String room, String password) {
		CFG.manager.setNickname(nickname);
		CFG.manager.setRoomName(room);
		CFG.manager.setPassword(password);
		onRender(() -> CFG.manager.joinRoom());
	}

	// The peer other hosts the room as A, and the game joins it as B.
	static void joinOthersRoom(String room) throws InterruptedException {
		other.say("hr", "A", room, "");
		other.expect("roomhosted");
		join("B", room, "");
		other.expect("j");
	}

	// Out of the queue, and the game forgets the rooms it was in, as a kicked player's does.
	@AfterAll
	static void leave() {
		onRender(() -> {
			CFG.manager.leaveQueue();
			CFG.manager.kicked();
		});
	}

	@Test
	@Order(1)
	void connectChecksTheVersionAndToastsAFailure() throws Exception {
		assertTrue(CFG.manager.isOpen());
		int newerPort;
		try(ServerSocket s = new ServerSocket(0)) {
			newerPort = s.getLocalPort();
		}
		// A RoomServer reporting version 9.9 makes a new client show the update toast and the link
		// dialog.
		RoomServer newer = new RoomServer(newerPort, "9.9");
		newer.start();
		Thread.sleep(200);
		MultiplayerManager client = new MultiplayerManager(URI.create("ws://localhost:" + newerPort));
		assertTrue(client.connectBlocking());
		awaitToast(text("UpdateAvailable"));
		assertEquals(Dialog.GO_TO_LINK, CFG.iDialogType);
		client.closeBlocking();
		newer.stop();
		CFG.iDialogType = -1;
		// After the dialog is reset, a connection error is fed in directly to check the failure
		// toast.
		CFG.manager.onError(new UnknownHostException("nowhere"));
		assertEquals(text("FailedToConnect"), CFG.toast.getText());
	}

	@Test
	@Order(3)
	void roomsAreListedAndOneIsChosen() throws Exception {
		other = new Peer(port);
		other.say("hr", "H", "Alpha", "");
		other.expect("roomhosted");
		// Emptying the room list first means the Alpha entry can only come from the refresh.
		CFG.manager.rooms.set(new Array<>());
		onRender(() -> CFG.menuManager.setViewID(Menu.eMULTIPLAYER_ROOMS));
		click(text("Rooms"));
		click("Alpha (1)");
		assertEquals("Alpha", CFG.manager.getRoomName());
	}

	@Test
	@Order(4)
	void hostingARoomOpensTheNewGame() {
		CFG.manager.setNickname("A");
		CFG.manager.setPassword("pw");
		// Hosting fails on the room name Alpha, which is still set by the previous test and held
		// by the peer's room.
		click(text("Host"));
		awaitToast(text("RoomAlreadyExists"));
		other.close();
		CFG.manager.setRoomName("Home");
		click(text("Host"));
		await(() -> CFG.manager.isPlayerHost() && CFG.menuManager.getViewID() == Menu.eCREATE_NEW_GAME);
		assertTrue(CFG.manager.players.containsKey("A"));
	}

	@Test
	@Order(5)
	void theHostSelectsACountryDirectly() {
		// The host takes civ 1 without asking anyone, and its leader takes the nickname A.
		click("Renovia");
		await(() -> CFG.manager.loadedIn && CFG.manager.getCountry() == 1);
		awaitView(Menu.eSTART_THE_GAME);
		assertTrue(CFG.manager.selectedCountries.contains(1));
		assertEquals("A", CFG.game.getCiv(1).civGameData.leaderData.getName());
	}

	@Test
	@Order(6)
	void aJoinerWaitsInTheQueueAndGetsTheGameAtTheHostsNextTurn() throws Exception {
		b = new Peer(port);
		// A wrong password gets an e message naming WrongPassword; the right one puts b in the
		// queue.
		b.say("j", "B", "Home", "bad");
		assertEquals("WrongPassword", b.expect("e").get(1).toString());
		b.say("j", "B", "Home", "pw");
		b.expect("j");
		await(() -> CFG.manager.queue.contains("B"));
		// Next moves b from the queue into the game. The chunks b gets then are the first update,
		// kept for the joiner tests.
		click(text("Next"));
		b.expect("jg");
		firstUpdate = takeChunks(b);
		await(() -> CFG.manager.players.containsKey("B") && !CFG.manager.queue.contains("B"));
		assertEquals(2, Game_Calendar.TURN_ID);
	}

	@Test
	@Order(7)
	void theHostChecksTheCountryAPlayerAsksFor() throws Exception {
		// Civ 1 is the host's, so the answer is -1; free civ 2 is granted.
		b.say("cs", 1, "B");
		assertEquals(-1, b.expect("countryselected").get(1).asIntegerValue().toInt());
		b.say("cs", 2, "B");
		assertEquals(2, b.expect("countryselected").get(1).asIntegerValue().toInt());
		await(() -> CFG.manager.players.get("B").countryId == 2);
		assertTrue(CFG.manager.selectedCountries.contains(2));
	}

	@Test
	@Order(8)
	void theTurnEndsWhenEveryoneIsReady() throws Exception {
		int research = CFG.game.getCiv(2).civGameData.skills.POINTS_RESEARCH;
		click(text("Next"));
		await(() -> CFG.manager.players.get("A").ready);
		// A new host makes every player say ready again; A still counts once.
		b.expect("r");
		b.say("nh");
		b.expect("r");
		b.say("say", "ready again");
		awaitToast("ready again");
		assertEquals(1, CFG.manager.readyCount);
		assertEquals(2, Game_Calendar.TURN_ID);
		// b's ready message carries taxation 0.6 and one more research point, which are applied as
		// the turn moves to 3. The host's date and that turn's frames are kept for the joiner.
		b.say("r", "B", 0.3f, 0.1f, 0.2f, 0.6f, 0, 0, 0, 0, 0, 0, 0, research + 1);
		await(() -> Game_Calendar.TURN_ID == 3);
		assertEquals(0.6f, CFG.game.getCiv(2).getTaxationLevel());
		assertEquals(research + 1, CFG.game.getCiv(2).civGameData.skills.POINTS_RESEARCH);
		hostDate = new int[] {Game_Calendar.TURN_ID, Game_Calendar.currentDay, Game_Calendar.currentMonth, Game_Calendar.currentYear};
		turnUpdate = takeChunks(b);
	}

	@Test
	@Order(9)
	void aPlayerLeavingIsToldToTheOthers() {
		b.say("l", "B");
		await(() -> !CFG.manager.players.containsKey("B"));
		assertEquals("B " + text("LeftTheGame"), CFG.toast.getText());
		// Leaving also frees civ 2 for selection.
		assertFalse(CFG.manager.selectedCountries.contains(2));
		b.close();
	}

	@Test
	@Order(10)
	void aJoinerLoadsTheGameAndAsksTheHostForACountry() throws Exception {
		click(text("Leave"));
		awaitView(Menu.eMAINMENU);
		other = new Peer(port);
		joinOthersRoom("Away");
		awaitView(Menu.eINIT_ROOM);
		assertEquals(text("WaitingInQueue"), CFG.sLoading);
		// The game, now joiner B in Away, gets the saved first update from the peer acting as host
		// A.
		firstUpdate.forEach(frame -> other.send(frame));
		await(() -> CFG.menuManager.getViewID() == Menu.eCREATE_NEW_GAME && CFG.manager.players.keySet().containsAll(List.of("A", "B")));
		// A joiner asks the host for the civ. Answering -1 gives the already-selected toast, and
		// answering 2 gives the joiner civ 2.
		click("Renovia");
		assertEquals(1, other.expect("cs").get(1).asIntegerValue().toInt());
		other.say("countryselected", -1, "B");
		awaitToast(text("CountryAlreadySelected"));
		other.say("countryselected", 2, "B");
		await(() -> CFG.manager.getCountry() == 2 && CFG.menuManager.getViewID() == Menu.eSTART_THE_GAME);
		assertTrue(CFG.manager.loadedIn);
	}

	@Test
	@Order(11)
	void theJoinerFollowsTheHostsTurn() {
		assertEquals(2, Game_Calendar.TURN_ID);
		turnUpdate.forEach(frame -> other.send(frame));
		// Checked on the render thread, so the update that sets the turn has been applied whole.
		await(() -> onRender(() -> Game_Calendar.TURN_ID == 3));
		// The date must match the host's date after its turn.
		assertEquals(hostDate[1] + "." + hostDate[2] + "." + hostDate[3],
			Game_Calendar.currentDay + "." + Game_Calendar.currentMonth + "." + Game_Calendar.currentYear);
		assertEquals(0.6f, CFG.game.getCiv(2).getTaxationLevel());
	}

	@Test
	@Order(12)
	void aKickedPlayerGoesBackToTheMainMenu() {
		// A kick clears the nickname and loaded state and returns the game to the main menu.
		other.say("k", "B");
		await(() -> CFG.manager.getNickname() == null && !CFG.manager.loadedIn);
		awaitView(Menu.eMAINMENU);
	}

	@Test
	@Order(13)
	void whenTheHostLeavesTheNextPlayerInTheGameHostsAndTheOthersAreTold() throws Exception {
		joinOthersRoom("Last");
		firstUpdate.forEach(frame -> other.send(frame));
		awaitView(Menu.eCREATE_NEW_GAME);
		Peer c = new Peer(port);
		c.say("j", "C", "Last", "");
		c.expect("j");
		// When the host peer closes, C is told nh and the game becomes host, since the game is in
		// play while C only queues.
		other.close();
		c.expect("nh");
		await(() -> CFG.manager.isPlayerHost());
		c.say("say", "Hello all");
		awaitToast("Hello all");
		c.close();
	}

	@Test
	@Order(14)
	void aGameLeftAloneInTheQueueIsNotMadeHostAndCanJoinAnotherRoom() throws Exception {
		click(text("Leave"));
		awaitView(Menu.eMAINMENU);
		other = new Peer(port);
		joinOthersRoom("Lone");
		// With host A gone, the game is left alone in the queue. It must not be made host, and it
		// can still join Away afterwards.
		other.say("l", "A");
		// The server answers in order, so the leave has been handled whole.
		other.say("getrooms");
		other.expect("RO");
		click(text("Leave"));
		awaitView(Menu.eMAINMENU);
		joinOthersRoom("Away");
		firstUpdate.forEach(frame -> other.send(frame));
		other.expect("jg");
		awaitView(Menu.eCREATE_NEW_GAME);
		assertFalse(CFG.manager.isPlayerHost());
	}

	@Test
	@Order(15)
	void aSendWhileDisconnectedReconnectsAndRejoinsTheRoom() throws Exception {
		Peer host = new Peer(port);
		host.say("hr", "R", "Back", "");
		host.expect("roomhosted");
		CFG.manager.setNickname("Z");
		CFG.manager.setRoomName("Back");
		// The connection is closed before sending. The send reconnects, and the peer hosting Back
		// sees Z join again while onlineGame stays false.
		CFG.manager.closeBlocking();
		CFG.manager.sendMessage("getrooms");
		assertFalse(CFG.manager.onlineGame);
		assertEquals("Z", host.expect("j").get(2).toString());
		awaitView(Menu.eINIT_ROOM);
		host.close();
	}
}
