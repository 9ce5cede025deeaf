/*
 * buildData copies the empire list into a new ArrayList, so later changes to the manager's list do
 * not reach this snapshot.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;

// The empire.
class Save_GameData_10 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ArrayList<Integer> holyRomanEmpire_GameData;

	protected final void buildData() {
		holyRomanEmpire_GameData = new ArrayList<>(CFG.holyRomanEmpire_Manager.holyRomanEmpire);
	}
}
