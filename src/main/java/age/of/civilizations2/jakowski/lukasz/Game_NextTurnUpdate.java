package age.of.civilizations2.jakowski.lukasz;

class Game_NextTurnUpdate {
	// The most money any civ has held, which inflation is measured against.
	protected long iInflationPeakValue = 0;

	protected final void updateInflationPeakValue() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			iInflationPeakValue = Math.max(iInflationPeakValue, CFG.game.getCiv(i).getMoney());
		}
	}

	protected final void updatePlayableProvinces() {
		int provinces = 0;
		for(int i = 0; i < CFG.game.getProvincesSize(); i++) {
			provinces += CFG.game.getProvince(i).getSeaProvince() ? 0 : 1;
		}
		CFG.oAI.PLAYABLE_PROVINCES = Math.max(1, provinces);
	}

	// Occupied provinces and unhappy civs drift towards revolt.
	protected final void updateProvinceStability() {
		for(int i = 0; i < CFG.game.getProvincesSize(); i++) {
			Province province = CFG.game.getProvince(i);
			if(province.getCivID() > 0) {
				float risk = (province.isOccupied() ? 0.5f : 0.0f) + (100 - CFG.game.getCiv(province.getCivID()).getHappiness()) / 200.0f;
				province.setRevolutionaryRisk(Math.min(1.0f, risk));
			}
		}
	}
}
