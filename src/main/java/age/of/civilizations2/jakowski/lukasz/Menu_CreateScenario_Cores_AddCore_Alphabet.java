/*
 * Builds a one-row filter bar: a search button, an ALL button, then one button per distinct first
 * character of civilization names, in ascending order. The filter is held in the shared fields
 * CFG.chosen_AlphabetCharachter and CFG.sSearch. The constructor reads them to choose which button
 * is drawn as active. actionElement writes them and then sets the view to
 * eCREATE_SCENARIO_CORES_ADD_CORE. Choosing a letter clears sSearch, and ALL clears both fields.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

class Menu_CreateScenario_Cores_AddCore_Alphabet extends SliderMenu{

	/**
	 * Localized "Search" label, read once in the constructor and used as the prefix of the search
	 * button's text.
	 */
	private String						nSearch							= null;

	/**
	 * Distinct first characters in ascending order; entry k belongs to menu element k + 2, after
	 * the search and ALL buttons.
	 */
	private List<Character>				lCharacters;
	
	protected Menu_CreateScenario_Cores_AddCore_Alphabet(){
		List<MenuElement> lMenuElements = new ArrayList<MenuElement>();

		nSearch = CFG.langManager.get("Search");
		lMenuElements.add(
			new Button_Menu_Classic_Search("", CFG.PADDING * 2, 0, CFG.PADDING, CFG.BUTTON_WIDTH * 2, CFG.BUTTON_HEIGHT, true){
				@Override
				protected void buildElementHover(){
					List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<MenuElement_Hover_v2_Element2>();
					List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();
					
					lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("Search"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
					lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));
					lTypes.clear();
					
					menuElementHover = new MenuElement_Hover_v2(lHoverElements);
				}
				@Override
				protected String getTextToDraw(){
					// Draws as "Search: " followed by the button's own text, which is "" unless
					// updateLanguage put the current query there.
					return nSearch + ": " + super.getTextToDraw();
				}
			}
		);
		// ALL is drawn active only while no letter is chosen.
		if(CFG.chosen_AlphabetCharachter == null)
			lMenuElements.add(
				new Button_Menu_Active(null, -1, CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true){
					@Override
					protected void buildElementHover(){
						List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<MenuElement_Hover_v2_Element2>();
						List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();
						
						lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
						lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));
						lTypes.clear();
						
						menuElementHover = new MenuElement_Hover_v2(lHoverElements);
					}
				}
			);
		else
			lMenuElements.add(
				new Button_Menu_Classic(null, -1, CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true){
					@Override
					protected void buildElementHover(){
						List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<MenuElement_Hover_v2_Element2>();
						List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>();
						
						lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
						lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));
						lTypes.clear();
						
						menuElementHover = new MenuElement_Hover_v2(lHoverElements);
					}
				}
			);

		//search first char's
		lCharacters = new ArrayList<Character>();
		// The scan starts at civilization index 1, so index 0 adds no character.
		for(int i = 1; i < CFG.game.getCivsSize(); i++){
			boolean bIs = false;
			for(int y = 0; y < lCharacters.size(); y++)
				if(lCharacters.get(y) == CFG.game.getCiv(i).getCivName().charAt(0)){
					bIs = true;
					break;
				}
			if(!bIs)
				lCharacters.add(CFG.game.getCiv(i).getCivName().charAt(0));
		}
		//order by alphabet
		for(int i = 0; i < lCharacters.size() - 1; i++)
			for(int y = i + 1; y < lCharacters.size(); y++){
				// Exchange sort by UTF-16 value, so uppercase letters come before lowercase ones;
				// {'D','A','C'} becomes {'A','C','D'}.
				if(lCharacters.get(i) > lCharacters.get(y)){
					char b = lCharacters.get(i);
					lCharacters.set(i, lCharacters.get(y));
					lCharacters.set(y, b);
				}
			}

		for(int i = 0; i < lCharacters.size(); i++){
			// Only the button whose character matches the chosen one is active. Letter i starts at
			// BUTTON_WIDTH * 2 + BUTTON_HEIGHT * (i + 1), which is just after the ALL button for i
			// = 0.
			if(CFG.chosen_AlphabetCharachter != null && lCharacters.get(i) == CFG.chosen_AlphabetCharachter.charAt(0))
				lMenuElements.add(
						new Button_Menu_Active("[" + lCharacters.get(i) + "]", -1, CFG.BUTTON_HEIGHT * (i + 1) + CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true)
					);
			else
				lMenuElements.add(
						new Button_Menu_Classic("[" + lCharacters.get(i) + "]", -1, CFG.BUTTON_HEIGHT* (i + 1) + CFG.BUTTON_WIDTH * 2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true)
					);
		}
		// Stretch the bar to fill the screen only when the buttons end short of its right edge.
		// The search button keeps BUTTON_WIDTH * 2 and the rest share what is left. For example,
		// with GAME_WIDTH 1003, BUTTON_WIDTH 100 and 5 elements, width = 803 / 4 = 200, so the last
		// button gets 1003 - 800 = 203.
		if(lMenuElements.get(lMenuElements.size() - 1).getPosX() + lMenuElements.get(lMenuElements.size() - 1).getWidth() < CFG.GAME_WIDTH){
			int width = (CFG.GAME_WIDTH - CFG.BUTTON_WIDTH * 2) / (lMenuElements.size() - 1);
			int posX = 0;
			// Places each element at the right edge of the one before it. The last element is left
			// out so it can take all the width that is left.
			for(int i = 0; i < lMenuElements.size() - 1; i++){
				if(i == 0){
					lMenuElements.get(i).setPosX(posX);
					lMenuElements.get(i).setWidth(CFG.BUTTON_WIDTH * 2);
					posX += lMenuElements.get(i).getWidth();
				}else{
					lMenuElements.get(i).setPosX(posX);
					lMenuElements.get(i).setWidth(width);
					posX += lMenuElements.get(i).getWidth();
				}
			}
			lMenuElements.get(lMenuElements.size() - 1).setPosX(posX);
			lMenuElements.get(lMenuElements.size() - 1).setWidth(CFG.GAME_WIDTH - posX);
		}
		// The height is one button row plus PADDING above and below, matching the posY of PADDING
		// given to every button.
		initMenu(null, 0, CFG.BUTTON_HEIGHT * 3 / 4, CFG.GAME_WIDTH, CFG.BUTTON_HEIGHT + CFG.PADDING * 2, lMenuElements, true, false);
		// Runs after initMenu so elements 0 and 1 can be reached by index to get their texts.
		updateLanguage();
	}
	@Override
	protected void updateLanguage(){
		// With no active query, the search button keeps the empty text it was built with.
		if(CFG.sSearch != null)
			getMenuElement(0).setText(CFG.sSearch);
		getMenuElement(1).setText("[" + CFG.langManager.get("ALL") + "]");
	}

	@Override
	protected final void actionElement(int idElement){
		if(idElement == 0)
			CFG.showKeyboard();
		else if(idElement == 1){
			// ALL does nothing when no filter is set, so the view is not reset for no change.
			if(CFG.chosen_AlphabetCharachter != null || CFG.sSearch != null){
				CFG.chosen_AlphabetCharachter = null;
				CFG.sSearch = null;	
				CFG.menuManager.setViewID(Menu.eCREATE_SCENARIO_CORES_ADD_CORE);
			}
		}else if(CFG.chosen_AlphabetCharachter == null || CFG.sSearch != null || CFG.chosen_AlphabetCharachter.charAt(0) != lCharacters.get(idElement - 2)){
			CFG.chosen_AlphabetCharachter = "" + lCharacters.get(idElement - 2);
			CFG.sSearch = null;
			CFG.menuManager.setViewID(Menu.eCREATE_SCENARIO_CORES_ADD_CORE);
		}
	}
}
