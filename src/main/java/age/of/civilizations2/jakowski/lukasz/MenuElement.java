/*
 * Base of a menu's entries. It keeps the text, position, size and whether the element can be
 * clicked, plus an optional click action and hover. The hover is built lazily: getHoverText calls
 * buildElementHover only while no hover exists, and returns null if that call still leaves none.
 */
package age.of.civilizations2.jakowski.lukasz;

abstract class MenuElement {
	private String sText;
	private int iPosX, iPosY, iWidth, iHeight;
	private boolean clickable;
	protected MenuElement_Hover_v2 menuElementHover = null;
	// What the default Menu.actionElement runs when this element is clicked.
	protected Runnable action = null;

	protected MenuElement(String text, int posX, int posY, int width, int height, boolean clickable) {
		this.sText = text;
		this.iPosX = posX;
		this.iPosY = posY;
		this.iWidth = width;
		this.iHeight = height;
		this.clickable = clickable;
	}

	// Builds menuElementHover when the hover is first needed; elements without a hover keep none.
	protected void buildElementHover() {
	}

	protected final String getHoverText() {
		if(menuElementHover == null) {
			buildElementHover();
		}
		// An element that never builds a hover calls buildElementHover again on every request,
		// because the field stays null.
		return menuElementHover == null ? null : menuElementHover.getText();
	}

	protected String getTextToDraw() {
		return sText;
	}

	protected String getText() {
		return sText;
	}

	protected void setText(String text) {
		this.sText = text;
	}

	protected int getPosX() {
		return iPosX;
	}

	protected void setPosX(int posX) {
		this.iPosX = posX;
	}

	protected int getWidth() {
		return iWidth;
	}

	protected void setWidth(int width) {
		this.iWidth = width;
	}

	protected boolean getClickable() {
		return clickable;
	}

	protected void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
