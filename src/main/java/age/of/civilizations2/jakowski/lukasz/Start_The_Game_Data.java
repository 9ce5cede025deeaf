/*
 * Holds a single flag, fixed at construction, that says whether a save was loaded.
 */
package age.of.civilizations2.jakowski.lukasz;

class Start_The_Game_Data {
	protected final boolean loadedSave;

	protected Start_The_Game_Data(boolean loadedSave) {
		this.loadedSave = loadedSave;
	}
}
