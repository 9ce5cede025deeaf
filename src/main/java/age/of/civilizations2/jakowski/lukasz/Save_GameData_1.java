/*
 * Snapshots the map, rule settings, calendar, scenario growth modifiers, victory conditions and
 * turn time into plain serializable fields, to be written out with the rest of the save. buildData
 * reads all of them from the static holders in CFG, Game_Calendar and VicotryManager and from the
 * active scenario at the moment it is called. It must therefore run once those hold the current
 * game. Every field is a primitive copy, so later changes to the game reach this object only when
 * buildData runs again.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;

// The game's settings and calendar.
class Save_GameData_1 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int mapID, provinceSize;
	protected int FOG_OF_WAR, DIFFICULTY;
	protected boolean SPECTATOR_MODE, SANDBOX_MODE;
	protected int iTurnID, TURNS_SINCE_LAST_WAR, iDay, iMonth, iYear;
	protected boolean ENABLE_COLONIZATION, ENABLE_COLONIZATION_NEUTRAL_PROVINCES;
	protected float COLONIZATION_TECH_LEVEL;
	protected int GAME_SPEED;
	protected int STARTING_POPULATION, STARTING_ECONOMY;
	protected float POPULATION_GROWTH_RATE_MODIFIER, ECONOMY_GROWTH_RATE_MODIFIER, DISEASES_DEATH_REATE_MODIFIER;
	protected int VICTORY_CONTROL_PROVINCES_PERC, VICTORY_LIMIT_OF_TURNS;
	protected boolean VICTORY_TECHNOLOGY;
	protected int turnTime;

	protected final void buildData() {
		mapID = CFG.map.getActiveMapID();
		provinceSize = CFG.game.getProvincesSize();
		FOG_OF_WAR = CFG.FOG_OF_WAR;
		SPECTATOR_MODE = CFG.SPECTATOR_MODE;
		DIFFICULTY = CFG.DIFFICULTY;
		SANDBOX_MODE = CFG.SANDBOX_MODE;
		iTurnID = Game_Calendar.TURN_ID;
		TURNS_SINCE_LAST_WAR = Game_Calendar.TURNS_SINCE_LAST_WAR;
		iDay = Game_Calendar.currentDay;
		iMonth = Game_Calendar.currentMonth;
		iYear = Game_Calendar.currentYear;
		ENABLE_COLONIZATION = Game_Calendar.ENABLE_COLONIZATION;
		ENABLE_COLONIZATION_NEUTRAL_PROVINCES = Game_Calendar.ENABLE_COLONIZATION_NEUTRAL_PROVINCES;
		COLONIZATION_TECH_LEVEL = Game_Calendar.COLONIZATION_TECH_LEVEL;
		GAME_SPEED = Game_Calendar.GAME_SPEED;
		STARTING_POPULATION = CFG.game.getGameScenarios().getScenario_StartingPopulation();
		STARTING_ECONOMY = CFG.game.getGameScenarios().getScenario_StartingEconomy();
		POPULATION_GROWTH_RATE_MODIFIER = CFG.game.getGameScenarios().getScenario_PopulationGrowthRate_Modifier();
		ECONOMY_GROWTH_RATE_MODIFIER = CFG.game.getGameScenarios().getScenario_EconomyGrowthRate_Modifier();
		DISEASES_DEATH_REATE_MODIFIER = CFG.game.getGameScenarios().getScenario_DiseasesDeathRate_Modifier();
		VICTORY_CONTROL_PROVINCES_PERC = VicotryManager.VICTORY_CONTROL_PROVINCES_PERC;
		VICTORY_LIMIT_OF_TURNS = VicotryManager.VICTORY_LIMIT_OF_TURNS;
		VICTORY_TECHNOLOGY = VicotryManager.VICTORY_TECHNOLOGY;
		// turnTime is read from the CFG.manager instance, so that instance must exist before
		// buildData runs.
		turnTime = CFG.manager.turnTime;
	}
}
