/*
 * Keeps a war as aggressor and defender lists of civ ids. isAtWar needs the two civs on opposite
 * sides. join adds an unlisted civ to the side opposite its enemy, and to the aggressors when the
 * enemy is on neither side.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class War_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final List<Integer> lAggressors = new ArrayList<>();
	protected final List<Integer> lDefenders = new ArrayList<>();

	protected War_GameData(int aggressor, int defender) {
		lAggressors.add(aggressor);
		lDefenders.add(defender);
	}

	protected final boolean isAtWar(int civA, int civB) {
		return lAggressors.contains(civA) && lDefenders.contains(civB) || lAggressors.contains(civB) && lDefenders.contains(civA);
	}

	// The civ takes the side opposite the enemy.
	protected final void join(int civID, int enemyCivID) {
		if(!lAggressors.contains(civID) && !lDefenders.contains(civID)) {
			(lAggressors.contains(enemyCivID) ? lDefenders : lAggressors).add(civID);
		}
	}
}
