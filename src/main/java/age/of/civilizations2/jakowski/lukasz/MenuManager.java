package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

// Builds the menus of the shown view. The WebSocket thread rebuilds views too, so the view
// changes and whoever reads the menus (the console) hold this object's lock.
class MenuManager {
	private volatile int iViewID = -1;
	private final List<Menu> lMenus = new ArrayList<Menu>();
	private final ColorPicker colorPicker = new ColorPicker();
	private boolean visibleInGame_Event = false, visible_CreateNewGame_Options = false, visible_CreateNewGame_CivInfo = false;

	// The turn and the player's civilization; MultiplayerManager refreshes it from any view.
	private final Menu inGame = new Menu() {
		@Override
		protected void updateLanguage() {
			int civID = CFG.manager.getCountry();
			getMenuElement(0).setText(CFG.langManager.get("Turn") + " " + Game_Calendar.TURN_ID + ", " + Game_Calendar.currentDay + "." + Game_Calendar.currentMonth + "." + Game_Calendar.currentYear
					+ (civID >= 0 ? ", " + CFG.game.getCiv(civID).getCivName() : ""));
		}
	}.initMenu(list(button("", false, null)));
	// Element 0 is Next; the same object lives across views because MultiplayerManager uses it from any view.
	private final Menu inGame_ProvinceInfo = new Menu();

	protected MenuManager() {
		inGame_ProvinceInfo.initMenu(list(button(CFG.langManager.get("Next"), false, () -> {
			CFG.manager.setReady(true);
			inGame_ProvinceInfo.getMenuElement(0).setClickable(false);
		})));
	}

	protected static MenuElement button(String text, boolean active, Runnable action) {
		MenuElement e = active ? new Button_Menu_Active(text, -1, 0, 0, CFG.BUTTON_WIDTH * 4, CFG.BUTTON_HEIGHT, action != null)
				: new Button_Menu_Classic(text, -1, 0, 0, CFG.BUTTON_WIDTH * 4, CFG.BUTTON_HEIGHT, action != null);
		e.action = action;
		return e;
	}

	private static List<MenuElement> list(MenuElement... elements) {
		return new ArrayList<MenuElement>(Arrays.asList(elements));
	}

	private static String get(String key) {
		return CFG.langManager.get(key);
	}

	protected int getViewID() {
		return iViewID;
	}

	// The visible menus of the view, in the order they are numbered.
	protected synchronized List<Menu> getMenus() {
		List<Menu> menus = new ArrayList<Menu>();
		for(Menu m : lMenus) {
			if(m.getVisible()) {
				menus.add(m);
			}
		}
		return menus;
	}

	protected synchronized void setViewID(int viewID) {
		iViewID = viewID;
		lMenus.clear();
		Menu back = new Menu().initMenu(list(button(get("Back"), false, () -> setViewID(Menu.eMAINMENU))));
		switch(viewID) {
			case Menu.eMAINMENU -> lMenus.add(new Menu().initMenu(list(button(get("Multiplayer"), false, open(Menu.eMULTIPLAYER_ROOMS)),
					button(get("AddCore"), false, open(Menu.eCREATE_SCENARIO_CORES_ADD_CORE)),
					button(get("AddCivilization"), false, open(Menu.eCREATE_SCENARIO_EVENTS_ADD_CIV)),
					button(get("RandomGame"), false, open(Menu.eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT)))));
			case Menu.eCREATE_SCENARIO_CORES_ADD_CORE -> lMenus.addAll(List.of(new Menu_CreateScenario_Cores_AddCore_Alphabet(), back));
			case Menu.eCREATE_SCENARIO_EVENTS_ADD_CIV -> lMenus.addAll(List.of(new Menu_CreateScenario_Events_AddCiv_Alphabet(), back));
			case Menu.eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT -> lMenus.addAll(List.of(new Menu_RandomGame_Civilizations_Select_Alphabet(), back));
			case Menu.eMULTIPLAYER_ROOMS -> lMenus.addAll(List.of(rooms(), back));
			case Menu.eINIT_ROOM -> lMenus.add(new Menu().initMenu(list(button(get("Leave"), false, () -> CFG.manager.leaveQueue()))));
			case Menu.eLOAD_MAP -> {
				CFG.map.loadMap();
				setViewID(CFG.goToMenu);
			}
			case Menu.eCREATE_NEW_GAME -> lMenus.add(new Menu_CreateNewGame());
			case Menu.eSTART_THE_GAME -> {
				inGame.updateLanguage();
				inGame_ProvinceInfo.getMenuElement(0).setClickable(!CFG.manager.isReady());
				lMenus.addAll(List.of(inGame, inGame_ProvinceInfo, inGame_Players(), new Menu_InGame_Messages(), inGame_Actions()));
			}
			default -> throw new IllegalArgumentException("view " + viewID);
		}
	}

