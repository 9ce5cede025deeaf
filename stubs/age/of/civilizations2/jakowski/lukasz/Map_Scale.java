// Stand-in for the map's zoom of the renderer: only the scale value is kept.
package age.of.civilizations2.jakowski.lukasz;

class Map_Scale {
	protected static final float STANDARD_SCALE = 1.0f;
	private float fCurrentScale = STANDARD_SCALE;

	protected final float getCurrentScale() { return fCurrentScale; }
	protected final void setCurrentScale(float scale) { fCurrentScale = scale; }
}
