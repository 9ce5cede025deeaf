/*
 * Builds the one-row filter bar shown above the civilization list when adding civilizations to a
 * scenario event. The row holds a search field, an "all" button and one button for each distinct
 * first letter of the localized names of civilizations not yet in the game. Letters come from the
 * bundled civilization list and the editor list, with duplicates dropped and the result sorted. A
 * click writes the filter into the shared CFG.chosen_AlphabetCharachter and CFG.sSearch fields,
 * then reloads the add-civilization view, which reads them. Button ids follow list order: 0 is
 * search, 1 is "all", and 2 onward index lCharacters.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.List;

class Menu_CreateScenario_Events_AddCiv_Alphabet extends SliderMenu {
	
	/**
	 * Distinct, sorted first letters; the letter button with id n maps to index n-2.
	 */
	private List<Character> lCharacters;
	/**
	 * Localized label shown in front of whatever text the search field draws.
	 */
	private String nSearch=null;
	
	protected Menu_CreateScenario_Events_AddCiv_Alphabet(){
		List<MenuElement> lMenuElements = new ArrayList<>();
							
		nSearch = CFG.langManager.get("Search");
		lMenuElements.add(new Button_Menu_Classic_Search("", CFG.PADDING*2, 0, CFG.PADDING, CFG.BUTTON_WIDTH*2, CFG.BUTTON_HEIGHT, true){
			@Override
			protected String getTextToDraw() {
				return nSearch+": "+super.getTextToDraw();
			}
			@Override
			protected void buildElementHover() {
				List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<>();
				List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<>();
				lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("Search"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
				lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));lTypes.clear();
					
				menuElementHover = new MenuElement_Hover_v2(lHoverElements);
			}
		});
		// The "all" button is drawn active while no letter filter is chosen, and classic
		// otherwise.
		if(CFG.chosen_AlphabetCharachter==null)
			lMenuElements.add(new Button_Menu_Active(null, -1, CFG.BUTTON_WIDTH*2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true){
				@Override
				protected void buildElementHover() {
					List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<>();
					List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<>();
					lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
					lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));lTypes.clear();
						
					menuElementHover = new MenuElement_Hover_v2(lHoverElements);
				}
			});
		else
			lMenuElements.add(new Button_Menu_Classic(null, -1, CFG.BUTTON_WIDTH*2, CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true){
				@Override
				protected void buildElementHover() {
					List<MenuElement_Hover_v2_Element2> lHoverElements = new ArrayList<>();
					List<MenuElement_Hover_v2_Element_Type> lTypes = new ArrayList<>();
					lTypes.add(new MenuElement_Hover_v2_Element_Type_Text(CFG.langManager.get("AllCivilizations"), CFG.COLOR_BUTTON_GAME_TEXT_ACTIVE));
					lHoverElements.add(new MenuElement_Hover_v2_Element2(lTypes));lTypes.clear();
						
					menuElementHover = new MenuElement_Hover_v2(lHoverElements);
				}
			});
		
		// Names are separated by semicolons; those already in the game are skipped below.
		String[] arrayOfCivNames = Gdx.files.internal("game/civilizations/Age_of_Civilizations").readString().split(";");
		// The empty default means the second loop does nothing when the editor list can't be read,
		// because the GdxRuntimeException is swallowed. Android reads it from local storage, other
		// platforms from internal files.
		String[] civs_AddByUser = new String[]{};
		try {
			civs_AddByUser = (CFG.isAndroid() ? Gdx.files.local("game/civilizations_editor/Age_of_Civilizations") : Gdx.files.internal("game/civilizations_editor/Age_of_Civilizations")).readString().split(";");
		}catch(GdxRuntimeException e) {}
		
		lCharacters = new ArrayList<>();
		
		for(int n=0; n<arrayOfCivNames.length; n++) {
			if(!CFG.isInTheGame(arrayOfCivNames[n])) {
				boolean b=true;
					
				// Linear duplicate check; the Character from the list is unboxed, so == compares
				// char values.
				for(int i=0; i<lCharacters.size(); i++) {
					if(lCharacters.get(i)==CFG.langManager.getCiv(arrayOfCivNames[n]).charAt(0)) {
						b=false;
						break;
					}
				}
				
				if(b) {
					lCharacters.add(CFG.langManager.getCiv(arrayOfCivNames[n]).charAt(0));
				}
			}
		}
		
		for(int n=0; n<civs_AddByUser.length; n++) {
			if(!CFG.isInTheGame(civs_AddByUser[n])) {
				boolean b=true;
					
				for(int i=0; i<lCharacters.size(); i++) {
					if(lCharacters.get(i)==CFG.langManager.getCiv(civs_AddByUser[n]).charAt(0)) {
						b=false;
						break;
					}
				}
				
				if(b) {
					lCharacters.add(CFG.langManager.getCiv(civs_AddByUser[n]).charAt(0));
				}
			}
		}
		// Exchange sort, ascending by char code, so 'C','A','B' becomes 'A','B','C' and uppercase
		// letters come before lowercase.
		for(int i=0; i<lCharacters.size()-1; i++) {
			for(int n=i+1; n<lCharacters.size(); n++) {
				if(lCharacters.get(i)>lCharacters.get(n)) {
					Character temp = lCharacters.get(i);
					lCharacters.set(i, lCharacters.get(n));
					lCharacters.set(n, temp);
				}
			}
		}
		
		
		for(int n=0; n<lCharacters.size(); n++) {
			// Only the button of the currently chosen letter is drawn active.
			if(CFG.chosen_AlphabetCharachter!=null && lCharacters.get(n)==CFG.chosen_AlphabetCharachter.charAt(0))
				lMenuElements.add(new Button_Menu_Active("["+lCharacters.get(n)+"]", -1, (CFG.BUTTON_WIDTH*2)+(CFG.BUTTON_HEIGHT*(n+1)), CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true));
			else
				lMenuElements.add(new Button_Menu_Classic("["+lCharacters.get(n)+"]", -1, (CFG.BUTTON_WIDTH*2)+(CFG.BUTTON_HEIGHT*(n+1)), CFG.PADDING, CFG.BUTTON_HEIGHT, CFG.BUTTON_HEIGHT, true));
		}
		
		// When the row ends short of the screen edge, it is stretched. Search keeps
		// BUTTON_WIDTH*2, the other buttons share the rest equally, and the last one takes the
		// remainder so the row ends at GAME_WIDTH. Example: GAME_WIDTH 1000, BUTTON_WIDTH 100 and
		// 5 elements give width 800/4=200, so the buttons start at 0, 200, 400 and 600, and the
		// last one starts at 800 with width 200.
		if(lMenuElements.get(lMenuElements.size()-1).getPosX()+lMenuElements.get(lMenuElements.size()-1).getWidth()<CFG.GAME_WIDTH) {
			int width = (CFG.GAME_WIDTH-(CFG.BUTTON_WIDTH*2)) / (lMenuElements.size()-1);
			int lastTakenX = 0;
			
			for(int i=0; i<lMenuElements.size()-1; i++) {
				if(i==0) {
					lMenuElements.get(i).setPosX(lastTakenX);
					lMenuElements.get(i).setWidth(CFG.BUTTON_WIDTH*2);
					lastTakenX+=lMenuElements.get(i).getWidth();
				}else {
					lMenuElements.get(i).setPosX(lastTakenX);
					lMenuElements.get(i).setWidth(width);
					lastTakenX+=lMenuElements.get(i).getWidth();
				}
			}
			
			lMenuElements.get(lMenuElements.size()-1).setPosX(lastTakenX);
			lMenuElements.get(lMenuElements.size()-1).setWidth(CFG.GAME_WIDTH-lastTakenX);
		}
		
		initMenu(null, 0, CFG.BUTTON_HEIGHT*3/4, CFG.GAME_WIDTH, CFG.BUTTON_HEIGHT+(CFG.PADDING*2), 
				lMenuElements, true, false);
		updateLanguage();
	}
	@Override
	protected void updateLanguage(){
		// The field shows the search text only while one is set.
		if(CFG.sSearch!=null)
			getMenuElement(0).setText(CFG.sSearch);
		getMenuElement(1).setText("["+CFG.langManager.get("ALL")+"]");
	}
	@Override
	protected final void actionElement(int id){
		switch(id){
			case 0:
				CFG.showKeyboard();
			break;
			case 1:
				// Clears both filters and reloads only when a filter is set; otherwise the click
				// does nothing.
				if(CFG.chosen_AlphabetCharachter!=null || CFG.sSearch!=null) {
					CFG.chosen_AlphabetCharachter = null;
					CFG.sSearch = null;
					CFG.menuManager.setViewID(Menu.eCREATE_SCENARIO_EVENTS_ADD_CIV);
				}
			break;
			default:
				// Reloads unless this same letter is already chosen with no search text. Choosing
				// a letter always clears the search.
				if(CFG.chosen_AlphabetCharachter==null || CFG.sSearch!=null || CFG.chosen_AlphabetCharachter.charAt(0)!=lCharacters.get(id-2)) {
					CFG.chosen_AlphabetCharachter = ""+lCharacters.get(id-2);
					CFG.sSearch = null;
					CFG.menuManager.setViewID(Menu.eCREATE_SCENARIO_EVENTS_ADD_CIV);
				}
		}
	}
}
