/*
 * Builds a one-row filter strip for the random-game civilization list: a search button, an "all"
 * button, then one button per distinct first letter of the names of civilizations that are not yet
 * taken. The letters come from two semicolon-separated tag lists, the bundled one and the optional
 * editor one, and are deduplicated and sorted before buttons are made. Each button's index is its
 * action id, so ids from 2 up map to lCharacters at id - 2. Picking a filter writes
 * CFG.chosen_AlphabetCharachter or CFG.sSearch and switches to the civilization select view.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.List;

class Menu_RandomGame_Civilizations_Select_Alphabet extends SliderMenu
{
	/**
	 * Sorted distinct first letters of the localized civilization names; the entry at index i
	 * belongs to the button with id i + 2.
	 */
	private List<Character> lCharacters;

	/**
	 * Holds the localized "Search" label so that the search button's getTextToDraw can prefix it.
	 */
	private String nSearch = null;

	protected Menu_RandomGame_Civilizations_Select_Alphabet()
	{
		List<MenuElement> lButtons = new ArrayList<MenuElement>();

		this.nSearch = CFG.langManager.get("Search");
		lButtons.add(new Button_Menu_Classic_Search("", CFG.PADDING * 2, 0, CFG.PADDING, CFG.BUTTON_WIDTH * 2, CFG.BUTTON_HEIGHT, true)
		{

			@Override
			protected void buildElementHover()
			{
				List<MenuElement_Hover_v2_Element2> lElement = new ArrayList<MenuElement_Hover_v2_Element2>();
				List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();

				lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("Search"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));

				lElement.add(new MenuElement_Hover_v2_Element2(lTypes));
				lTypes.clear();

				this.menuElementHover = new MenuElement_Hover_v2(lElement);
			}

			@Override
			protected String getTextToDraw()
			{
				return nSearch + ": " + super.getTextToDraw();
			}

		});

		// With no letter chosen, the "all" button is drawn as the active one; otherwise it uses
		// the classic style.
		if (CFG.chosen_AlphabetCharachter == null)
			lButtons.add(new Button_Menu_Active(null, -1, CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true)
			{
				@Override
				protected void buildElementHover()
				{
					List<MenuElement_Hover_v2_Element2> lElement = new ArrayList<MenuElement_Hover_v2_Element2>();
					List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();

					lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));

					lElement.add(new MenuElement_Hover_v2_Element2(lTypes));
					lTypes.clear();

					this.menuElementHover = new MenuElement_Hover_v2(lElement);
				}
			});
		else
			lButtons.add(new Button_Menu_Classic(null, -1, CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true)
			{
				@Override
				protected void buildElementHover()
				{
					List<MenuElement_Hover_v2_Element2> lElement = new ArrayList<MenuElement_Hover_v2_Element2>();
					List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();

					lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));

					lElement.add(new MenuElement_Hover_v2_Element2(lTypes));
					lTypes.clear();

					this.menuElementHover = new MenuElement_Hover_v2(lElement);
				}
			});

		// If reading the editor list throws GdxRuntimeException, it becomes an empty array and
		// only the bundled tags yield letters. On Android the editor list is read from local
		// storage rather than internal files.
		String[] lNames = Gdx.files.internal("game/civilizations/Age_of_Civilizations").readString().split(";");
		String[] lNames_Editor;
		try
		{
			lNames_Editor = (CFG.isAndroid() ? Gdx.files.local("game/civilizations_editor/Age_of_Civilizations") : Gdx.files.internal("game/civilizations_editor/Age_of_Civilizations")).readString().split(";");
		}
		catch (GdxRuntimeException e)
		{
			lNames_Editor = new String[0];
		}

		this.lCharacters = new ArrayList<Character>();
		for (int i = 0; i < lNames.length; i++)
		{
			// Tags that are already taken are skipped, so a letter whose civilizations are all
			// taken gets no button.
			if (CFG.randomGameManager.isTagTaken(lNames[i]))
			{
				continue;
			}
			boolean check = true;
			for (int j = 0; j < this.lCharacters.size(); j++)
			{
				// The Character is unboxed to be compared with the char, so this compares values
				// and not references.
				if (this.lCharacters.get(j) == CFG.langManager.getCiv(lNames[i]).charAt(0))
				{
					check = false;
					break;
				}
			}
			if (check)
			{
				this.lCharacters.add(CFG.langManager.getCiv(lNames[i]).charAt(0));
			}
		}
		for (int i = 0; i < lNames_Editor.length; i++)
		{
			if (CFG.randomGameManager.isTagTaken(lNames_Editor[i]))
			{
				continue;
			}
			boolean check = true;
			for (int j = 0; j < this.lCharacters.size(); j++)
			{
				if (this.lCharacters.get(j) == CFG.langManager.getCiv(lNames_Editor[i]).charAt(0))
				{
					check = false;
					break;
				}
			}
			if (check)
			{
				this.lCharacters.add(CFG.langManager.getCiv(lNames_Editor[i]).charAt(0));
			}
		}

		// Exchange sort by char code. For example, [P, A, G] becomes [A, P, G] when i = 0 and [A,
		// G, P] when i = 1.
		for (int i = 0; i < this.lCharacters.size() - 1; i++)
		{
			for (int j = i + 1; j < this.lCharacters.size(); j++)
			{
				if (this.lCharacters.get(i) > this.lCharacters.get(j))
				{
					Character tmp = this.lCharacters.get(i);
					this.lCharacters.set(i, this.lCharacters.get(j));
					this.lCharacters.set(j, tmp);
				}
			}
		}

		// Letter i sits at BUTTON_WIDTH * 2 + BUTTON_HEIGHT * (i + 1), just after the "all"
		// button. The letter matching the current choice is drawn active.
		for (int i = 0; i < this.lCharacters.size(); i++)
		{
			if (CFG.chosen_AlphabetCharachter != null)
				if (this.lCharacters.get(i) == CFG.chosen_AlphabetCharachter.charAt(0))
				{
					lButtons.add(new Button_Menu_Active("[" + this.lCharacters.get(i) + "]", -1, CFG.BUTTON_HEIGHT * (i + 1) + CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true));
					continue;
				}
			lButtons.add(new Button_Menu_Classic("[" + this.lCharacters.get(i) + "]", -1, CFG.BUTTON_HEIGHT * (i + 1) + CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true));
		}

		// When the row ends short of the screen width, it is stretched. The search button keeps
		// BUTTON_WIDTH * 2, the others share the rest evenly, and the last one absorbs the
		// rounding. Example: GAME_WIDTH 1000, BUTTON_WIDTH * 2 = 200 and 7 buttons give width 800
		// / 6 = 133, so the sum is 865 and the last button gets 135.
		if (lButtons.get(lButtons.size() - 1).getPosX() + lButtons.get(lButtons.size() - 1).getWidth() < CFG.GAME_WIDTH)
		{
			int sum = 0;
			int width = (CFG.GAME_WIDTH - CFG.BUTTON_WIDTH * 2) / (lButtons.size() - 1);
			for (int i = 0; i < lButtons.size() - 1; i++)
			{
				if (i == 0)
				{
					lButtons.get(i).setPosX(sum);
					lButtons.get(i).setWidth(CFG.BUTTON_WIDTH * 2);
					sum += lButtons.get(i).getWidth();
				}
				else
				{
					lButtons.get(i).setPosX(sum);
					lButtons.get(i).setWidth(width);
					sum += lButtons.get(i).getWidth();
				}
			}
			lButtons.get(lButtons.size() - 1).setPosX(sum);
			lButtons.get(lButtons.size() - 1).setWidth(CFG.GAME_WIDTH - sum);
		}

		super.initMenu(null, 0, CFG.BUTTON_HEIGHT * 3 / 4, CFG.GAME_WIDTH, CFG.BUTTON_HEIGHT + CFG.PADDING * 2, lButtons, true, false);
		this.updateLanguage();
	}

	@Override
	protected void updateLanguage()
	{
		// Shows the typed search text only while one is set.
		if (CFG.sSearch != null)
			this.getMenuElement(0).setText(CFG.sSearch);
		this.getMenuElement(1).setText("[" + CFG.langManager.get("ALL") + "]");
	}

	@Override
	protected final void actionElement(final int id)
	{
		switch (id)
		{
			case 0 ->
			{
				CFG.showKeyboard();
				return;
			}
			case 1 ->
			{
				// Clears both filters and reloads the view only when a filter is active, so a
				// click with nothing to clear does nothing.
				if (CFG.chosen_AlphabetCharachter != null || CFG.sSearch != null)
				{
					CFG.chosen_AlphabetCharachter = null;
					CFG.sSearch = null;
					CFG.menuManager.setViewID(Menu.eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT);
				}
				return;
			}
		}

		// Applies the letter unless it is already the sole active filter. Clearing the search
		// keeps letter and search filters mutually exclusive.
		if (CFG.chosen_AlphabetCharachter == null || CFG.sSearch != null || CFG.chosen_AlphabetCharachter.charAt(0) != this.lCharacters.get(id - 2))
		{
			CFG.chosen_AlphabetCharachter = "" + this.lCharacters.get(id - 2);
			CFG.sSearch = null;
			CFG.menuManager.setViewID(Menu.eCREATE_RANDOM_GAME_CIVILIZATIONS_SELECT);
		}
	}

}
