package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;

// A message in a civilization's message box; its kind is a language key, e.g. a proposal that
// the receiver may accept or decline.
class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final String sKind;
	protected final int iFromCivID, iToCivID;
	protected final int iValue;
	protected final Serializable data;

	protected Message(String kind, int fromCivID, int toCivID, int value, Serializable data) {
		sKind = kind;
		iFromCivID = fromCivID;
		iToCivID = toCivID;
		iValue = value;
		this.data = data;
	}

	protected Message(String kind, int fromCivID, int toCivID) {
		this(kind, fromCivID, toCivID, 0, null);
	}

	protected String getText() {
		return CFG.langManager.get(sKind) + ": " + CFG.game.getCiv(iFromCivID).getCivName() + " - " + CFG.game.getCiv(iToCivID).getCivName()
			+ (iValue != 0 ? " (" + iValue + ")" : "") + (data instanceof String ? " " + data : "");
	}
}
