/*
 * Tests the letter filter bar that fills the first menu of three civ-picking views, opened by
 * elements 1, 2 and 3 of the main menu's first menu. In the bar, element 0 is the search box and
 * element 1 clears the filter. Letter buttons start at index 2, so click(i) picks letter i - 2.
 * Every click runs on the render thread through onRender, and the filter is read back from static
 * CFG fields.
 */
package age.of.civilizations2.jakowski.lukasz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlphabetBarsTest extends GameTestBase {
	@BeforeEach
	void mainMenu() {
		onRender(() -> CFG.menuManager.setViewID(Menu.eMAINMENU));
	}

	// The letter buttons of the bar (the first menu of the view).
	static List<String> letters() {
		List<String> letters = new ArrayList<>();
		for(int i = 2; i < menu(0).getMenuElementsSize(); i++) {
			letters.add(menu(0).getMenuElement(i).getTextToDraw());
		}
		return letters;
	}

	static void click(int element) {
		onRender(() -> menu(0).actionElement(element));
	}

	@Test
	void coresBarShowsTheCivsInTheGameAndFilters() {
		click(1);
		assertEquals(Menu.eCREATE_SCENARIO_CORES_ADD_CORE, CFG.menuManager.getViewID());
		assertEquals(List.of("[G]", "[H]", "[M]", "[R]"), letters());
		// Element 3 is [H]: the filter becomes H, and that button switches to the active style
		// while the clear button stays classic.
		click(3);
		assertEquals("H", CFG.chosen_AlphabetCharachter);
		assertInstanceOf(Button_Menu_Active.class, menu(0).getMenuElement(3));
		assertInstanceOf(Button_Menu_Classic.class, menu(0).getMenuElement(1));
		click(0);
		onRender(() -> {
			// The search box leaves a callback in CFG.keyboardSave; the test takes it, empties the
			// field and feeds it the text.
			Consumer<String> keyboard = CFG.keyboardSave;
			CFG.keyboardSave = null;
			keyboard.accept("Gal");
		});
		assertEquals("Gal", CFG.sSearch);
		assertEquals("Search: Gal", menu(0).getMenuElement(0).getTextToDraw());
		click(1);
		assertNull(CFG.chosen_AlphabetCharachter);
		assertNull(CFG.sSearch);
		assertEquals(Menu.eCREATE_SCENARIO_CORES_ADD_CORE, CFG.menuManager.getViewID());
	}

	@Test
	void eventsBarShowsListedCivsNotInTheGame() {
		click(2);
		assertEquals(List.of("[A]", "[B]", "[C]", "[D]", "[I]", "[L]"), letters());
		click(4);
		assertEquals("C", CFG.chosen_AlphabetCharachter);
		assertEquals(Menu.eCREATE_SCENARIO_EVENTS_ADD_CIV, CFG.menuManager.getViewID());
		assertInstanceOf(Button_Menu_Active.class, menu(0).getMenuElement(4));
	}

	@Test
	void randomGameBarShowsListedCivsNotTaken() {
		// Taken tags drop out of the bar; the finally block empties the shared list for later
		// tests.
		CFG.randomGameManager.lTakenTags.addAll(List.of("arv", "ren"));
		try {
			click(3);
			assertEquals(List.of("[B]", "[C]", "[D]", "[G]", "[H]", "[I]", "[L]", "[M]"), letters());
			click(9);
			assertEquals("M", CFG.chosen_AlphabetCharachter);
			assertEquals(Menu.eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT, CFG.menuManager.getViewID());
		} finally {
			CFG.randomGameManager.lTakenTags.clear();
		}
	}

	@Test
	void buttonsStretchToTheWidthOnlyWhenTheyEndShort() {
		int width = CFG.GAME_WIDTH;
		try {
			CFG.GAME_WIDTH = 1003;
			click(1);
			// Search keeps 200, the 5 others share 803: 160 each, the last takes the rest.
			assertEquals(List.of(0, 200, 360, 520, 680, 840), positions());
			// The last button takes 803 - 4 * 160 = 163.
			assertEquals(163, menu(0).getMenuElement(5).getWidth());
			// At width 300 the 40-wide buttons already run past the edge (200 + 5 * 40 = 400), so
			// none is stretched.
			CFG.GAME_WIDTH = 300;
			onRender(() -> CFG.menuManager.setViewID(Menu.eCREATE_SCENARIO_CORES_ADD_CORE));
			assertEquals(List.of(0, 200, 240, 280, 320, 360), positions());
			assertEquals(40, menu(0).getMenuElement(5).getWidth());
		} finally {
			CFG.GAME_WIDTH = width;
		}
	}

	static List<Integer> positions() {
		List<Integer> positions = new ArrayList<>();
		for(int i = 0; i < menu(0).getMenuElementsSize(); i++) {
			positions.add(menu(0).getMenuElement(i).getPosX());
		}
		return positions;
	}

	@Test
	void allReloadsOnlyWhenAFilterIsSet() {
		click(2);
		Menu bar = menu(0);
		click(1);
		assertSame(bar, menu(0));
		click(2);
		// Setting a letter rebuilds the bar, and clearing a set filter rebuilds it again, unlike
		// clearing when no filter is set.
		assertNotSame(bar, menu(0));
		bar = menu(0);
		click(1);
		assertNotSame(bar, menu(0));
		assertNull(CFG.chosen_AlphabetCharachter);
	}
}
