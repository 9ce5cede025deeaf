package age.of.civilizations2.jakowski.lukasz;

class Game_Calendar {
	protected static int TURN_ID = 1;
	protected static int TURNS_SINCE_LAST_WAR = 0;
	protected static int currentDay = 1, currentMonth = 1, currentYear = 1000;
	protected static int CURRENT_AGEID = 0;
	protected static boolean ENABLE_COLONIZATION = true;
	protected static boolean ENABLE_COLONIZATION_NEUTRAL_PROVINCES = true;
	protected static float COLONIZATION_TECH_LEVEL = 0.3f;
	// Days a turn lasts.
	protected static int GAME_SPEED = 30;

	// A turn moves the date on by GAME_SPEED days (months of 30 days).
	protected static final void updateDate() {
		currentDay += GAME_SPEED;
		while(currentDay > 30) {
			currentDay -= 30;
			if(++currentMonth > 12) {
				currentMonth = 1;
				++currentYear;
			}
		}
		++TURN_ID;
		++TURNS_SINCE_LAST_WAR;
		CURRENT_AGEID = CFG.gameAges.getAgeOfYear(currentYear);
	}
}
