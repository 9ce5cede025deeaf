/*
 * Keeps one alliance's member civ IDs and each member's own alliance ID in step: adding sets the
 * civ's ID to this alliance's index in the game's list, and removing sets it back to 0.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Alliance implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final String sAllianceName;
	private final List<Integer> lCivs = new ArrayList<>();

	protected Alliance(String name) {
		sAllianceName = name;
	}

	protected final int getCivilizationsSize() { return lCivs.size(); }
	protected final int getCivilization(int i) { return lCivs.get(i); }

	protected final void addCivilization(int civID) {
		if(!lCivs.contains(civID)) {
			lCivs.add(civID);
		}
		CFG.game.getCiv(civID).setAllianceID(CFG.game.getAlliances().indexOf(this));
	}

	protected final void removeCivilization(int civID) {
		// The Integer cast makes this remove by value, not by position.
		lCivs.remove((Integer) civID);
		CFG.game.getCiv(civID).setAllianceID(0);
	}
}
