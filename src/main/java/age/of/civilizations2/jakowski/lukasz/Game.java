/*
 * Holds the state of one game, with civs, provinces, players, alliances, wars and peace treaties
 * kept in lists whose indices serve as IDs. setProvinces must run before loadScenario, which reads
 * the scenario JSON, rebuilds the civs, wars and alliances, and then fills each loaded land
 * province from the entry at the same index. Diplomacy works by civ IDs: declareWar clears the
 * pacts through war_CheckDiplomacy before addWarData records the war, getWarID scans the wars to
 * find a pair, and whitePeace removes the war again. iCivsSize and iWarsSize mirror the list sizes
 * and are refreshed after each change, because the loops run up to them.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;

class Game {
	protected List<Civilization> lCivs = new ArrayList<>();
	protected int iCivsSize = 0;
	/**
	 * A war's ID is its index here, so removing a war shifts the IDs of every later war down by
	 * one.
	 */
	protected List<War_GameData> lWars = new ArrayList<>();
	protected int iWarsSize = 0;
	protected List<PeaceTreaty_GameData> lPeaceTreaties = new ArrayList<>();
	protected final Game_Scenarios gameScenarios = new Game_Scenarios();
	private final List<Province> lProvinces = new ArrayList<>();
	private final List<Player> lPlayers = new ArrayList<>();
	// Alliance 0 stands for no alliance.
	private List<Alliance> lAlliances = new ArrayList<>();
	private final List<Leader_GameData> lLeaders = new ArrayList<>();
	private final List<Integer> lSortedCivsAZ = new ArrayList<>();
	/**
	 * -1 means no province is selected.
	 */
	private int iActiveProvinceID = -1;
	private int iScenarioID = 0;

	protected Game() {
		// Slot 0 holds a player from the start.
		lPlayers.add(new Player());
	}

	protected final Civilization getCiv(int i) { return lCivs.get(i); }
	protected final int getCivsSize() { return iCivsSize; }
	protected final Province getProvince(int i) { return lProvinces.get(i); }
	protected final int getProvincesSize() { return lProvinces.size(); }
	protected final Player getPlayer(int i) { return lPlayers.get(i); }
	protected final int getPlayersSize() { return lPlayers.size(); }
	protected final Alliance getAlliance(int i) { return lAlliances.get(i); }
	protected final List<Alliance> getAlliances() { return lAlliances; }
	protected final int getActiveProvinceID() { return iActiveProvinceID; }
	protected final void setActiveProvinceID(int provinceID) { iActiveProvinceID = provinceID; }
	protected final Game_Scenarios getGameScenarios() { return gameScenarios; }
	protected final int getScenarioID() { return iScenarioID; }
	protected final List<Integer> getSortedCivsAZ() { return lSortedCivsAZ; }

	protected final void buildAlliances(List<Alliance> alliances) {
		// The list is copied, so the caller's list and this one can change separately.
		lAlliances = new ArrayList<>(alliances);
	}

	protected final void setProvinces(List<Province> provinces) {
		// Clearing first makes a second call replace the provinces instead of appending to them.
		lProvinces.clear();
		lProvinces.addAll(provinces);
	}

	// The scenario of the loaded map: its civs (index 0 is the neutral "neu") and who holds each province.
	protected final void loadScenario(boolean inEditor) {
		// The path comes from the scenario ID; for example, ID 0 reads
		// game/scenarios/0/scenario.json.
		JsonValue scenario = new JsonReader().parse(Gdx.files.internal("game/scenarios/" + iScenarioID + "/scenario.json"));
		gameScenarios.setScenarioName(iScenarioID, scenario.getString("name"));
		lCivs = new ArrayList<>();
		lWars = new ArrayList<>();
		// Resetting the size together with the list keeps getWarID from reading indices of the old
		// wars.
		iWarsSize = 0;
		lPeaceTreaties = new ArrayList<>();
		lAlliances = new ArrayList<>(List.of(new Alliance("")));
		JsonValue civs = scenario.get("civs");
		for(int i = 0; i < civs.size; i++) {
			// A civ's ID is its position in the JSON array, so the order of that array fixes the
			// IDs; money defaults to 0.
			lCivs.add(new Civilization(civs.get(i).getString("tag"), i));
			lCivs.get(i).setMoney(civs.get(i).getLong("money", 0));
		}
		iCivsSize = lCivs.size();
		JsonValue provinces = scenario.get("provinces");
		// The loop runs over the loaded provinces, not the JSON entries; a province without an
		// entry gets a null entry and keeps only its fresh save data.
		for(int i = 0; i < getProvincesSize(); i++) {
			// Every province gets new save data, sea and unlisted ones included, which drops state
			// from an earlier game.
			getProvince(i).saveProvinceData = new SaveProvinceData();
			JsonValue province = provinces.get(i);
			if(province != null && !getProvince(i).getSeaProvince()) {
				// Owner defaults to civ 0; the population and core below read the owner just set,
				// so this call must come first.
				getProvince(i).setCivID(province.getInt("civ", 0), false);
				getProvince(i).updateArmy(province.getInt("army", 0));
				getProvince(i).getPopulationData().setPopulationOfCivID(getProvince(i).getCivID(), province.getInt("population", 0));
				getProvince(i).getCore().addNewCore(getProvince(i).getCivID(), 0);
			}
		}
		// The neutral civ is skipped. The fallback capital is the civ's first province, as counted
		// after the province loop, or -1 when it holds none.
		for(int i = 1; i < iCivsSize; i++) {
			getCiv(i).setCapitalProvinceID(civs.get(i).getInt("capital", getCiv(i).getNumOfProvinces() > 0 ? getCiv(i).getProvinceID(0) : -1));
		}
		sortCivilizationsAZ();
	}

	protected final void sortCivilizationsAZ() {
		lSortedCivsAZ.clear();
		for(int i = 1; i < iCivsSize; i++) {
			lSortedCivsAZ.add(i);
		}
		// List.sort is stable, so civs with equal names keep their ID order.
		lSortedCivsAZ.sort((a, b) -> getCiv(a).getCivName().compareTo(getCiv(b).getCivName()));
	}

	protected final void build_Leaders() {
		// The list is rebuilt from scratch, and only civs with leader data get a leader.
		lLeaders.clear();
		for(Civilization civ : lCivs) {
			if(civ.civGameData.leaderData != null) {
				Leader_GameData leader = new Leader_GameData();
				leader.addCiv(civ.getCivTag());
				leader.setLeaderOfCiv(civ.civGameData.leaderData);
				lLeaders.add(leader);
			}
		}
	}

	protected final boolean isCivTagAvailable(String tag) {
		return !CFG.isInTheGame(tag);
	}

	// A new civ with the tag takes the province as its capital; false when the tag is already taken.
	protected final boolean createScenarioAddCivilization(String tag, int provinceID, boolean asPlayer, boolean withCore, boolean withArmy) {
		if(!isCivTagAvailable(tag)) {
			return false;
		}
		// The new ID equals the current count, so the appended civ's index is its ID; with civs 0
		// to 4, the new civ gets ID 5.
		Civilization civ = new Civilization(tag, iCivsSize);
		lCivs.add(civ);
		iCivsSize = lCivs.size();
		getProvince(provinceID).setCivID(civ.getCivID(), false);
		civ.setCapitalProvinceID(provinceID);
		if(withCore) {
			// The core is dated to the current turn, while loadScenario dates its cores 0.
			getProvince(provinceID).getCore().addNewCore(civ.getCivID(), Game_Calendar.TURN_ID);
		}
		// Re-sorting puts the new civ into the A-Z list.
		sortCivilizationsAZ();
		return true;
	}

	protected final float getCivRelation_OfCivB(int civA, int civB) { return getCiv(civA).getRelation(civB); }
	protected final void setCivRelation_OfCivB(int civA, int civB, float value) { getCiv(civA).setRelation(civB, value); }
	/**
	 * Missing entries read as 0, the same as no truce or pact.
	 */
	protected final int getCivTruce(int civA, int civB) { return getCiv(civA).truces.getOrDefault(civB, 0); }
	protected final int getDefensivePact(int civA, int civB) { return getCiv(civA).defensivePacts.getOrDefault(civB, 0); }
	protected final int getGuarantee(int civA, int civB) { return getCiv(civA).guarantees.getOrDefault(civB, 0); }
	protected final boolean getCivsAtWar(int civA, int civB) { return getWarID(civA, civB) >= 0; }

	protected final int getWarID(int civA, int civB) {
		// Linear scan that returns the first war containing both civs, or -1.
		for(int i = 0; i < iWarsSize; i++) {
			if(lWars.get(i).isAtWar(civA, civB)) {
				return i;
			}
		}
		return -1;
	}

	protected final void addWarData(int aggressor, int defender) {
		// The new war's ID is the size before the add.
		lWars.add(new War_GameData(aggressor, defender));
		iWarsSize = lWars.size();
	}

	// The civ joins the war on the side against the enemy.
	protected final void joinWar(int civID, int enemyCivID, int warID) {
		// An out-of-range war ID is ignored.
		if(warID >= 0 && warID < iWarsSize) {
			lWars.get(warID).join(civID, enemyCivID);
			setCivRelation_OfCivB(civID, enemyCivID, -100);
			setCivRelation_OfCivB(enemyCivID, civID, -100);
		}
	}

	// A war ends the pacts between the two civs, and the aggressor leaves a shared alliance.
	protected final void war_CheckDiplomacy(int aggressor, int defender) {
		// The pair loop clears each pact from both civs' sides.
		for(int[] pair : new int[][] {{aggressor, defender}, {defender, aggressor}}) {
			getCiv(pair[0]).setNonAggressionPact(pair[1], 0);
			getCiv(pair[0]).setDefensivePact(pair[1], 0);
			getCiv(pair[0]).setGuarantee(pair[1], 0);
			getCiv(pair[0]).setMilitaryAccess(pair[1], 0);
		}
		// Alliance ID 0 is excluded, so two civs without an alliance do not trigger a removal.
		if(getCiv(aggressor).getAllianceID() > 0 && getCiv(aggressor).getAllianceID() == getCiv(defender).getAllianceID()) {
			getAlliance(getCiv(aggressor).getAllianceID()).removeCivilization(aggressor);
		}
	}

	// A tribal civ may only attack a civ it borders.
	protected final boolean canDeclareWar_TribalColonize_NeedsToBorder(int civA, int civB) {
		// A negative CAN_BECOME_CIVILIZED skips the border test and allows the war.
		if(CFG.ideologiesManager.getIdeology(getCiv(civA).getIdeologyID()).CAN_BECOME_CIVILIZED < 0) {
			return true;
		}
		// Checks every neighbour of every province of civA and stops at the first one held by
		// civB.
		for(int i = 0; i < getCiv(civA).getNumOfProvinces(); i++) {
			for(int neighbor : getProvince(getCiv(civA).getProvinceID(i)).getNeighboringProvinces()) {
				if(getProvince(neighbor).getCivID() == civB) {
					return true;
				}
			}
		}
		return false;
	}

	// A war declared on another client: the war, relations, the defender's message and the history.
	protected final void declareWar(int aggressor, int defender, boolean forced) {
		// The pacts are cleared before the war is recorded and the defender is told.
		war_CheckDiplomacy(aggressor, defender);
		setCivRelation_OfCivB(aggressor, defender, -100);
		setCivRelation_OfCivB(defender, aggressor, -100);
		addWarData(aggressor, defender);
		getCiv(defender).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message_War(aggressor, defender));
		CFG.historyManager.addHistoryLog(new HistoryLog_WarDeclaration(aggressor, defender));
	}

	protected final void whitePeace(int civA, int civB) {
		int warID = getWarID(civA, civB);
		if(warID >= 0) {
			// The removal shifts the IDs of later wars, and both civs then get a truce of
			// TRUCE_TURNS.
			lWars.remove(warID);
			iWarsSize = lWars.size();
			getCiv(civA).setTruce(civB, Game_Action.TRUCE_TURNS);
			getCiv(civB).setTruce(civA, Game_Action.TRUCE_TURNS);
		}
	}

	protected final int releaseAVasssal(String tag, List<Integer> provinces, int provinceID, int holderCivID, boolean buildNewCore) {
		return CFG.manager.releaseAVasssal(tag, provinces, provinceID, holderCivID, buildNewCore);
	}

	// Drawing only.
	protected final void buildCivilizationRegions(int civID) {}
	protected final void checkProvinceActionMenu() {}
	protected final void clearMoveUnits_JustDraw_AnotherArmies() {}
	protected final void disableDrawCivlizationsRegions_Players() {}
	protected final void updateDrawMoveUnitsArmy() {}
}
