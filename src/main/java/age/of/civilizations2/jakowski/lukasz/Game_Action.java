/*
 * Carries out players' orders and the turn itself on CFG.game. A turn alternates between two
 * states: INPUT_ORDERS while players give orders, TURN_ACTIONS once endOfInputOrdersMultiplayer
 * hands control to the host's autoTurn, and nextTurn then returns to INPUT_ORDERS. Each order
 * first checks ownership, neighbours, army or money, and does nothing when a check fails. Per-civ
 * values are also derived here: movement points, diplomacy points, happiness, and a rank score
 * that buildRank_Positions orders from highest to lowest.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Game_Action {
	enum TurnStates {
		INPUT_ORDERS,
		TURN_ACTIONS
	}

	/**
	 * For example, 20 units cost 100 money.
	 */
	protected static final int COST_OF_UNIT = 5;
	protected static final int TRUCE_TURNS = 10;
	protected static boolean gameEnded = false;

	private TurnStates activeTurnState = TurnStates.INPUT_ORDERS;
	// Score and rank of each civ.
	protected final HashMap<Integer, Integer> rankScore = new HashMap<>();
	protected final List<Integer> rankPositions = new ArrayList<>();

	protected final TurnStates getActiveTurnState() { return activeTurnState; }
	protected final void setActiveTurnState(TurnStates state) { activeTurnState = state; }

	// Every player is ready: the host plays the turn.
	protected final void endOfInputOrdersMultiplayer() {
		setActiveTurnState(TurnStates.TURN_ACTIONS);
		CFG.manager.autoTurn();
	}

	// The turn: recruits join, the civs earn, pacts run down, the date moves on; then the players give orders again.
	protected final void nextTurn() {
		// Civ 0, the neutral civ, is skipped.
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			Civilization civ = CFG.game.getCiv(i);
			civ.updateRecruitArmy();
			for(int j = 0; j < civ.getNumOfProvinces(); j++) {
				Province province = CFG.game.getProvince(civ.getProvinceID(j));
				// For example, a population of 2000 at taxation level 50 yields 1000; at
				// development 1, production is 10 plus the province's economy.
				province.iIncome_Taxation = province.getPopulationData().getPopulation() * civ.getTaxationLevel() / 100.0f;
				province.iIncome_Production = province.getPopulationData().getPopulation() * province.saveProvinceData.fDevelopment / 200.0f + province.saveProvinceData.iEconomy;
				// The cast drops the fraction separately for each province; an income of 12.7 adds
				// 12.
				civ.setMoney(civ.getMoney() + (long) (province.iIncome_Taxation + province.iIncome_Production - province.iAdministrationCost));
			}
			civ.updatePacts();
			// Each entry holds a civ ID and the turns left: the relation rises by 5 and the count
			// drops by 1.
			for(int[] improve : civ.getCivilization_Diplomacy_GameData().lImproveRelations) {
				civ.setRelation(improve[0], civ.getRelation(improve[0]) + 5);
				--improve[1];
			}
			// Expired entries are removed after the loop, because removing inside the for-each
			// would throw ConcurrentModificationException.
			civ.getCivilization_Diplomacy_GameData().lImproveRelations.removeIf(improve -> improve[1] <= 0);
		}
		// The date moves on only after every civ has been updated.
		Game_Calendar.updateDate();
		setActiveTurnState(TurnStates.INPUT_ORDERS);
		if(CFG.manager.isPlayerHost()) {
			CFG.manager.prepareNewTurn();
		}
	}

	// The army goes to a neighbouring province; an undefended province of an enemy is occupied.
	protected final void moveArmy(int fromProvinceID, int toProvinceID, int army, int civID, boolean migrant, boolean isUnit) {
		Province from = CFG.game.getProvince(fromProvinceID), to = CFG.game.getProvince(toProvinceID);
		// Nothing happens if the army is not positive, exceeds the civ's army in the province, or
		// the target is not a neighbour.
		if(army <= 0 || from.getArmyCivID(civID) < army || !from.isNeighbor(toProvinceID)) {
			return;
		}
		from.updateArmy(civID, from.getArmyCivID(civID) - army);
		to.updateArmy(civID, to.getArmyCivID(civID) + army);
		// Only a province of a non-neutral civ at war with the mover, whose getArmy(0) is zero,
		// changes hands.
		if(to.getCivID() > 0 && CFG.game.getCivsAtWar(civID, to.getCivID()) && to.getArmy(0) == 0) {
			to.setCivID(civID, true);
		}
	}

	protected final void moveCapital(int oldCapitalProvinceID, int provinceID) {
		Civilization civ = CFG.game.getCiv(CFG.game.getProvince(provinceID).getCivID());
		// The civ is the owner of the target province; the capital moves only if the old capital
		// matches and the target is not occupied.
		if(civ.getCapitalProvinceID() == oldCapitalProvinceID && !CFG.game.getProvince(provinceID).isOccupied()) {
			civ.setCapitalProvinceID(provinceID);
		}
	}

	// The civ gives up a province that is not its capital; its army there goes home with it.
	protected final void abadonProvince(int provinceID, int civID) {
		Province province = CFG.game.getProvince(provinceID);
		// A capital cannot be abandoned; the army is zeroed before the province goes to civ 0.
		if(province.getCivID() == civID && !province.getIsCapital()) {
			province.updateArmy(civID, 0);
			province.setCivID(0, false);
		}
	}

	protected final void disbandArmy(int provinceID, int civID, int army) {
		Province province = CFG.game.getProvince(provinceID);
		// A negative amount removes nothing.
		province.updateArmy(civID, province.getArmyCivID(civID) - Math.max(0, army));
	}

	protected final void recruitArmyInstantly(int provinceID, int civID, int army) {
		Civilization civ = CFG.game.getCiv(civID);
		Province province = CFG.game.getProvince(provinceID);
		// The cost is computed as a long so that army times 5 cannot overflow an int; 10 units
		// need 50 money.
		if(army > 0 && province.getCivID() == civID && civ.getMoney() >= (long) army * COST_OF_UNIT) {
			civ.setMoney(civ.getMoney() - (long) army * COST_OF_UNIT);
			province.updateArmy(civID, province.getArmyCivID(civID) + army);
		}
	}

	// Half of the civ's people in one of its provinces move to a neighbouring one of its provinces, or all of them.
	protected final void migrateToProvince(int fromProvinceID, int toProvinceID, int civID, boolean all) {
		Province from = CFG.game.getProvince(fromProvinceID), to = CFG.game.getProvince(toProvinceID);
		if(from.getCivID() == civID && to.getCivID() == civID && from.isNeighbor(toProvinceID)) {
			// Integer division: with 7 people, 3 move and 4 stay.
			int people = from.getPopulationData().getPopulationOfCivID(civID) / (all ? 1 : 2);
			from.getPopulationData().setPopulationOfCivID(civID, from.getPopulationData().getPopulationOfCivID(civID) - people);
			to.getPopulationData().setPopulationOfCivID(civID, to.getPopulationData().getPopulationOfCivID(civID) + people);
		}
	}

	protected final int getMovementPoints_BaseValue(int civID) { return 12; }
	protected final int getMovementPoints_FromCivSize(int civID) { return CFG.game.getCiv(civID).getNumOfProvinces() / 4; }
	protected final int getMovementPoints_FromTechnology(int civID) { return (int) (CFG.game.getCiv(civID).getTechnologyLevel() * 4); }

	protected final void updateCivsMovementPoints() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			updateCivsMovementPoints(i);
		}
	}

	protected final void updateCivsMovementPoints(int civID) {
		// For example, 10 provinces and technology 0.5 give 12 + 2 + 2 = 16.
		CFG.game.getCiv(civID).setMovePoints(getMovementPoints_BaseValue(civID) + getMovementPoints_FromCivSize(civID) + getMovementPoints_FromTechnology(civID));
	}

	protected final void updateCivsDiplomacyPoints(int civID) {
		// For example, 12 provinces give 10 + 2 = 12.
		CFG.game.getCiv(civID).setDiplomacyPoints(10 + CFG.game.getCiv(civID).getNumOfProvinces() / 5);
	}

	protected final void updateCivsHappiness() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			updateCivsHappiness(i);
		}
	}

	// High taxes and wars make the people unhappy.
	protected final void updateCivsHappiness(int civID) {
		int wars = 0;
		for(War_GameData war : CFG.game.lWars) {
			// A war counts once, whichever side the civ is on.
			wars += war.lAggressors.contains(civID) || war.lDefenders.contains(civID) ? 1 : 0;
		}
		// For example, taxation 0.4 and 2 wars give 100 - 20 - 10 = 70; nothing here stops the
		// result from going below 0.
		CFG.game.getCiv(civID).setHappiness(100 - (int) (CFG.game.getCiv(civID).getTaxationLevel() * 50) - wars * 5);
	}

	protected final void buildRank_Score() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			buildRank_Score(i);
		}
		buildRank_Positions();
	}

	protected final void buildRank_Score(int civID) {
		Civilization civ = CFG.game.getCiv(civID);
		// For example, 8 provinces, 30 units and 1250 money give 80 + 30 + 12 = 122.
		rankScore.put(civID, civ.getNumOfProvinces() * 10 + civ.getNumOfUnits() + (int) (civ.getMoney() / 100));
	}

	protected final void buildRank_Positions() {
		rankPositions.clear();
		rankPositions.addAll(rankScore.keySet());
		// Sorts from the highest score to the lowest.
		rankPositions.sort((a, b) -> rankScore.get(b) - rankScore.get(a));
	}

	// The player's view starts at its capital.
	protected final void loadActivePlayerData() {
		// A country ID of 0, a spectator, leaves no province active.
		CFG.game.setActiveProvinceID(CFG.manager.getCountry() > 0 ? CFG.game.getCiv(CFG.manager.getCountry()).getCapitalProvinceID() : -1);
	}

	// Drawing only: the fog over the map and the lines of armies regrouping.
	protected final void buildFogOfWar(int playerID) {}
	protected final void moveRegroupArmy() {}
}
