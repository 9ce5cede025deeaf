package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// A peace treaty sent and not yet answered: the war's two sides and the provinces that change hands.
class PeaceTreaty_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String sKey;
	protected int iFromCivID;
	protected final List<Integer> lAggressors = new ArrayList<>(), lDefenders = new ArrayList<>();
	// Province -> its new owner.
	protected final LinkedHashMap<Integer, Integer> lProvinces = new LinkedHashMap<>();
}
