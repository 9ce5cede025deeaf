package age.of.civilizations2.jakowski.lukasz;

// Victory conditions of the game.
class VicotryManager {
	protected static int VICTORY_CONTROL_PROVINCES_PERC = 75;
	protected static int VICTORY_LIMIT_OF_TURNS = 0;
	protected static boolean VICTORY_TECHNOLOGY = false;
}
