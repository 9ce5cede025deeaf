// Stand-in for the renderer and the input device: prints the visible view as text and reads typed lines.
package age.of.civilizations2.jakowski.lukasz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

class Console {
	private static final ConcurrentLinkedQueue<String> lLines = new ConcurrentLinkedQueue<String>();
	// The elements of the last printed view, by their number: {menu, index in the menu}.
	private static List<Object[]> lShown = new ArrayList<Object[]>();
	private static String sLast = null;

	static {
		Thread reader = new Thread(() -> {
			try(BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for(String line; (line = in.readLine()) != null; ) {
					lLines.add(line);
				}
			} catch(IOException e) {}
		});
		reader.setDaemon(true);
		reader.start();
	}

	// Called every frame: takes one typed line, then prints the view when it has changed.
	protected static void update() {
		String line = lLines.poll();
		if(line != null) {
			input(line.trim());
		}
		List<Object[]> shown = new ArrayList<Object[]>();
		StringBuilder s = new StringBuilder("\n");
		synchronized(CFG.menuManager) {
			for(Menu menu : CFG.menuManager.getMenus()) {
				s.append(menu.getMenuElementsSize() > 0 ? "--\n" : "");
				for(int i = 0; i < menu.getMenuElementsSize(); i++) {
					MenuElement e = menu.getMenuElement(i);
					String hover = e.getHoverText();
					s.append(shown.size()).append(e instanceof Button_Menu_Active ? "*" : "").append(e.getClickable() ? ") " : ". ")
							.append(e.getTextToDraw()).append(hover == null ? "" : "  (" + hover + ")").append('\n');
					shown.add(new Object[] { menu, i });
				}
			}
			if(CFG.menuManager.getViewID() == Menu.eINIT_ROOM) {
				s.append(CFG.sLoading).append('\n');
			}
		}
		String toast = CFG.toast.getText();
		if(toast != null) {
			s.append("! ").append(toast).append('\n');
		}
		if(CFG.iDialogType == Dialog.GO_TO_LINK) {
			s.append("? ").append(CFG.GO_TO_LINK).append('\n');
		}
		if(CFG.keyboardSave != null) {
			s.append("> ");
		}
		lShown = shown;
		if(!s.toString().equals(sLast)) {
			sLast = s.toString();
			System.out.print(sLast);
			System.out.flush();
		}
	}

	// While the keyboard is shown a line is the typed text; else a number clicks that element.
	private static void input(String line) {
		Consumer<String> save = CFG.keyboardSave;
		if(save != null) {
			CFG.keyboardSave = null;
			save.accept(line);
			return;
		}
		Object[] target;
		try {
			target = lShown.get(Integer.parseInt(line));
		} catch(NumberFormatException | IndexOutOfBoundsException e) {
			return;
		}
		Menu menu = (Menu)target[0];
		if(menu.getMenuElement((Integer)target[1]).getClickable()) {
			menu.actionElement((Integer)target[1]);
		}
	}
}
