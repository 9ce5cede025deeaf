// Stand-in for the map camera of the renderer: nothing is moved.
package age.of.civilizations2.jakowski.lukasz;

class Map_Coordinates {
	protected final void centerToProvinceID(int provinceID) {}
	protected final void setDisableMovingMap(boolean disable) {}
}
