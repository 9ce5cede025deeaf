/*
 * Holds a civ's message box and the relations it is improving, with at most one improvement entry
 * for each other civ.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class Civilization_Diplomacy_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final MessageBox messageBox = new MessageBox();
	// Relations being improved: the other civ and the turns left.
	protected final List<int[]> lImproveRelations = new ArrayList<>();

	protected final void addImproveRelations(int civID, int withCivID, int turns) {
		// The old entry goes even when the new one is refused, so asking for itself or for zero
		// turns just cancels it.
		lImproveRelations.removeIf(improve -> improve[0] == withCivID);
		if(civID != withCivID && turns > 0) {
			lImproveRelations.add(new int[] {withCivID, turns});
		}
	}
}
