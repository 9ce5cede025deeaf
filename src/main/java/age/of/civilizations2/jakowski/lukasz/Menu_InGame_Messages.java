package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

// The player's messages in the in-game view.
class Menu_InGame_Messages extends Menu {
	// Drawing only: the messages slide in after a new turn.
	protected static boolean START_ANIMATION = false;

	protected Menu_InGame_Messages() {
		List<MenuElement> l = new ArrayList<MenuElement>();
		int country = CFG.manager.getCountry();
		if(country >= 0) {
			MessageBox messageBox = CFG.game.getCiv(country).getCivilization_Diplomacy_GameData().messageBox;
			for(int i = 0; i < messageBox.getMessagesSize(); i++) {
				l.add(MenuManager.button(messageBox.getMessage(i).getText(), false, null));
			}
		}
		initMenu(l);
	}
}
