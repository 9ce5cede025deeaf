/*
 * A text piece of a hover line, built from a string and a colour.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.graphics.Color;

class MenuElement_Hover_v2_Element_Type_Text extends MenuElement_Hover_v2_Element_Type {
	// The colour is drawing only.
	protected MenuElement_Hover_v2_Element_Type_Text(String text, Color color) {
		super(text);
	}
}
