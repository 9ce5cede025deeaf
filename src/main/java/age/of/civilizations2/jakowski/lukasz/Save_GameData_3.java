/*
 * Flattens each civilization's five pact maps into lists of Pact pairs of civ id and value, one
 * CivDiploData per civ, ready to serialize. The loop starts at index 1, so the civ at index 0 gets
 * no entry and list position i holds civ i + 1. The ids and values are copied as ints, so later
 * pact changes do not reach the snapshot.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The pacts of the civilizations from index 1 on.
class Save_GameData_3 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<CivDiploData> lCivsDiploData;

	protected final void buildData() {
		lCivsDiploData = new ArrayList<>();
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			Civilization civ = CFG.game.getCiv(i);
			CivDiploData data = new CivDiploData();
			add(data.lNonAggressionPacts, civ.nonAggressionPacts);
			add(data.lDefensivePact, civ.defensivePacts);
			add(data.lGuarantee, civ.guarantees);
			add(data.lMilitirayAccess, civ.militaryAccess);
			add(data.lTruce, civ.truces);
			lCivsDiploData.add(data);
		}
	}

	private static void add(List<Pact> list, HashMap<Integer, Integer> pacts) {
		// Pairs follow the HashMap's iteration order, not any order by civ id.
		pacts.forEach((civID, turns) -> list.add(new Pact(civID, turns)));
	}

	static class CivDiploData implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final List<Pact> lNonAggressionPacts = new ArrayList<>(), lDefensivePact = new ArrayList<>(),
			lGuarantee = new ArrayList<>(), lMilitirayAccess = new ArrayList<>(), lTruce = new ArrayList<>();
	}

	static class Pact implements Serializable {
		private static final long serialVersionUID = 1L;
		protected final int id, iValue;

		protected Pact(int id, int value) {
			this.id = id;
			iValue = value;
		}
	}
}
