package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;
import java.util.List;

// One line of a hover; the list is copied because callers clear theirs right after.
class MenuElement_Hover_v2_Element2 {
	private final List<MenuElement_Hover_v2_Element_Type> lTypes;

	protected MenuElement_Hover_v2_Element2(List<MenuElement_Hover_v2_Element_Type> types) {
		this.lTypes = new ArrayList<MenuElement_Hover_v2_Element_Type>(types);
	}

	protected String getText() {
		StringBuilder s = new StringBuilder();
		for(MenuElement_Hover_v2_Element_Type t : lTypes) {
			s.append(t.getText());
		}
		return s.toString();
	}
}
