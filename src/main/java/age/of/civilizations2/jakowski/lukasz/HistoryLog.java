package age.of.civilizations2.jakowski.lukasz;

// A line of the world's history: its kind is a language key.
class HistoryLog {
	protected final String sKind;
	protected final int iCivA, iCivB;
	protected int iTurnID;

	protected HistoryLog(String kind, int civA, int civB) {
		sKind = kind;
		iCivA = civA;
		iCivB = civB;
	}
}
