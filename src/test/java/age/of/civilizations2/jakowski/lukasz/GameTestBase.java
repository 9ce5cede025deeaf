package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;

// One game for all tests, started as the launcher starts it, with the room server stand-in on loopback.
abstract class GameTestBase {
	static int port;

	@BeforeAll
	static synchronized void startGame() throws Exception {
		// The port doubles as the started flag, and synchronized keeps two classes from both
		// starting a game.
		if(port != 0) {
			return;
		}
		System.setIn(new ByteArrayInputStream(new byte[0]));
		// The probe socket is closed at once so RoomServer can bind the port it reported.
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new RoomServer(port, CFG.VERSION).start();
		await(() -> {
			try(Socket s = new Socket("localhost", port)) {
				return true;
			} catch(Exception e) {
				return false;
			}
		});
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		new HeadlessApplication(new GameApplication("ws://localhost:" + port), config);
		await(() -> CFG.manager != null && CFG.manager.isOpen() && CFG.menuManager.getViewID() == Menu.eMAINMENU);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Runs on the game's render thread, as a click of the console does.
	static <T> T onRender(Supplier<T> task) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(task.get());
			} catch(Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(10, TimeUnit.SECONDS);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void onRender(Runnable task) {
		onRender(() -> {
			task.run();
			return null;
		});
	}

	// The visible menu of the view at the index.
	static Menu menu(int i) {
		return CFG.menuManager.getMenus().get(i);
	}
}
