/*
 * buildData takes a shallow copy of the game's peace treaty list; each PeaceTreaty_GameData object
 * stays shared with the game.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The peace treaties being negotiated.
class Save_GameData_8 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<PeaceTreaty_GameData> lPeaceTreaties;

	protected final void buildData() {
		lPeaceTreaties = new ArrayList<>(CFG.game.lPeaceTreaties);
	}
}
