package age.of.civilizations2.jakowski.lukasz;

// The chosen entry of a row: the console marks it as active.
class Button_Menu_Active extends Button_Menu_Classic {
	protected Button_Menu_Active(String text, int textPos, int posX, int posY, int width, int height, boolean clickable) {
		super(text, textPos, posX, posY, width, height, clickable);
	}
}
