/*
 * A map province. Its ID, sea flag and neighbours are fixed when it is created. Owner, true owner,
 * core, population, revolutionary risk and armies live in saveProvinceData. setCivID keeps each
 * civ's province list in line with the owner, and an owner that differs from the true owner means
 * occupation. Armies are stored by civ ID, and an entry is removed rather than kept at zero.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class Province {
	private final int iProvinceID;
	private final boolean seaProvince;
	private final List<Integer> lNeighboringProvinces;
	protected SaveProvinceData saveProvinceData = new SaveProvinceData();
	protected float iIncome_Taxation = 1.0f;
	protected float iIncome_Production = 1.0f;
	protected float iAdministrationCost = 0.0f;

	protected Province(int provinceID, boolean sea, List<Integer> neighbors) {
		iProvinceID = provinceID;
		seaProvince = sea;
		// The neighbour list is copied, so later changes to the caller's list do not reach the
		// province.
		lNeighboringProvinces = new ArrayList<>(neighbors);
	}

	protected final int getProvinceID() { return iProvinceID; }
	protected final boolean getSeaProvince() { return seaProvince; }
	protected final boolean isNeighbor(int provinceID) { return lNeighboringProvinces.contains(provinceID); }
	protected final List<Integer> getNeighboringProvinces() { return lNeighboringProvinces; }
	protected final int getCivID() { return saveProvinceData.iCivID; }
	protected final int getTrueOwnerOfProvince() { return saveProvinceData.iTrueOwnerOfProvince; }
	protected final void setTrueOwnerOfProvince(int civID) { saveProvinceData.iTrueOwnerOfProvince = civID; }
	protected final boolean isOccupied() { return getCivID() != getTrueOwnerOfProvince(); }
	/**
	 * Only a province owned by a civ above 0 can be a capital, and then only if it matches that
	 * civ's capital province ID.
	 */
	protected final boolean getIsCapital() { return getCivID() > 0 && CFG.game.getCiv(getCivID()).getCapitalProvinceID() == iProvinceID; }
	protected final SaveProvinceData.Core getCore() { return saveProvinceData.core; }
	protected final SaveProvinceData.Population getPopulationData() { return saveProvinceData.population; }
	protected final float getRevolutionaryRisk() { return saveProvinceData.fRevolutionaryRisk; }
	protected final void setRevolutionaryRisk(float risk) { saveProvinceData.fRevolutionaryRisk = risk; }

	// The owner moves the province between the civs' lists; the second argument marks a
	// conquest, which leaves the true owner as it was.
	protected final void setCivID(int civID, boolean occupied) {
		// Only civ IDs above 0 have a province list to update. The old owner drops the province
		// before the new owner gains it.
		if(getCivID() > 0) {
			CFG.game.getCiv(getCivID()).removeProvince(iProvinceID);
		}
		saveProvinceData.iCivID = civID;
		// For example, if civ 3 takes civ 5's province with occupied set to true, the owner
		// becomes 3 and the true owner stays 5, so isOccupied returns true.
		if(!occupied) {
			saveProvinceData.iTrueOwnerOfProvince = civID;
		}
		if(civID > 0) {
			CFG.game.getCiv(civID).addProvince_Just(iProvinceID);
		}
	}

	// Army of the i-th civ with an army here; 0 is the owner's.
	protected final int getArmy(int i) {
		// For i above 0, the i-th key of the armies map is used, so the order follows that map's
		// iteration order.
		return i == 0 ? getArmyCivID(getCivID()) : getArmyCivID(new ArrayList<>(saveProvinceData.armies.keySet()).get(i));
	}

	protected final int getArmyCivID(int civID) {
		return saveProvinceData.armies.getOrDefault(civID, 0);
	}

	protected final void updateArmy(int army) {
		updateArmy(getCivID(), army);
	}

	protected final void updateArmy(int civID, int army) {
		// An army of 0 or less removes the civ's entry, and getArmyCivID then returns 0 for that
		// civ.
		if(army > 0) {
			saveProvinceData.armies.put(civID, army);
		} else {
			saveProvinceData.armies.remove(civID);
		}
	}

	protected final void updateDrawArmy() {}
	protected final void updateProvinceBorder() {}
}
