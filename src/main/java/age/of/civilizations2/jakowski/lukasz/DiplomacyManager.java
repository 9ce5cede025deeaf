package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.List;

// The rules of diplomacy. A send puts a proposal into the receiver's message box; an answer
// (civID = the civ answering, fromCivID = the civ that sent the proposal) makes the change and
// tells the sender. Province rules take (provinceID, civID, ...).
class DiplomacyManager {
	private static final int COST_OF_COLONIZATION = 100, COST_OF_FESTIVAL = 50, COST_OF_ASSIMILATION_TURN = 10;
	// Percent of a loan added to the debt for each turn it runs.
	private static final int LOAN_INTEREST = 5;

	private static Civilization civ(int civID) { return CFG.game.getCiv(civID); }
	private static Province prov(int provinceID) { return CFG.game.getProvince(provinceID); }

	// A message of the kind into the receiver's box.
	private static void propose(String kind, int fromCivID, int toCivID, int value, Serializable data) {
		if(toCivID > 0 && fromCivID != toCivID) {
			civ(toCivID).getCivilization_Diplomacy_GameData().messageBox.addMessage(new Message(kind, fromCivID, toCivID, value, data));
		}
	}

	// Tells the sender of a proposal that it was accepted or declined.
	private static void answer(String kind, boolean accepted, int civID, int fromCivID) {
		propose(kind + (accepted ? "_Accepted" : "_Declined"), civID, fromCivID, 0, null);
	}

	private static void relation(int civA, int civB, float change) {
		CFG.game.setCivRelation_OfCivB(civA, civB, CFG.game.getCivRelation_OfCivB(civA, civB) + change);
	}

	private static boolean pay(int civID, long gold) {
		if(civID <= 0 || gold < 0 || civ(civID).getMoney() < gold) {
			return false;
		}
		civ(civID).setMoney(civ(civID).getMoney() - gold);
		return true;
	}

	// The owner of the province pays.
	private static boolean payFor(int provinceID, int civID, long gold) {
		return prov(provinceID).getCivID() == civID && pay(civID, gold);
	}

	// The civ has the money and holds the provinces.
	private static boolean has(int civID, int gold, List<Integer> provinces) {
		return civID > 0 && gold >= 0 && civ(civID).getMoney() >= gold && provinces.stream().allMatch(p -> prov(p).getCivID() == civID);
	}

	private static void give(int fromCivID, int toCivID, int gold, List<Integer> provinces) {
		civ(fromCivID).setMoney(civ(fromCivID).getMoney() - gold);
		civ(toCivID).setMoney(civ(toCivID).getMoney() + gold);
		for(int provinceID : provinces) {
			prov(provinceID).setCivID(toCivID, false);
		}
	}

	private static boolean free(int lordCivID, int vassalCivID) {
		if(lordCivID == vassalCivID || civ(vassalCivID).getPuppetOfCivID() != lordCivID) {
			return false;
		}
		civ(vassalCivID).setPuppetOfCivID(vassalCivID);
		return true;
	}

	// The civ joins the war on the side of its ally.
	private static void joinSide(int civID, int allyCivID, int warID) {
		if(warID >= 0 && warID < CFG.game.iWarsSize && civID != allyCivID) {
			War_GameData war = CFG.game.lWars.get(warID);
			if(war.lAggressors.contains(allyCivID) || war.lDefenders.contains(allyCivID)) {
				CFG.game.joinWar(civID, (war.lAggressors.contains(allyCivID) ? war.lDefenders : war.lAggressors).get(0), warID);
			}
		}
	}

	private static PeaceTreaty_GameData treaty(String key) {
		for(PeaceTreaty_GameData treaty : CFG.game.lPeaceTreaties) {
			if(treaty.sKey != null && treaty.sKey.equals(key)) {
				return treaty;
			}
		}
		return null;
	}

	protected static final void receivedMessage(int fromCivID, int toCivID, String text) {
		propose("Message", fromCivID, toCivID, 0, text);
	}

	// Alliance
	protected static final void sendAllianceProposal(int fromCivID, int toCivID) { propose("AllianceProposal", fromCivID, toCivID, 0, null); }
	protected static final void declineAllianceProposal(int civID, int fromCivID) { answer("AllianceProposal", false, civID, fromCivID); }

