/*
 * Base of one piece of a hover line; it holds only that piece's text.
 */
package age.of.civilizations2.jakowski.lukasz;

abstract class MenuElement_Hover_v2_Element_Type {
	private final String sText;

	protected MenuElement_Hover_v2_Element_Type(String text) {
		this.sText = text;
	}

	protected String getText() {
		return sText;
	}
}
