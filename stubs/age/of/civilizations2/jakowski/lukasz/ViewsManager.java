// Stand-in for the map views of the renderer (colouring the map by a statistic): nothing is drawn.
package age.of.civilizations2.jakowski.lukasz;

class ViewsManager {
	protected final void disableAllViews() {}
	protected final void clearData() {}
}
