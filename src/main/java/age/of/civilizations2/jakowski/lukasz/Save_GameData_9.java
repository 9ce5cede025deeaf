/*
 * buildData copies the plague manager's list of running plague strings into a new list that later
 * changes leave alone.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The plagues.
class Save_GameData_9 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<String> lPlagues_INGAME;

	protected final void buildData() {
		lPlagues_INGAME = new ArrayList<>(CFG.plagueManager.lPlagues_INGAME);
	}
}
