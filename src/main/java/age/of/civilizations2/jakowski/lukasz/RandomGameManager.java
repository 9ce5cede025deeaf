package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

// The civs taken in the random game being set up, by tag.
class RandomGameManager {
	protected final List<String> lTakenTags = new ArrayList<>();

	protected final boolean isTagTaken(String tag) {
		return lTakenTags.contains(tag);
	}
}
