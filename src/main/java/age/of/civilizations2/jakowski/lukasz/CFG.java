/*
 * Holds the game's global state as static fields that other classes read and set directly: the
 * shared managers, the current game, menu and dialog choices, search text, game options and
 * colours. Its helpers look for a civ tag among the civs in play and point the on-screen keyboard
 * at a callback. They also turn objects into bytes and back with Java serialization, reading them
 * through a class filter because the bytes come from peers.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.function.Consumer;

class CFG {
	// The multiplayer server sends its version; another one shows the update dialog.
	protected static final String VERSION = "1.0";
	protected static String GO_TO_LINK = null;

	protected static int GAME_WIDTH = 1000;
	protected static int BUTTON_WIDTH = 100;
	protected static int BUTTON_HEIGHT = 40;
	protected static int PADDING = 4;

	protected static final Color COLOR_BUTTON_GAME_TEXT_ACTIVE = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	protected static final Color COLOR_TEXT_MODIFIER_POSITIVE = new Color(0.4f, 0.9f, 0.4f, 1.0f);
	protected static final Color COLOR_TEXT_MODIFIER_NEGATIVE = new Color(0.9f, 0.3f, 0.3f, 1.0f);
	protected static final Color COLOR_TEXT_MODIFIER_NEGATIVE2 = new Color(0.9f, 0.5f, 0.2f, 1.0f);
	protected static final Color COLOR_TEXT_MODIFIER_NEUTRAL = new Color(0.8f, 0.8f, 0.8f, 1.0f);

	protected static String chosen_AlphabetCharachter = null;
	protected static String sSearch = null;
	/**
	 * Empty rather than null, unlike the other strings here.
	 */
	protected static String sLoading = "";
	protected static String EDITOR_ACTIVE_GAMEDATA_TAG = null;
	protected static int goToMenu = Menu.eMAINMENU;
	/**
	 * Starts at -1, which is not the value of any type in Dialog.
	 */
	protected static int iDialogType = -1;

	protected static int FOG_OF_WAR = 0;
	protected static boolean SPECTATOR_MODE = false;
	protected static boolean SANDBOX_MODE = false;
	protected static int DIFFICULTY = 1;
	protected static int PLAYER_TURNID = 0;

	// What the typed line of the shown keyboard is saved to; null while no keyboard is shown.
	protected static Consumer<String> keyboardSave = null;

	/**
	 * One Random shared by the whole game, so every caller draws from one sequence.
	 */
	protected static final Random oR = new Random();
	protected static LanguageManager langManager;
	protected static SettingsManager settingsManager;
	protected static Toast toast;
	protected static Game game;
	protected static Game_Action gameAction;
	protected static Game_NewGame gameNewGame;
	protected static Game_NextTurnUpdate game_NextTurnUpdate;
	protected static Game_Ages gameAges;
	protected static Map map;
	protected static MenuManager menuManager;
	protected static MultiplayerManager manager;
	protected static IdeologiesManager ideologiesManager;
	protected static ViewsManager viewsManager;
	protected static AI oAI;
	protected static SoundsManager soundsManager;
	protected static RandomGameManager randomGameManager;
	protected static HistoryManager historyManager;
	protected static PlagueManager plagueManager;
	protected static EventsManager eventsManager;
	protected static HolyRomanEmpire_Manager holyRomanEmpire_Manager;
	protected static Start_The_Game_Data startTheGameData;
	protected static int iActiveCivInfo = 0;

	protected static final boolean isAndroid() {
		// Asks libGDX which backend runs the app; Gdx.app must already be set, so this only works
		// once the application has started.
		return Gdx.app.getType() == Application.ApplicationType.Android;
	}

	// A civilization with this tag is in the game (index 0 is the neutral one).
	protected static final boolean isInTheGame(String tag) {
		// The first match ends the search; tags are compared with equals, so case matters.
		for(int i = 1; i < game.getCivsSize(); i++) {
			if(game.getCiv(i).getCivTag().equals(tag)) {
				return true;
			}
		}
		return false;
	}

	// The keyboard of the alphabet bars: the typed text becomes the search and the view reloads.
	protected static final void showKeyboard() {
		showKeyboard(text -> {
			sSearch = text;
			menuManager.setViewID(menuManager.getViewID());
		});
	}

	protected static final void showKeyboard(Consumer<String> save) {
		// Only stores the callback; a later call replaces any earlier one.
		keyboardSave = save;
	}

	protected static final void setDialogType(int dialogType) {
		iDialogType = dialogType;
	}

	protected static final void setActiveCivInfo(int civID) {
		iActiveCivInfo = civID;
	}

	protected static final void updateActiveCivInfo_CreateNewGame() {
		menuManager.rebuildCreate_NewGame_Civ_Info_Diplomacy();
	}

	protected static final byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Try-with-resources closes the stream, which flushes its buffered data into out before
		// toByteArray reads it; reading first could give cut-off bytes.
		try(ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(object);
		}
		return out.toByteArray();
	}

	// Peers send these bytes: only the game's classes and the java.lang and java.util types that they hold are read.
	private static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
		"age.of.civilizations2.jakowski.lukasz.*;java.lang.*;java.util.*;java.util.concurrent.*;java.util.concurrent.locks.*;!*");

	protected static final Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// The filter must be set before readObject; any class the pattern does not allow,
			// caught by the final !*, makes readObject throw InvalidClassException instead of
			// building the object.
			ois.setObjectInputFilter(SERIAL_FILTER);
			return ois.readObject();
		}
	}

	protected static final void exceptionStack(Throwable t) {
		// Prints the trace to standard error; the error is not rethrown.
		t.printStackTrace();
	}
}