	// Opens a view from the main menu with no letter or search filter left from before.
	private Runnable open(int viewID) {
		return () -> {
			CFG.chosen_AlphabetCharachter = null;
			CFG.sSearch = null;
			setViewID(viewID);
		};
	}

	// A field of the rooms view: the keyboard's text is saved and the view shows it.
	private MenuElement field(String key, String value, Consumer<String> save) {
		return button(get(key) + ": " + Objects.toString(value, ""), false, () -> CFG.showKeyboard(text -> {
			save.accept(text);
			setViewID(Menu.eMULTIPLAYER_ROOMS);
		}));
	}

	private Menu rooms() {
		List<MenuElement> l = list(field("Nickname", CFG.manager.getNickname(), CFG.manager::setNickname),
				field("Room", CFG.manager.getRoomName(), CFG.manager::setRoomName),
				field("Password", CFG.manager.getPassword(), CFG.manager::setPassword),
				button(get("Host"), false, () -> CFG.manager.hostRoom()),
				button(get("Join"), false, () -> CFG.manager.joinRoom()),
				button(get("Rooms"), false, () -> CFG.manager.showRooms()));
		Array<JsonValue> rooms = CFG.manager.rooms.get();
		for(int i = 0; i < rooms.size; i++) {
			JsonValue room = rooms.get(i);
			l.add(button(room.getString("name") + " (" + room.getInt("players", 0) + ")" + (room.getBoolean("password", false) ? " [" + get("Password") + "]" : ""),
					room == CFG.manager.selectedRoom.get(), () -> {
						CFG.manager.selectedRoom.set(room);
						CFG.manager.setRoomName(room.getString("name"));
						setViewID(Menu.eMULTIPLAYER_ROOMS);
					}));
		}
		return new Menu().initMenu(l);
	}

	// The players with their ready mark; the host kicks another player by clicking it.
	private Menu inGame_Players() {
		List<MenuElement> l = new ArrayList<MenuElement>();
		for(Entry<String, PlayerInfo> p : new TreeMap<String, PlayerInfo>(CFG.manager.players).entrySet()) {
			boolean kick = CFG.manager.isPlayerHost() && !p.getKey().equals(CFG.manager.getNickname());
			l.add(button(p.getKey() + (p.getValue().countryId >= 0 ? ", " + CFG.game.getCiv(p.getValue().countryId).getCivName() : "")
					+ (p.getValue().ready ? " [" + get("Ready") + "]" : "") + (kick ? " - " + get("Kick") : ""),
					false, kick ? () -> CFG.manager.sendMessage("k", p.getKey()) : null));
		}
		return new Menu().initMenu(l);
	}

