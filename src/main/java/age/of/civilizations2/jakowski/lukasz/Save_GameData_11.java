/*
 * buildData copies the recorded event strings into a new list, a snapshot that later events leave
 * unchanged.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;

// The events that have happened.
class Save_GameData_11 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ArrayList<String> eventsGameData;

	protected final void buildData() {
		eventsGameData = new ArrayList<>(CFG.eventsManager.eventsGD);
	}
}
