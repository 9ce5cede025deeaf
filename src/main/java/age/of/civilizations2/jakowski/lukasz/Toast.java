package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.graphics.Color;

// A short notice shown over the view for a while.
class Toast {
	private String sText = null;
	private long lShownAt = 0;
	private int iTimeInView = 0;

	protected void setInView(String text) {
		setInView(text, CFG.COLOR_TEXT_MODIFIER_NEUTRAL);
	}

	// The colour is drawing only; the default time applies until setTimeInView.
	protected void setInView(String text, Color color) {
		sText = text;
		lShownAt = System.currentTimeMillis();
		iTimeInView = 3000;
	}

	protected void setTimeInView(int ms) {
		iTimeInView = ms;
	}

	// The text while its time lasts, else null.
	protected String getText() {
		return System.currentTimeMillis() - lShownAt < iTimeInView ? sText : null;
	}
}
