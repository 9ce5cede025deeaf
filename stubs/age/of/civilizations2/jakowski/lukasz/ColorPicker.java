// Stand-in for the colour picker of the new-game view, which is drawing only.
package age.of.civilizations2.jakowski.lukasz;

class ColorPicker {
	protected void setVisible(boolean visible, Object owner) {}
}
