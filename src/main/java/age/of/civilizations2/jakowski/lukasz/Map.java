/*
 * Tracks the active map ID and loads that map. loadMap reads game/map/<id>/map.json and builds a
 * Province for each entry of its provinces array. It passes that list to the game, then loads the
 * scenario. The background, coordinates and scale objects are created once and returned by
 * getters. setMapScale does nothing.
 */
package age.of.civilizations2.jakowski.lukasz;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;

class Map {
	private int iActiveMapID = 0;
	private final Map_BG mapBG = new Map_BG();
	private final Map_Coordinates mapCoordinates = new Map_Coordinates();
	private final Map_Scale mapScale = new Map_Scale();

	protected final int getActiveMapID() { return iActiveMapID; }
	protected final void setActiveMapID(int mapID) { iActiveMapID = mapID; }
	protected final Map_BG getMapBG() { return mapBG; }
	protected final Map_Coordinates getMapCoordinates() { return mapCoordinates; }
	protected final Map_Scale getMapScale() { return mapScale; }
	// Drawing only.
	protected final void setMapScale(int mapID, int scale) {}

	// The provinces of the active map, then the scenario on it.
	protected final void loadMap() {
		JsonValue provinces = new JsonReader().parse(Gdx.files.internal("game/map/" + iActiveMapID + "/map.json")).get("provinces");
		List<Province> lProvinces = new ArrayList<>();
		for(int i = 0; i < provinces.size; i++) {
			List<Integer> neighbors = new ArrayList<>();
			for(int neighbor : provinces.get(i).get("neighbors").asIntArray()) {
				neighbors.add(neighbor);
			}
			// A province's ID is its index in the JSON array. An entry with no sea field counts as
			// land.
			lProvinces.add(new Province(i, provinces.get(i).getBoolean("sea", false), neighbors));
		}
		CFG.game.setProvinces(lProvinces);
		CFG.game.loadScenario(false);
	}
}
