package age.of.civilizations2.jakowski.lukasz;

class Button_Menu_Classic extends MenuElement {
	// textPos is where the text is drawn in the button (drawing only).
	protected Button_Menu_Classic(String text, int textPos, int posX, int posY, int width, int height, boolean clickable) {
		super(text, posX, posY, width, height, clickable);
	}
}
