/*
 * Holds one civ's state: identity, ideology, capital, alliance and lord, economy settings,
 * relations, pacts, owned provinces and pending recruits. Relations and pacts are kept for each
 * other civ ID, and pacts count down through updatePacts. The province and region lists are
 * transient, so readResolve gives a loaded civ empty ones; the pact maps are transient too and
 * made by buildDiplomacy. Changing the lord also updates the old and new lords' vassal lists.
 * Recruiting pays at once but adds troops only when updateRecruitArmy runs.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Civilization implements Serializable {
	private static final long serialVersionUID = 1L;

	private int iCivID;
	private String sCivTag;
	private String sCivName;
	private int iIdeologyID;
	/**
	 * -1 means no capital; removeProvince falls back to it when the last province goes.
	 */
	private int iCapitalProvinceID = -1;
	/**
	 * 0 means no alliance; Alliance.removeCivilization sets it back to 0.
	 */
	private int iAllianceID = 0;
	/**
	 * Equal to the civ's own ID when it has no lord; the constructor starts it that way.
	 */
	private int iPuppetOfCivID;
	private float fVassalLiberityDesire = 0.0f;
	private float fTechnologyLevel = 1.0f;
	private long iMoney = 0;
	private int iMovePoints = 0;
	private int iDiplomacyPoints = 0;
	private int iNumOfUnits = 0;
	private float fSpendings_Goods = 0.2f, fSpendings_Investments = 0.1f, fSpendings_Research = 0.2f, fTaxationLevel = 0.5f;
	private int iHappiness = 75;
	// Armies ordered to be recruited: province, amount; they join at the next turn.
	protected final List<int[]> lRecruitArmy = new ArrayList<>();
	protected final Civilization_GameData civGameData = new Civilization_GameData();
	private final Civilization_Diplomacy_GameData diplomacyData = new Civilization_Diplomacy_GameData();
	/**
	 * Relation toward each other civ ID, kept in -100..100 by setRelation; a missing entry reads
	 * as 0.
	 */
	private final HashMap<Integer, Float> relations = new HashMap<>();
	// Pacts in turns left, by the other civ; they travel apart from the civ (Save_GameData_3) and
	// buildDiplomacy makes them anew.
	protected transient HashMap<Integer, Integer> nonAggressionPacts, defensivePacts, guarantees, militaryAccess, truces;
	private transient List<Integer> lProvinces = new ArrayList<>();
	private transient List<CivRegion> lCivRegions = new ArrayList<>();

	protected Civilization(String tag, int civID) {
		sCivTag = tag;
		iCivID = civID;
		iPuppetOfCivID = civID;
		sCivName = CFG.langManager.getCiv(CFG.ideologiesManager.getRealTag(tag));
		iIdeologyID = CFG.ideologiesManager.getIdeologyID(tag);
		// Needed here because the pact maps are transient and start null; passing true also clears
		// relations.
		buildDiplomacy(true);
	}

	private Object readResolve() {
		// Transient fields come back null after deserialization, so the lists are made anew, and
		// they start empty.
		lProvinces = new ArrayList<>();
		lCivRegions = new ArrayList<>();
		return this;
	}

	protected final void buildDiplomacy(boolean withRelations) {
		nonAggressionPacts = new HashMap<>();
		defensivePacts = new HashMap<>();
		guarantees = new HashMap<>();
		militaryAccess = new HashMap<>();
		truces = new HashMap<>();
		// With false, relations stay and only the pacts are reset.
		if(withRelations) {
			relations.clear();
		}
	}

	protected final int getCivID() { return iCivID; }
	protected final void setCivID(int civID) { iCivID = civID; }
	protected final String getCivTag() { return sCivTag; }
	protected final String getCivName() { return sCivName; }
	protected final void setCivName(String name) { sCivName = name; }
	protected final int getIdeologyID() { return iIdeologyID; }
	protected final void setIdeologyID(int ideologyID) { iIdeologyID = ideologyID; }
	protected final int getCapitalProvinceID() { return iCapitalProvinceID; }
	protected final void setCapitalProvinceID(int provinceID) { iCapitalProvinceID = provinceID; }
	protected final int getAllianceID() { return iAllianceID; }
	protected final void setAllianceID(int allianceID) { iAllianceID = allianceID; }
	protected final int getPuppetOfCivID() { return iPuppetOfCivID; }

	// The lord keeps the list of its vassals.
	protected final void setPuppetOfCivID(int civID) {
		// The old lord drops this civ first; when the civ was its own lord, this only removes a
		// vassal entry that is not there.
		CFG.game.getCiv(iPuppetOfCivID).civGameData.removeVassal(iCivID);
		iPuppetOfCivID = civID;
		// Setting the lord to the civ itself frees it without adding it to any vassal list.
		if(civID != iCivID) {
			CFG.game.getCiv(civID).civGameData.addVassal(iCivID);
		}
	}

	protected final void setVassalLiberityDesire(float desire) { fVassalLiberityDesire = desire; }
	/**
	 * True when the multiplayer manager's selected countries hold this civ's ID.
	 */
	protected final boolean getControlledByPlayer() { return CFG.manager.selectedCountries.contains(iCivID); }
	protected final float getTechnologyLevel() { return fTechnologyLevel; }
	protected final void setTechnologyLevel(float level) { fTechnologyLevel = level; }
	protected final long getMoney() { return iMoney; }
	protected final void setMoney(long money) { iMoney = money; }
	protected final void setMovePoints(int movePoints) { iMovePoints = movePoints; }
	protected final void setDiplomacyPoints(int points) { iDiplomacyPoints = points; }
	protected final int getNumOfUnits() { return iNumOfUnits; }
	protected final int getHappiness() { return iHappiness; }
	/**
	 * Kept in 0..100: 120 becomes 100 and -5 becomes 0.
	 */
	protected final void setHappiness(int happiness) { iHappiness = Math.max(0, Math.min(100, happiness)); }
	protected final float getSpendings_Goods() { return fSpendings_Goods; }
	protected final void setSpendings_Goods(float value) { fSpendings_Goods = value; }
	protected final float getSpendings_Investments() { return fSpendings_Investments; }
	protected final void setSpendings_Investments(float value) { fSpendings_Investments = value; }
	protected final float getSpendings_Research() { return fSpendings_Research; }
	protected final void setSpendings_Research(float value) { fSpendings_Research = value; }
	protected final float getTaxationLevel() { return fTaxationLevel; }
	protected final void setTaxationLevel(float value) { fTaxationLevel = value; }
	protected final Civilization_Diplomacy_GameData getCivilization_Diplomacy_GameData() { return diplomacyData; }

	protected final float getRelation(int civID) { return relations.getOrDefault(civID, 0.0f); }
	protected final void setRelation(int civID, float value) { relations.put(civID, Math.max(-100.0f, Math.min(100.0f, value))); }

	protected final void setNonAggressionPact(int civID, int turns) { setPact(nonAggressionPacts, civID, turns); }
	protected final void setDefensivePact(int civID, int turns) { setPact(defensivePacts, civID, turns); }
	protected final void setGuarantee(int civID, int turns) { setPact(guarantees, civID, turns); }
	protected final void setMilitaryAccess(int civID, int turns) { setPact(militaryAccess, civID, turns); }
	protected final void setTruce(int civID, int turns) { setPact(truces, civID, turns); }

	private static void setPact(HashMap<Integer, Integer> pacts, int civID, int turns) {
		// Zero or fewer turns ends the pact instead of storing it.
		if(turns > 0) {
			pacts.put(civID, turns);
		} else {
			pacts.remove(civID);
		}
	}

	// One turn passes for every pact.
	protected final void updatePacts() {
		for(HashMap<Integer, Integer> pacts : List.of(nonAggressionPacts, defensivePacts, guarantees, militaryAccess, truces)) {
			// Every count drops by one first, then counts at 0 or below are removed, so a pact
			// with 1 turn left ends on this call and one with 3 keeps 2.
			pacts.replaceAll((civID, turns) -> turns - 1);
			pacts.values().removeIf(turns -> turns <= 0);
		}
	}

	protected final int getNumOfProvinces() { return lProvinces.size(); }
	protected final int getProvinceID(int i) { return lProvinces.get(i); }

	protected final void addProvince_Just(int provinceID) {
		// A province already listed is not added twice.
		if(!lProvinces.contains(provinceID)) {
			lProvinces.add(provinceID);
		}
	}

	protected final void removeProvince(int provinceID) {
		lProvinces.remove((Integer) provinceID);
		if(iCapitalProvinceID == provinceID) {
			// When the capital is lost it moves to the first remaining province, or to -1 if none
			// is left.
			iCapitalProvinceID = lProvinces.isEmpty() ? -1 : lProvinces.get(0);
		}
	}

	protected final int getCivRegionsSize() { return lCivRegions.size(); }
	protected final CivRegion getCivRegion(int i) { return lCivRegions.get(i); }
	protected final void buildRegroupLines_AfterLoading() {}

	protected final void buildNumOfUnits() {
		iNumOfUnits = 0;
		for(int i = 0; i < CFG.game.getProvincesSize(); i++) {
			// Sums this civ's army over every province in the game, not only the ones it owns.
			iNumOfUnits += CFG.game.getProvince(i).getArmyCivID(iCivID);
		}
	}

	// The army is ordered and paid now and joins the province's army at the next turn.
	protected final void recruitArmy(int provinceID, int army) {
		// Needs a positive army, enough money and ownership of the province; the long casts keep
		// army × cost from overflowing int.
		if(army > 0 && iMoney >= (long) army * Game_Action.COST_OF_UNIT && CFG.game.getProvince(provinceID).getCivID() == iCivID) {
			iMoney -= (long) army * Game_Action.COST_OF_UNIT;
			lRecruitArmy.add(new int[] {provinceID, army});
		}
	}

	protected final void updateRecruitArmy() {
		for(int[] recruit : lRecruitArmy) {
			Province province = CFG.game.getProvince(recruit[0]);
			// An order for a province the civ no longer owns adds no troops, and its money stays
			// spent.
			if(province.getCivID() == iCivID) {
				province.updateArmy(iCivID, province.getArmyCivID(iCivID) + recruit[1]);
			}
		}
		// All orders are cleared after one pass, whether or not they were applied.
		lRecruitArmy.clear();
	}
}
