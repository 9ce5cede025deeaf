package age.of.civilizations2.jakowski.lukasz;

class SaveManager {
	// A game is going on that the player can go back to.
	protected static boolean gameCanBeContinued = false;
}