	// Both join the sender's alliance, else the receiver's, else a new one named after the sender.
	protected static final void acceptAllianceProposal(int civID, int fromCivID) {
		if(civID == fromCivID) {
			return;
		}
		int allianceID = civ(fromCivID).getAllianceID() > 0 ? civ(fromCivID).getAllianceID() : civ(civID).getAllianceID();
		if(allianceID == 0) {
			CFG.game.getAlliances().add(new Alliance(civ(fromCivID).getCivName()));
			allianceID = CFG.game.getAlliances().size() - 1;
		}
		for(int id : new int[] {civID, fromCivID}) {
			if(civ(id).getAllianceID() != allianceID) {
				leaveAlliance(id);
				CFG.game.getAlliance(allianceID).addCivilization(id);
			}
		}
		answer("AllianceProposal", true, civID, fromCivID);
	}

	protected static final void leaveAlliance(int civID) {
		if(civ(civID).getAllianceID() > 0) {
			CFG.game.getAlliance(civ(civID).getAllianceID()).removeCivilization(civID);
		}
	}

	protected static final void kickFromAlliance(int civID, int byCivID) {
		if(civID != byCivID && civ(civID).getAllianceID() > 0 && civ(civID).getAllianceID() == civ(byCivID).getAllianceID()) {
			leaveAlliance(civID);
			propose("KickedFromAlliance", byCivID, civID, 0, null);
		}
	}

	// Wars
	protected static final void joinAWar(int whichCivSideID, int jointCivID, int warID) { joinSide(jointCivID, whichCivSideID, warID); }
	protected static final void sendCallToArms(int fromCivID, int toCivID, int warID) { propose("CallToArms", fromCivID, toCivID, warID, null); }
	protected static final void declineCallToArms(int civID, int fromCivID, int warID) { answer("CallToArms", false, civID, fromCivID); }

	protected static final void acceptCallToArms(int civID, int fromCivID, int warID) {
		joinSide(civID, fromCivID, warID);
		answer("CallToArms", true, civID, fromCivID);
	}

	// The treaty waits in the game for an answer from the other side.
	protected static final void sendPeaceTreaty(boolean fromAggressors, int fromCivID, PeaceTreaty_GameData treaty) {
		treaty.iFromCivID = fromCivID;
		CFG.game.lPeaceTreaties.add(treaty);
		for(int civID : fromAggressors ? treaty.lDefenders : treaty.lAggressors) {
			propose("PeaceTreaty", fromCivID, civID, 0, treaty);
		}
	}

	// The war ends with truces between the sides and the provinces go to their new owners.
	protected static final void acceptPeaceTreaty(int civID, String key) {
		PeaceTreaty_GameData treaty = treaty(key);
		if(treaty == null || !(treaty.lAggressors.contains(treaty.iFromCivID) ? treaty.lDefenders : treaty.lAggressors).contains(civID)) {
			return;
		}
		CFG.game.whitePeace(treaty.lAggressors.get(0), treaty.lDefenders.get(0));
		for(int aggressor : treaty.lAggressors) {
			for(int defender : treaty.lDefenders) {
				civ(aggressor).setTruce(defender, Game_Action.TRUCE_TURNS);
				civ(defender).setTruce(aggressor, Game_Action.TRUCE_TURNS);
			}
		}
		treaty.lProvinces.forEach((provinceID, ownerCivID) -> prov(provinceID).setCivID(ownerCivID, false));
		CFG.game.lPeaceTreaties.remove(treaty);
		answer("PeaceTreaty", true, civID, treaty.iFromCivID);
	}

	protected static final void declinePeaceTreaty(int civID, String key) {
		PeaceTreaty_GameData treaty = treaty(key);
		if(treaty != null) {
			CFG.game.lPeaceTreaties.remove(treaty);
			answer("PeaceTreaty", false, civID, treaty.iFromCivID);
		}
	}

	// Plans of war on onCivID in turns; the sender pays the gold to the receiver who accepts.
	protected static final void sendPrepareForWar(int fromCivID, int toCivID, int onCivID, int turns, int gold) {
		propose("PrepareForWar", fromCivID, toCivID, turns, new int[] {onCivID, gold});
	}

	protected static final void acceptPrepareForWar(int civID, int fromCivID, int onCivID, int turns, int gold) {
		for(int id : new int[] {civID, fromCivID}) {
			Civilization_GameData.Plans plans = civ(id).civGameData.civPlans;
			plans.warPreparations.add(new Civilization_GameData.WarPreparation(onCivID, turns));
			plans.iWarPreparationsSize = plans.warPreparations.size();
		}
		if(has(fromCivID, gold, List.of())) {
			give(fromCivID, civID, gold, List.of());
		}
		answer("PrepareForWar", true, civID, fromCivID);
	}

	protected static final void declinePrepareForWar(int civID, int fromCivID, int onCivID, int turns, int gold) { answer("PrepareForWar", false, civID, fromCivID); }

