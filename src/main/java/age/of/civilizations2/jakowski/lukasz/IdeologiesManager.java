package age.of.civilizations2.jakowski.lukasz;

import java.util.List;

// Governments: a tag ending in a government's extra letter is a civ under that government.
class IdeologiesManager {
	private final List<Ideology> lIdeologies = List.of(new Ideology("", -1), new Ideology("r", -1), new Ideology("t", 0));

	protected final Ideology getIdeology(int i) { return lIdeologies.get(i); }

	protected final int getIdeologyID(String tag) {
		for(int i = 1; i < lIdeologies.size(); i++) {
			if(tag.length() > 3 && tag.endsWith(lIdeologies.get(i).getExtraTag())) {
				return i;
			}
		}
		return 0;
	}

	protected final String getRealTag(String tag) {
		return tag.substring(0, tag.length() - getIdeology(getIdeologyID(tag)).getExtraTag().length());
	}

	static class Ideology {
		private final String sExtraTag;
		// The government a tribal civ takes when it becomes civilized; -1 for civilized ones.
		protected final int CAN_BECOME_CIVILIZED;

		protected Ideology(String extraTag, int canBecomeCivilized) {
			sExtraTag = extraTag;
			CAN_BECOME_CIVILIZED = canBecomeCivilized;
		}

		protected final String getExtraTag() { return sExtraTag; }
	}
}
