package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;

class EventsManager {
	// Events that have already happened in the game, by name.
	protected ArrayList<String> eventsGD = new ArrayList<>();
}
