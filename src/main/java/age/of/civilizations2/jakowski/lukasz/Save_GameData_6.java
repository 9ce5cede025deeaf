/*
 * buildData takes a shallow copy of the game's alliance list; the Alliance objects stay shared
 * with the game.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The alliances.
class Save_GameData_6 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<Alliance> lAlliances;

	protected final void buildData() {
		lAlliances = new ArrayList<>(CFG.game.getAlliances());
	}
}
