/*
 * buildData takes a shallow copy of the game's war list; each War_GameData stays shared with the
 * game.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The wars.
class Save_GameData_7 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<War_GameData> lWars;

	protected final void buildData() {
		lWars = new ArrayList<>(CFG.game.lWars);
	}
}