	// Everyone thinks worse of the aggressor.
	protected static final void worldRecations(int value, int aggressor, int defender) {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			if(i != aggressor && i != defender) {
				relation(i, aggressor, -value);
			}
		}
	}

	// The defender's friends lose half their liking of it in their relation with the aggressor.
	protected static final void updateFriendlyCiv(int aggressor, int defender) {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			if(i != aggressor && i != defender && CFG.game.getCivRelation_OfCivB(i, defender) > 0) {
				relation(i, aggressor, -CFG.game.getCivRelation_OfCivB(i, defender) / 2);
			}
		}
	}

	protected static final void decreaseRelation(int civA, int civB, int value) {
		relation(civA, civB, -value);
		relation(civB, civA, -value);
	}

	// Pacts for the given turns
	protected static final void sendNonAggressionProposal(int fromCivID, int toCivID, int turns) { propose("NonAggressionPact", fromCivID, toCivID, turns, null); }
	protected static final void declineNonAggressionPact(int civID, int fromCivID, int turns) { answer("NonAggressionPact", false, civID, fromCivID); }

	protected static final void acceptNonAggressionPact(int civID, int fromCivID, int turns) {
		civ(civID).setNonAggressionPact(fromCivID, turns);
		civ(fromCivID).setNonAggressionPact(civID, turns);
		answer("NonAggressionPact", true, civID, fromCivID);
	}

	protected static final void sendDefensivePactProposal(int fromCivID, int toCivID, int turns) { propose("DefensivePact", fromCivID, toCivID, turns, null); }
	protected static final void declineDefensivePact(int civID, int fromCivID, int turns) { answer("DefensivePact", false, civID, fromCivID); }

	protected static final void acceptDefensivePact(int civID, int fromCivID, int turns) {
		civ(civID).setDefensivePact(fromCivID, turns);
		civ(fromCivID).setDefensivePact(civID, turns);
		answer("DefensivePact", true, civID, fromCivID);
	}

	// The sender asks the receiver to guarantee its independence.
	protected static final void sendGuaranteeIndependence_AskProposal(int fromCivID, int toCivID, int turns) { propose("GuaranteeIndependence_Ask", fromCivID, toCivID, turns, null); }
	protected static final void declineGuaranteeIndependence_Ask(int civID, int fromCivID, int turns) { answer("GuaranteeIndependence_Ask", false, civID, fromCivID); }

	protected static final void acceptGuaranteeIndependence_Ask(int civID, int fromCivID, int turns) {
		civ(civID).setGuarantee(fromCivID, turns);
		answer("GuaranteeIndependence_Ask", true, civID, fromCivID);
	}

	// militaryAccess of a civ: the civs whose land its armies may cross. Ask: the sender wants to cross the receiver's land.
	protected static final void sendMilitaryAccess_AskProposal(int fromCivID, int toCivID, int turns) { propose("MilitaryAccess_Ask", fromCivID, toCivID, turns, null); }
	protected static final void declineMilitaryAccess_Ask(int civID, int fromCivID, int turns) { answer("MilitaryAccess_Ask", false, civID, fromCivID); }

	protected static final void acceptMilitaryAccess_Ask(int civID, int fromCivID, int turns) {
		civ(fromCivID).setMilitaryAccess(civID, turns);
		answer("MilitaryAccess_Ask", true, civID, fromCivID);
	}

	// Give: the sender lets the receiver cross its land.
	protected static final void sendMilitaryAccess_GiveProposal(int fromCivID, int toCivID, int turns) { propose("MilitaryAccess_Give", fromCivID, toCivID, turns, null); }

	protected static final void acceptMilitaryAccess_Give(int civID, int fromCivID, int turns) {
		civ(civID).setMilitaryAccess(fromCivID, turns);
		answer("MilitaryAccess_Give", true, civID, fromCivID);
	}

	// Vassals: the sender offers to take the receiver as its vassal, paying it the gold.
	protected static final void sendOfferVasalizationProposal(int fromCivID, int toCivID, int gold) { propose("OfferVasalization", fromCivID, toCivID, gold, null); }
	protected static final void declineOfferVasalization(int civID, int fromCivID, int gold) { answer("OfferVasalization", false, civID, fromCivID); }

	protected static final void acceptOfferVasalization(int civID, int fromCivID, int gold) {
		if(civID == fromCivID || civ(fromCivID).getPuppetOfCivID() == civID) {
			return;
		}
		civ(civID).setPuppetOfCivID(fromCivID);
		CFG.historyManager.addHistoryLog(new HistoryLog_IsVassal(civID, fromCivID));
		if(has(fromCivID, gold, List.of())) {
			give(fromCivID, civID, gold, List.of());
		}
		answer("OfferVasalization", true, civID, fromCivID);
	}

	protected static final void liberateAVassal(int lordCivID, int vassalCivID) {
		if(free(lordCivID, vassalCivID)) {
			propose("LiberateAVassal", lordCivID, vassalCivID, 0, null);
		}
	}

	// The vassal leaves its lord and the lord hears of it.
	protected static final void declarationOfIndependeceByVassal(int lordCivID, int vassalCivID) {
		if(free(lordCivID, vassalCivID)) {
			propose("DeclarationOfIndependence", vassalCivID, lordCivID, 0, null);
		}
	}

	// The lord lets the vassal go in peace.
	protected static final void vassalDeclareIndependence_Fine(int lordCivID, int vassalCivID) {
		free(lordCivID, vassalCivID);
		answer("DeclarationOfIndependence", true, lordCivID, vassalCivID);
	}

	// Union: the sender's provinces, armies and money go to the receiver.
	protected static final void sendUnionProposal(int fromCivID, int toCivID) { propose("UnionProposal", fromCivID, toCivID, 0, null); }
	protected static final void declineUnionProposal(int civID, int fromCivID) { answer("UnionProposal", false, civID, fromCivID); }

	protected static final void acceptUnionProposal(int civID, int fromCivID) {
		if(civID == fromCivID || civID <= 0) {
			return;
		}
		Civilization from = civ(fromCivID);
		while(from.getNumOfProvinces() > 0) {
			Province province = prov(from.getProvinceID(0));
			province.updateArmy(civID, province.getArmyCivID(civID) + province.getArmyCivID(fromCivID));
			province.updateArmy(fromCivID, 0);
			province.setCivID(civID, province.isOccupied());
		}
		give(fromCivID, civID, (int) Math.min(Integer.MAX_VALUE, Math.max(0, from.getMoney())), List.of());
		leaveAlliance(fromCivID);
		answer("UnionProposal", true, civID, fromCivID);
	}

	// Money and provinces
	// The gift's money moves when it is sent; a decline gives it back.
	protected static final void sendGift(int fromCivID, int toCivID, int gold) {
		if(fromCivID != toCivID && has(fromCivID, gold, List.of())) {
			give(fromCivID, toCivID, gold, List.of());
			propose("Gift", fromCivID, toCivID, gold, null);
		}
	}

	protected static final void acceptGift(int civID, int fromCivID, int gold) { answer("Gift", true, civID, fromCivID); }

	protected static final void declineGift(int civID, int fromCivID, int gold) {
		if(has(civID, gold, List.of())) {
			give(civID, fromCivID, gold, List.of());
		}
		answer("Gift", false, civID, fromCivID);
	}

	protected static final void sendTradeRequest(int fromCivID, int toCivID, TradeRequest_GameData trade) { propose("TradeRequest", fromCivID, toCivID, 0, trade); }
	protected static final void declineTradeRequest(int civID, int fromCivID, TradeRequest_GameData trade) { answer("TradeRequest", false, civID, fromCivID); }

	// Both sides give what the request says, or nothing moves.
	protected static final void acceptTradeRequest(int civID, int fromCivID, TradeRequest_GameData trade) {
		if(civID != fromCivID && has(fromCivID, trade.iGold_From, trade.lProvinces_From) && has(civID, trade.iGold_To, trade.lProvinces_To)) {
			give(fromCivID, civID, trade.iGold_From, trade.lProvinces_From);
			give(civID, fromCivID, trade.iGold_To, trade.lProvinces_To);
		}
		answer("TradeRequest", true, civID, fromCivID);
	}

	protected static final void sendUltimatum(int fromCivID, int toCivID, Ultimatum_GameData demands, int turns) { propose("Ultimatum", fromCivID, toCivID, turns, demands); }
	protected static final void refuseUltimatum(int civID, int fromCivID, Ultimatum_GameData demands) { answer("Ultimatum", false, civID, fromCivID); }

	protected static final void acceptUltimatum(int civID, int fromCivID, Ultimatum_GameData demands) {
		if(civID != fromCivID && has(civID, demands.iGold, demands.lProvinces)) {
			give(civID, fromCivID, demands.iGold, demands.lProvinces);
			if(demands.bVassal && civ(fromCivID).getPuppetOfCivID() != civID) {
				civ(civID).setPuppetOfCivID(fromCivID);
			}
		}
		answer("Ultimatum", true, civID, fromCivID);
	}

	// The sender offers the control of a province it holds to the receiver.
	protected static final void sendTransferControl(int fromCivID, int toCivID, int provinceID) { propose("TransferControl", fromCivID, toCivID, provinceID, null); }
	protected static final void declineTransferControl(int civID, int fromCivID, int provinceID) { answer("TransferControl", false, civID, fromCivID); }

	protected static final void acceptTransferControl(int civID, int fromCivID, int provinceID) {
		Province province = prov(provinceID);
		if(civID > 0 && province.getCivID() == fromCivID) {
			province.setCivID(civID, province.getTrueOwnerOfProvince() != civID);
		}
		answer("TransferControl", true, civID, fromCivID);
	}

	// Money now; the debt grows by the interest for each turn of the loan.
	protected static final void takeLoan(int civID, int gold, int turns) {
		if(civID > 0 && gold > 0 && turns > 0) {
			civ(civID).setMoney(civ(civID).getMoney() + gold);
			civ(civID).civGameData.iLoan += gold + (long) gold * turns * LOAN_INTEREST / 100;
		}
	}

	protected static final void repayLoan(int civID, int gold) {
		long repaid = Math.min(gold, civ(civID).civGameData.iLoan);
		if(repaid > 0 && pay(civID, repaid)) {
			civ(civID).civGameData.iLoan -= repaid;
		}
	}

	protected static final void invest(int provinceID, int civID, int gold) {
		if(gold > 0 && payFor(provinceID, civID, gold)) {
			prov(provinceID).saveProvinceData.iEconomy += gold / 10;
		}
	}

	protected static final void investDevelopment(int provinceID, int civID, int gold) {
		if(gold > 0 && payFor(provinceID, civID, gold)) {
			prov(provinceID).saveProvinceData.fDevelopment += gold / 1000.0f;
		}
	}

	protected static final void addFestival(int provinceID, int civID) {
		if(!prov(provinceID).saveProvinceData.bFestival && payFor(provinceID, civID, COST_OF_FESTIVAL)) {
			prov(provinceID).saveProvinceData.bFestival = true;
		}
	}

	protected static final void addAssimilate(int provinceID, int civID, int turns) {
		if(turns > 0 && payFor(provinceID, civID, (long) turns * COST_OF_ASSIMILATION_TURN)) {
			prov(provinceID).saveProvinceData.iAssimilateTurns += turns;
		}
	}

	// The occupier takes gold from the province, at most a tenth of its people, and its development falls.
	protected static final void plunderProvince(int provinceID, int civID, int gold) {
		Province province = prov(provinceID);
		int taken = Math.min(gold, province.getPopulationData().getPopulation() / 10);
		if(civID > 0 && taken > 0 && province.getCivID() == civID && province.isOccupied()) {
			civ(civID).setMoney(civ(civID).getMoney() + taken);
			province.saveProvinceData.fDevelopment = Math.max(0.0f, province.saveProvinceData.fDevelopment - taken / 1000.0f);
		}
	}

	// The civ pays the gold and the revolutionary risk of onCivID's province rises.
	protected static final void supportRebels(int civID, int onCivID, int provinceID, int gold) {
		if(civID != onCivID && gold > 0 && prov(provinceID).getCivID() == onCivID && pay(civID, gold)) {
			prov(provinceID).setRevolutionaryRisk(Math.min(1.0f, prov(provinceID).getRevolutionaryRisk() + gold / 1000.0f));
		}
	}

	// A neighbouring land province that no one holds becomes the civ's, with its core.
	protected static final void colonizeWastelandProvince(int provinceID, int civID) {
		Province province = prov(provinceID);
		if(civID > 0 && !province.getSeaProvince() && province.getCivID() == 0 && Game_Calendar.ENABLE_COLONIZATION
				&& province.getNeighboringProvinces().stream().anyMatch(p -> prov(p).getCivID() == civID) && pay(civID, COST_OF_COLONIZATION)) {
			province.setCivID(civID, false);
			province.getCore().addNewCore(civID, Game_Calendar.TURN_ID);
		}
	}

	protected static final void civilizeCiv(int civID) {
		int ideologyID = CFG.ideologiesManager.getIdeology(civ(civID).getIdeologyID()).CAN_BECOME_CIVILIZED;
		if(ideologyID >= 0) {
			civ(civID).setIdeologyID(ideologyID);
		}
	}

	// Only to a civilized government; a tribal civ becomes civilized first.
	protected static final void changeGovernmentType(int civID, int ideologyID) {
		if(CFG.ideologiesManager.getIdeology(civ(civID).getIdeologyID()).CAN_BECOME_CIVILIZED < 0 && CFG.ideologiesManager.getIdeology(ideologyID).CAN_BECOME_CIVILIZED < 0) {
			civ(civID).setIdeologyID(ideologyID);
		}
	}
}
