/*
 * Each add_ method raises one skill counter of the given civ by one, looking the skills up afresh
 * through CFG.game on every call. Nothing here checks a limit or spends points, so any such check
 * falls to the caller.
 */
package age.of.civilizations2.jakowski.lukasz;

// A point put into one of the civ's skills.
class SkillsManager {
	private static Civilization_GameData.Skills skills(int civID) {
		return CFG.game.getCiv(civID).civGameData.skills;
	}

	protected static final void add_Research(int civID) { ++skills(civID).POINTS_RESEARCH; }
	protected static final void add_PopGrowth(int civID) { ++skills(civID).POINTS_POP_GROWTH; }
	protected static final void add_MilitaryUpkeep(int civID) { ++skills(civID).POINTS_MILITARY_UPKEEP; }
	protected static final void add_IncomeTaxation(int civID) { ++skills(civID).POINTS_INCOME_TAXATION; }
	protected static final void add_IncomeProduction(int civID) { ++skills(civID).POINTS_INCOME_PRODUCTION; }
	protected static final void add_EcoGrowth(int civID) { ++skills(civID).POINTS_ECONOMY_GROWTH; }
	protected static final void add_Colonization(int civID) { ++skills(civID).POINTS_COLONIZATION; }
	protected static final void add_Administration(int civID) { ++skills(civID).POINTS_ADMINISTRATION; }
}
