/*
 * Joins the texts of a hover's elements into one string.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.List;

class MenuElement_Hover_v2 {
	private final List<MenuElement_Hover_v2_Element2> lElements;

	protected MenuElement_Hover_v2(List<MenuElement_Hover_v2_Element2> elements) {
		this.lElements = elements;
	}

	// One line per element.
	protected String getText() {
		StringBuilder s = new StringBuilder();
		for(MenuElement_Hover_v2_Element2 e : lElements) {
			// The separator is added only once the builder holds text, so the texts "", "A" and
			// "B" give "A; B".
			s.append(s.length() > 0 ? "; " : "").append(e.getText());
		}
		return s.toString();
	}
}