	// War on the living civilizations not at war with the player, release of listed ones not in the game, Leave.
	private Menu inGame_Actions() {
		List<MenuElement> l = new ArrayList<MenuElement>();
		int country = CFG.manager.getCountry();
		if(country > 0) {
			for(int i = 1; i < CFG.game.getCivsSize(); i++) {
				int civID = i;
				if(civID != country && CFG.game.getCiv(civID).getNumOfProvinces() > 0 && !CFG.game.getCivsAtWar(country, civID)) {
					l.add(button(get("DeclareWar") + ": " + CFG.game.getCiv(civID).getCivName(), false, () -> {
						CFG.manager.declareWar(CFG.manager.getCountry(), civID, false);
						setViewID(Menu.eSTART_THE_GAME);
					}));
				}
			}
			// A released civilization takes the player's provinces other than its capital.
			Civilization civ = CFG.game.getCiv(country);
			List<Integer> provinces = new ArrayList<Integer>();
			for(int i = 0; i < civ.getNumOfProvinces(); i++) {
				if(civ.getProvinceID(i) != civ.getCapitalProvinceID()) {
					provinces.add(civ.getProvinceID(i));
				}
			}
			CFG.gameNewGame.buildFormableCivilizations();
			for(String tag : CFG.gameNewGame.lFormableCivs) {
				if(!provinces.isEmpty()) {
					l.add(button(get("Release") + ": " + CFG.langManager.getCiv(tag), false, () -> {
						CFG.manager.releaseAVasssal(tag, new ArrayList<Integer>(provinces), -1, country, false);
						setViewID(Menu.eSTART_THE_GAME);
					}));
				}
			}
		}
		l.add(button(get("Leave"), false, () -> CFG.manager.leaveRoom()));
		return new Menu().initMenu(l);
	}

	private synchronized void rebuild(int viewID) {
		if(iViewID == viewID) {
			setViewID(viewID);
		}
	}

	protected void setViewIDWithoutAnimation(int viewID) {
		setViewID(viewID);
	}

	// Drawing only: the view slides back.
	protected void setBackAnimation(boolean back) {}

	protected Menu getInGame() {
		return inGame;
	}

	protected Menu getInGame_ProvinceInfo() {
		return inGame_ProvinceInfo;
	}

	protected boolean getVisibleInGame_Players() {
		return iViewID == Menu.eSTART_THE_GAME;
	}

	protected void rebuildInGame_Players() {
		rebuild(Menu.eSTART_THE_GAME);
	}

	protected void rebuildInGame_Messages() {
		rebuild(Menu.eSTART_THE_GAME);
	}

	// The turn's report is the in-game view with its new messages.
	protected void showReport() {
		rebuild(Menu.eSTART_THE_GAME);
	}

	protected void updateInGame_TOP_All(int civID) {
		inGame.updateLanguage();
	}

	protected void updateCreateNewGame_Top() {
		rebuild(Menu.eCREATE_NEW_GAME);
	}

	protected void rebuildCreate_NewGame_Civ_Info_Diplomacy() {
		rebuild(Menu.eCREATE_NEW_GAME);
	}

	protected void getCreateNewGame_CivInfo_updateLanguage() {
		rebuild(Menu.eCREATE_NEW_GAME);
	}

	protected void setVisibleInGame_Event(boolean visible) {
		visibleInGame_Event = visible;
	}

	protected void setVisible_CreateNewGame_Options(boolean visible) {
		visible_CreateNewGame_Options = visible;
	}

	protected void setVisible_CreateNewGame_CivInfo(boolean visible) {
		visible_CreateNewGame_CivInfo = visible;
	}

	// No palette or scenario panel of the new-game options is written, so none is shown.
	protected boolean getVisible_CreateNewGame_Options_Pallets() {
		return false;
	}

	protected boolean getVisible_CreateNewGame_Options_Scenarios() {
		return false;
	}

	protected ColorPicker getColorPicker() {
		return colorPicker;
	}

	// True during start-up, before the first view is set.
	protected boolean getInInitMenu() {
		return iViewID < 0;
	}

	// WebSocketClient.reconnect() blocks, so it runs on its own thread.
	protected void tryToReconnect() {
		Thread t = new Thread(() -> CFG.manager.reconnect());
		t.setDaemon(true);
		t.start();
	}
}
