/*
 * Averages the technology level of the civs from index 1 that own provinces.
 * updateAverageTechLevel refreshes the average and falls back to 1.0 when no such civ exists.
 */
package age.of.civilizations2.jakowski.lukasz;

class TechnologyManager {
	protected static float AVERAGE_TECHNOLOGY_LEVEL = 1.0f;

	// The average technology of the civs that hold provinces.
	protected static final void updateAverageTechLevel() {
		float sum = 0.0f;
		int civs = 0;
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			if(CFG.game.getCiv(i).getNumOfProvinces() > 0) {
				sum += CFG.game.getCiv(i).getTechnologyLevel();
				++civs;
			}
		}
		AVERAGE_TECHNOLOGY_LEVEL = civs > 0 ? sum / civs : 1.0f;
	}
}
