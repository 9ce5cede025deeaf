package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

// The new-game view: the civilizations to choose from, A to Z, and Leave.
class Menu_CreateNewGame extends Menu {
	protected Menu_CreateNewGame() {
		List<MenuElement> l = new ArrayList<MenuElement>();
		for(int civID : CFG.game.getSortedCivsAZ()) {
			l.add(MenuManager.button(CFG.game.getCiv(civID).getCivName(), false, () -> CFG.manager.selectCountry(civID)));
		}
		l.add(MenuManager.button(CFG.langManager.get("Leave"), false, () -> CFG.manager.leaveRoom()));
		initMenu(l);
	}

	// The host starts the game at its first turn; the in-game view shows from the next frame on,
	// once the choice of the civ is complete.
	protected static void newGame() {
		Game_Calendar.TURN_ID = 1;
		CFG.gameAction.setActiveTurnState(Game_Action.TurnStates.INPUT_ORDERS);
		Game_Action.gameEnded = false;
		Gdx.app.postRunnable(() -> CFG.menuManager.setViewID(Menu.eSTART_THE_GAME));
	}
}
