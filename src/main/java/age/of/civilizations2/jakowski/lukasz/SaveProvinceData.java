/*
 * Holds one province's serializable state: owner ids, army per civ, building counters,
 * development, economy and turn counters, plus two nested holders for population by nationality
 * and for cores. Population keeps civ ids and head counts in two parallel lists. Each change
 * touches both lists at the same index, so they stay the same length. Totals sum the counts, and a
 * civ not listed counts as zero. Core maps each civ id to the turn id first recorded for it.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// The state of a province that travels with the turn update.
class SaveProvinceData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int iCivID = 0;
	protected int iTrueOwnerOfProvince = 0;
	// Army by civ.
	protected final LinkedHashMap<Integer, Integer> armies = new LinkedHashMap<>();
	protected final Population population = new Population();
	protected final Core core = new Core();
	protected float fRevolutionaryRisk = 0.0f;
	protected int iNumOfTurnsWithBalanceOnMinus = 0;
	protected int iFort, iTower, iPort, iFarm, iWorkshop, iLibrary, iArmoury, iSupply;
	protected float fDevelopment = 1.0f;
	// Economy bought by investment (a tenth of the gold invested).
	protected int iEconomy = 0;
	protected boolean bFestival = false;
	protected int iAssimilateTurns = 0;

	static class Population implements Serializable {
		private static final long serialVersionUID = 1L;
		private final List<Integer> lCivIDs = new ArrayList<>();
		private final List<Integer> lPopulation = new ArrayList<>();

		protected final int getNationalitiesSize() { return lCivIDs.size(); }
		protected final int getCivID(int i) { return lCivIDs.get(i); }
		protected final int getPopulationID(int i) { return lPopulation.get(i); }

		protected final int getPopulation() {
			int sum = 0;
			for(int population : lPopulation) {
				sum += population;
			}
			return sum;
		}

		protected final int getPopulationOfCivID(int civID) {
			int i = lCivIDs.indexOf(civID);
			return i < 0 ? 0 : lPopulation.get(i);
		}

		// A nationality with no people left is dropped.
		protected final void setPopulationOfCivID(int civID, int population) {
			// Example with civ ids [3, 5] and counts [100, 40]: setting civ 5 to 0 removes index 1
			// from both lists. Setting civ 7 to 20 appends to both, and setting civ 3 to 90
			// overwrites index 0. Setting an unlisted civ to 0 does nothing.
			int i = lCivIDs.indexOf(civID);
			if(population <= 0) {
				if(i >= 0) {
					lCivIDs.remove(i);
					lPopulation.remove(i);
				}
			} else if(i < 0) {
				lCivIDs.add(civID);
				lPopulation.add(population);
			} else {
				lPopulation.set(i, population);
			}
		}
	}

	static class Core implements Serializable {
		private static final long serialVersionUID = 1L;
		private final LinkedHashMap<Integer, Integer> cores = new LinkedHashMap<>();

		protected final boolean getHaveACore(int civID) { return cores.containsKey(civID); }
		protected final void addNewCore(int civID, int turnID) { cores.putIfAbsent(civID, turnID); }
	}
}
