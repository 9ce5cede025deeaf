/*
 * buildData lists each province's saveProvinceData in province order, so index i is province i;
 * these objects stay shared with the live provinces.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The provinces.
class Save_GameData_4 implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<SaveProvinceData> lProvincesData;

	protected final void buildData() {
		lProvincesData = new ArrayList<>();
		for(int i = 0; i < CFG.game.getProvincesSize(); i++) {
			lProvincesData.add(CFG.game.getProvince(i).saveProvinceData);
		}
	}
}
