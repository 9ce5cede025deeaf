// Stand-in for the province renderer: nothing is drawn.
package age.of.civilizations2.jakowski.lukasz;

class Game_Render_Province {
	protected static final void updateDrawProvinces() {}
}
