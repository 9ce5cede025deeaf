package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A trade: what the civ asking gives (From) and what the civ asked gives (To).
class TradeRequest_GameData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int iGold_From, iGold_To;
	protected final List<Integer> lProvinces_From = new ArrayList<>(), lProvinces_To = new ArrayList<>();
}
