/*
 * Runs the game as a headless libGDX application with no window, attached to a multiplayer server.
 * create builds each CFG manager, loads the map, connects the multiplayer manager and opens the
 * main menu. render runs each frame: only the host processes actions, then the console updates.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.net.URI;

// The game: create() sets it up, render() runs every frame.
public class GameApplication extends ApplicationAdapter {
	private final String serverAddress;

	public GameApplication(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	// The one argument is the address of the multiplayer server.
	public static void main(String[] args) {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// The headless backend calls render 30 times a second.
		config.updatesPerSecond = 30;
		// Without an argument, a local WebSocket address is used.
		new HeadlessApplication(new GameApplication(args.length > 0 ? args[0] : "ws://localhost:8887"), config);
	}

	@Override
	public void create() {
		CFG.langManager = new LanguageManager();
		CFG.settingsManager = new SettingsManager();
		CFG.toast = new Toast();
		CFG.gameAges = new Game_Ages();
		CFG.ideologiesManager = new IdeologiesManager();
		CFG.historyManager = new HistoryManager();
		CFG.plagueManager = new PlagueManager();
		CFG.eventsManager = new EventsManager();
		CFG.holyRomanEmpire_Manager = new HolyRomanEmpire_Manager();
		CFG.randomGameManager = new RandomGameManager();
		CFG.soundsManager = new SoundsManager();
		CFG.oAI = new AI();
		CFG.viewsManager = new ViewsManager();
		CFG.gameAction = new Game_Action();
		CFG.gameNewGame = new Game_NewGame();
		CFG.game_NextTurnUpdate = new Game_NextTurnUpdate();
		CFG.game = new Game();
		CFG.map = new Map();
		CFG.map.loadMap();
		CFG.menuManager = new MenuManager();
		CFG.manager = new MultiplayerManager(URI.create(serverAddress));
		CFG.manager.connect();
		CFG.menuManager.setViewID(Menu.eMAINMENU);
	}

	@Override
	public void render() {
		try {
			if(CFG.manager.isPlayerHost()) {
				CFG.manager.processActions();
			}
			Console.update();
		} catch(Throwable t) {
			CFG.exceptionStack(t);
			if(CFG.manager.loadedIn) {
				CFG.manager.fixCrash();
			}
		}
	}
}
