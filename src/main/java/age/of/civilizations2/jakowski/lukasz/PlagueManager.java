package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class PlagueManager {
	// Plagues going on in the game, by name.
	protected List<String> lPlagues_INGAME = new ArrayList<>();
}
