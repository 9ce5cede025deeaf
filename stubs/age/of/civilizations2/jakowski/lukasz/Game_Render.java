// Stand-in for the map renderer: nothing is drawn.
package age.of.civilizations2.jakowski.lukasz;

class Game_Render {
	protected static final void updateRenderer() {}
	protected static final void updateDrawMoveUnits() {}
	protected static final void updateDrawCivRegionNames_FogOfWar() {}
}
