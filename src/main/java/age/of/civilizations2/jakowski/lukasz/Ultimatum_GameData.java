package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// What an ultimatum demands of the civ it is sent to.
class Ultimatum_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int iGold;
	protected final List<Integer> lProvinces = new ArrayList<>();
	protected boolean bVassal;
}
