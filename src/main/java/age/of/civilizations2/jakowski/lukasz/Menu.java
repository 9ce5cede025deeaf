package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class Menu {
	// The views; MenuManager.setViewID builds the menus of each.
	protected static final int eMAINMENU = 0;
	protected static final int eCREATE_SCENARIO_CORES_ADD_CORE = 1;
	protected static final int eCREATE_SCENARIO_EVENTS_ADD_CIV = 2;
	protected static final int eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT = 3;
	protected static final int eMULTIPLAYER_ROOMS = 4;
	protected static final int eINIT_ROOM = 5;
	protected static final int eLOAD_MAP = 6;
	protected static final int eCREATE_NEW_GAME = 7;
	protected static final int eSTART_THE_GAME = 8;

	private List<MenuElement> lMenuElements = new ArrayList<MenuElement>();
	private boolean visible = false;

	// Title, position and size are drawing only; closeable menus get a close button when drawn.
	protected final void initMenu(String title, int posX, int posY, int width, int height, List<MenuElement> menuElements, boolean visible, boolean closeable) {
		this.lMenuElements = menuElements;
		this.visible = visible;
	}

	// A visible column of the given elements, one button high each.
	protected final Menu initMenu(List<MenuElement> menuElements) {
		initMenu(null, 0, 0, CFG.GAME_WIDTH, CFG.BUTTON_HEIGHT * menuElements.size(), menuElements, true, false);
		return this;
	}

	protected final MenuElement getMenuElement(int i) {
		return lMenuElements.get(i);
	}

	protected final int getMenuElementsSize() {
		return lMenuElements.size();
	}

	protected final boolean getVisible() {
		return visible;
	}

	// Runs the element's own action; the menus of the bars override this.
	protected void actionElement(int idElement) {
		Runnable action = getMenuElement(idElement).action;
		if(action != null) {
			action.run();
		}
	}

	// Menus whose texts depend on the language or the game state refresh them here.
	protected void updateLanguage() {
	}
}
