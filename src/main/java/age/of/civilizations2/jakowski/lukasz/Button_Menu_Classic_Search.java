package age.of.civilizations2.jakowski.lukasz;

// The search field of a bar: its text is the typed search.
class Button_Menu_Classic_Search extends Button_Menu_Classic {
	protected Button_Menu_Classic_Search(String text, int textPos, int posX, int posY, int width, int height, boolean clickable) {
		super(text, textPos, posX, posY, width, height, clickable);
	}
}
