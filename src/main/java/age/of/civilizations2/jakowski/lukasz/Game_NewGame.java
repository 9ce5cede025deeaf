package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Game_NewGame {
	// Listed civs that are not in the game and can be formed or released.
	protected final List<String> lFormableCivs = new ArrayList<>();
	// For each civ, the provinces of others where it has an army.
	protected final HashMap<Integer, List<Integer>> armyInAnotherProvince = new HashMap<>();

	protected final void buildFormableCivilizations() {
		lFormableCivs.clear();
		for(String tag : Gdx.files.internal("game/civilizations/Age_of_Civilizations").readString().split(";")) {
			if(!CFG.isInTheGame(tag)) {
				lFormableCivs.add(tag);
			}
		}
	}

	protected final void build_ArmyInAnotherProvince() {
		armyInAnotherProvince.clear();
		for(int i = 0; i < CFG.game.getProvincesSize(); i++) {
			for(int civID : CFG.game.getProvince(i).saveProvinceData.armies.keySet()) {
				if(civID != CFG.game.getProvince(i).getCivID()) {
					armyInAnotherProvince.computeIfAbsent(civID, k -> new ArrayList<>()).add(i);
				}
			}
		}
	}

	// A spectator plays no civ.
	protected final void newGame_InitPlayers_SpectatorMode() {
		CFG.game.getPlayer(0).setCivID(0);
	}

	// In a sandbox every civ has the money of the scenario's starting economy.
	protected final void sandboxMode() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			CFG.game.getCiv(i).setMoney(Math.max(CFG.game.getCiv(i).getMoney(), CFG.game.getGameScenarios().getScenario_StartingEconomy() * 100L));
		}
	}

	// Spendings never take more than the whole budget.
	protected final void updateBudgetSpendings() {
		for(int i = 1; i < CFG.game.getCivsSize(); i++) {
			Civilization civ = CFG.game.getCiv(i);
			float sum = civ.getSpendings_Goods() + civ.getSpendings_Investments() + civ.getSpendings_Research();
			if(sum > 1.0f) {
				civ.setSpendings_Goods(civ.getSpendings_Goods() / sum);
				civ.setSpendings_Investments(civ.getSpendings_Investments() / sum);
				civ.setSpendings_Research(civ.getSpendings_Research() / sum);
			}
		}
	}
}
