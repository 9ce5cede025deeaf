// Stand-in for a civ's region as the renderer draws it (its name over the map).
package age.of.civilizations2.jakowski.lukasz;

class CivRegion {
	protected final void buildScaleOfText() {}
}
