/*
 * Holds a scenario's settings: names by scenario ID, the starting population and economy, and
 * three float modifiers for population growth, economy growth and disease deaths. Each value has a
 * plain getter and setter, with no range checks. Population starts at 1000, economy at 100 and
 * every modifier at 1.0.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Game_Scenarios {
	private final HashMap<Integer, String> scenarioNames = new HashMap<>();
	private int iStartingPopulation = 1000, iStartingEconomy = 100;
	private float fPopulationGrowthRate_Modifier = 1.0f, fEconomyGrowthRate_Modifier = 1.0f, fDiseasesDeathRate_Modifier = 1.0f;

	/**
	 * Returns null for an ID with no name set. Setting the same ID again replaces its name.
	 */
	protected final String getScenarioName(int scenarioID) { return scenarioNames.get(scenarioID); }
	protected final void setScenarioName(int scenarioID, String name) { scenarioNames.put(scenarioID, name); }

	// The civs of a received game.
	protected final List<Civilization> loadCivilizationsLoadGame(List<Civilization> civsData) {
		// This is a new list, so adding or removing civs later does not change the caller's list.
		// The Civilization objects themselves are shared.
		return new ArrayList<>(civsData);
	}

	protected final int getScenario_StartingPopulation() { return iStartingPopulation; }
	protected final void setScenario_StartingPopulation(int value) { iStartingPopulation = value; }
	protected final int getScenario_StartingEconomy() { return iStartingEconomy; }
	protected final void setScenario_StartingEconomy(int value) { iStartingEconomy = value; }
	protected final float getScenario_PopulationGrowthRate_Modifier() { return fPopulationGrowthRate_Modifier; }
	protected final void setScenario_PopulationGrowthRate_Modifier(float value) { fPopulationGrowthRate_Modifier = value; }
	protected final float getScenario_EconomyGrowthRate_Modifier() { return fEconomyGrowthRate_Modifier; }
	protected final void setScenario_EconomyGrowthRate_Modifier(float value) { fEconomyGrowthRate_Modifier = value; }
	protected final float getScenario_DiseasesDeathRate_Modifier() { return fDiseasesDeathRate_Modifier; }
	protected final void setScenario_DiseasesDeathRate_Modifier(float value) { fDiseasesDeathRate_Modifier = value; }
}
