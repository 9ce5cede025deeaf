/*
 * Checks relayed and immediate commands from a raw peer by their effect on the live game. room()
 * sets the room up once and waits at each step until the game shows that step done. Tests run in
 * the declared order and build on each other's alliance, money, armies and wars. The last test
 * reads the turn update that the peer receives.
 */
package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

// The game hosts the room with civ 1; the peer P plays civ 2 and sends the commands.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest extends GameTestBase {
	static Peer p;

	@BeforeAll
	static void room() throws Exception {
		CFG.manager.setNickname("H");
		CFG.manager.setRoomName("Rules");
		CFG.manager.setPassword("");
		onRender(() -> CFG.manager.hostRoom());
		await(() -> CFG.manager.isPlayerHost() && CFG.menuManager.getViewID() == Menu.eCREATE_NEW_GAME);
		onRender(() -> CFG.manager.selectCountry(1));
		p = new Peer(port);
		p.say("j", "P", "Rules", "");
		await(() -> CFG.manager.queue.contains("P"));
		// Pressing the first element of the province info menu lets the queued peer in, which the
		// peer sees as a jg message.
		onRender(() -> CFG.menuManager.getInGame_ProvinceInfo().actionElement(0));
		p.expect("jg");
		p.say("cs", 2, "P");
		await(() -> CFG.manager.players.containsKey("P") && CFG.manager.players.get("P").countryId == 2);
		// Chunks sent to the peer so far are dropped, so the last test's first chunk is its own
		// turn's update.
		p.chunks.clear();
	}

	@AfterAll
	static void leave() {
		p.close();
		onRender(() -> CFG.manager.leaveRoom());
	}

	static Civilization civ(int civID) {
		return CFG.game.getCiv(civID);
	}

	static MessageBox box(int civID) {
		return civ(civID).getCivilization_Diplomacy_GameData().messageBox;
	}

	static int army(int provinceID, int civID) {
		return CFG.game.getProvince(provinceID).getArmyCivID(civID);
	}

	// A relayed command, then a marker command: once the marker is applied, so is the command.
	static void cmd(Object... command) {
		Object[] payload = new Object[command.length + 1];
		payload[0] = "cmd";
		System.arraycopy(command, 0, payload, 1, command.length);
		// The count is read before sending. The marker from civ 4 adds one message to civ 3's box,
		// so a rise of one means the marker, and the command sent before it, have been applied.
		int messages = box(3).getMessagesSize();
		p.say(payload);
		p.say("cmd", "sap", 4, 3);
		await(() -> box(3).getMessagesSize() == messages + 1);
	}

	@Test
	@Order(1)
	void diplomacyProposalsReachTheReceiverAndAnswersMakeTheChange() {
		// The proposal lands in civ 1's box as a message; only the answer sent as an immediate
		// command makes the alliance.
		cmd("sap", 2, 1);
		assertEquals("AllianceProposal", box(1).getMessage(box(1).getMessagesSize() - 1).sKind);
		p.say("cmdi", "aap", 2, 1);
		await(() -> civ(1).getAllianceID() > 0);
		assertEquals(civ(1).getAllianceID(), civ(2).getAllianceID());
		cmd("dnap", 2, 1, 10);
		assertEquals("NonAggressionPact_Declined", box(1).getMessage(box(1).getMessagesSize() - 1).sKind);
		cmd("anap", 2, 1, 10);
		assertEquals(10, civ(1).nonAggressionPacts.get(2));
	}

	@Test
	@Order(2)
	void buildingsAreBuiltForMoneyAndDestroyed() {
		long money = civ(2).getMoney();
		// The fort costs civ 2 100 gold in province 2; the same order on province 0 builds nothing
		// there.
		cmd("cf", 2, 2);
		assertEquals(1, CFG.game.getProvince(2).saveProvinceData.iFort);
		assertEquals(money - 100, civ(2).getMoney());
		cmd("cf", 0, 2);
		assertEquals(0, CFG.game.getProvince(0).saveProvinceData.iFort);
		cmd("df", 2, 2);
		assertEquals(0, CFG.game.getProvince(2).saveProvinceData.iFort);
	}

	@Test
	@Order(3)
	void armiesMoveAndAreRecruitedButTheHostSkipsItsOwnOrders() {
		// Moves tagged with H, the host's own nickname, or with no nickname are skipped, so
		// province 2 keeps 20. The move tagged P takes 5 of them to province 3.
		cmd("ma", 0, 1, 5, 0, false, true, "H");
		cmd("ma", 2, 3, 5, 0, false, true);
		assertEquals(20, army(0, 1));
		assertEquals(20, army(2, 2));
		cmd("ma", 2, 3, 5, 0, false, true, "P");
		assertEquals(15, army(2, 2));
		assertEquals(10, army(3, 2));
		long money = civ(2).getMoney();
		// Recruiting also skips the host's order. The peer's order leaves one entry starting 2, 4
		// on civ 2 and charges the cost of 4 units.
		cmd("ra", 0, 4, 1, "H");
		cmd("ra", 2, 4, 2, "P");
		assertTrue(civ(1).lRecruitArmy.isEmpty());
		assertEquals(List.of(2, 4), List.of(civ(2).lRecruitArmy.get(0)[0], civ(2).lRecruitArmy.get(0)[1]));
		assertEquals(money - 4 * Game_Action.COST_OF_UNIT, civ(2).getMoney());
	}

	@Test
	@Order(4)
	void giftsAndLoansMoveMoneyAndAnUnknownActionIsSkipped() {
		long money1 = civ(1).getMoney(), money2 = civ(2).getMoney();
		cmd("nope", 2, 1);
		cmd("sg", 2, 1, 50);
		assertEquals(money1 + 50, civ(1).getMoney());
		assertEquals(money2 - 50, civ(2).getMoney());
		assertEquals("Gift", box(1).getMessage(box(1).getMessagesSize() - 1).sKind);
		// After the 50 gift and the 100 loan, civ 2 holds 50 more than at the start, and the loan
		// owed reads 125.
		cmd("tl", 2, 100, 5);
		assertEquals(money2 + 50, civ(2).getMoney());
		assertEquals(125, civ(2).civGameData.iLoan);
	}

	@Test
	@Order(5)
	void immediateCommandsApplyAtOnceAndOnlyOnce() throws Exception {
		p.say("cmdi", "dw", 2, 3, false, 2);
		await(() -> CFG.game.getCivsAtWar(2, 3));
		p.say("cmdi", "msg", 2, 1, "Greetings");
		await(() -> box(1).getMessage(box(1).getMessagesSize() - 1).getText().endsWith("Greetings"));
		// A war the host declares itself applies at once and is echoed back. The say sent after
		// the echo returns as a toast, showing the echo was handled without adding a second war.
		int wars = CFG.game.iWarsSize;
		onRender(() -> CFG.manager.declareWar(1, 4, false));
		assertTrue(CFG.game.getCivsAtWar(1, 4));
		p.expect("cmdi");
		p.say("say", "after the echo");
		await(() -> "after the echo".equals(CFG.toast.getText()));
		assertEquals(wars + 1, CFG.game.iWarsSize);
		// Neither the same war again nor one against civ 3 during a truce adds a war.
		onRender(() -> CFG.manager.declareWar(1, 4, false));
		civ(1).setTruce(3, 5);
		onRender(() -> CFG.manager.declareWar(1, 3, false));
		assertFalse(CFG.game.getCivsAtWar(1, 3));
		assertEquals(wars + 1, CFG.game.iWarsSize);
		p.say("cmdi", "rav", "arv", "3,", -1, 2, false);
		p.say("say", "after the release");
		await(() -> "after the release".equals(CFG.toast.getText()));
		int released = CFG.game.getProvince(3).getCivID();
		assertEquals("arv", civ(released).getCivTag());
		assertEquals(2, civ(released).getPuppetOfCivID());
	}

	@Test
	@Order(6)
	void theNextTurnUpdateCarriesTheHostsGame() throws Exception {
		onRender(() -> CFG.menuManager.getInGame_ProvinceInfo().actionElement(0));
		Civilization_GameData.Skills s = civ(2).civGameData.skills;
		p.say("r", "P", 0.2f, 0.1f, 0.2f, 0.5f, s.POINTS_ADMINISTRATION, s.POINTS_COLONIZATION, s.POINTS_ECONOMY_GROWTH,
			s.POINTS_INCOME_PRODUCTION, s.POINTS_INCOME_TAXATION, s.POINTS_MILITARY_UPKEEP, s.POINTS_POP_GROWTH, s.POINTS_RESEARCH);
		await(() -> !p.chunks.isEmpty());
		byte[] frame = p.chunks.get(0);
		// A chunk is one leading byte followed by a MessagePack array. Element 4 holds
		// raw-deflated MessagePack whose second element maps section keys to serialized
		// Save_GameData objects.
		List<Value> part = MessagePack.newDefaultUnpacker(frame, 1, frame.length - 1).unpackValue().asArrayValue().list();
		assertEquals(1, part.get(2).asIntegerValue().toInt());
		MessageUnpacker turn = MessagePack.newDefaultUnpacker(MultiplayerManager.inflateRaw(part.get(4).asBinaryValue().asByteArray()));
		java.util.Map<Value, Value> sections = turn.unpackValue().asArrayValue().get(1).asMapValue().map();
		Save_GameData_2 civs = (Save_GameData_2) CFG.deserialize(section(sections, "2X"));
		Save_GameData_4 provinces = (Save_GameData_4) CFG.deserialize(section(sections, "4"));
		Save_GameData_7 wars = (Save_GameData_7) CFG.deserialize(section(sections, "7"));
		assertEquals(civ(2).getMoney(), civs.lCivsData.get(2).getMoney());
		// 19 is the 15 left by the move test plus the 4 recruited.
		assertEquals(19, army(2, 2));
		assertEquals(19, provinces.lProvincesData.get(2).armies.get(2));
		assertEquals(CFG.game.getProvince(3).getCivID(), provinces.lProvincesData.get(3).iCivID);
		assertEquals(CFG.game.iWarsSize, wars.lWars.size());
	}

	static byte[] section(java.util.Map<Value, Value> sections, String key) {
		return sections.get(org.msgpack.value.ValueFactory.newString(key)).asBinaryValue().asByteArray();
	}
}
