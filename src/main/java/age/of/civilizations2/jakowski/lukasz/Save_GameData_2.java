/*
 * buildData takes a shallow copy of the game's civilization list; the Civilization objects
 * themselves stay shared.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The civilizations.
class Save_GameData_2 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<Civilization> lCivsData;

	protected final void buildData() {
		lCivsData = new ArrayList<>(CFG.game.lCivs);
	}
}
