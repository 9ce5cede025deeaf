// Stand-in for the map background of the renderer (shaders, minimap): nothing is drawn.
package age.of.civilizations2.jakowski.lukasz;

class Map_BG {
	protected final void updateWorldMap_Shaders() {}
	protected final void disposeMinimapOfCivilizations() {}
}
