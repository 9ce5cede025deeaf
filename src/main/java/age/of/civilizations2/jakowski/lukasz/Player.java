package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class Player {
	private int iCivID = 0;
	// Whether the player has met each civ, by civ index.
	private final List<Boolean> lMetCivilizations = new ArrayList<>();

	protected final int getCivID() { return iCivID; }
	protected final void setCivID(int civID) { iCivID = civID; }
	protected final void addMetCivilization(boolean met) { lMetCivilizations.add(met); }
	// Drawing only.
	protected final void loadPlayersFlag() {}
}
