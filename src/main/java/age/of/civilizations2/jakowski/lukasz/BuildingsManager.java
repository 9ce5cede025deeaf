/*
 * Raises or lowers one of eight building levels in a province's saved data. Each public method
 * hands construct or destroy a function that adds a change to one level and returns the new level,
 * so a change of 0 reads the level and 1 or -1 moves it. Only the province's owner may change a
 * level, and never civ 0. Building costs money and tearing down is free.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.util.function.ToIntBiFunction;

// A building's level in a province: the owner raises it, paying for the next level, or lowers it.
class BuildingsManager {
	// Money per level of the building being built.
	private static final int COST_OF_LEVEL = 100;

	// Adds the change to the building's level and gives the new level (a change of 0 reads it).
	private static final ToIntBiFunction<SaveProvinceData, Integer> FORT = (d, v) -> d.iFort += v, TOWER = (d, v) -> d.iTower += v,
		PORT = (d, v) -> d.iPort += v, FARM = (d, v) -> d.iFarm += v, WORKSHOP = (d, v) -> d.iWorkshop += v,
		LIBRARY = (d, v) -> d.iLibrary += v, ARMOURY = (d, v) -> d.iArmoury += v, SUPPLY = (d, v) -> d.iSupply += v;

	/**
	 * Each of these only passes its building's function; the province and civ checks are all in
	 * construct and destroy.
	 */
	protected static final void constructFort(int provinceID, int civID) { construct(provinceID, civID, FORT); }
	protected static final void constructTower(int provinceID, int civID) { construct(provinceID, civID, TOWER); }
	protected static final void constructPort(int provinceID, int civID) { construct(provinceID, civID, PORT); }
	protected static final void constructFarm(int provinceID, int civID) { construct(provinceID, civID, FARM); }
	protected static final void constructWorkshop(int provinceID, int civID) { construct(provinceID, civID, WORKSHOP); }
	protected static final void constructLibrary(int provinceID, int civID) { construct(provinceID, civID, LIBRARY); }
	protected static final void constructArmoury(int provinceID, int civID) { construct(provinceID, civID, ARMOURY); }
	protected static final void constructSupply(int provinceID, int civID) { construct(provinceID, civID, SUPPLY); }

	protected static final void destroyFort(int provinceID, int civID) { destroy(provinceID, civID, FORT); }
	protected static final void destroyTower(int provinceID, int civID) { destroy(provinceID, civID, TOWER); }
	protected static final void destroyPort(int provinceID, int civID) { destroy(provinceID, civID, PORT); }
	protected static final void destroyFarm(int provinceID, int civID) { destroy(provinceID, civID, FARM); }
	protected static final void destroyWorkshop(int provinceID, int civID) { destroy(provinceID, civID, WORKSHOP); }
	protected static final void destroyLibrary(int provinceID, int civID) { destroy(provinceID, civID, LIBRARY); }
	protected static final void destroyArmoury(int provinceID, int civID) { destroy(provinceID, civID, ARMOURY); }
	protected static final void destroySupply(int provinceID, int civID) { destroy(provinceID, civID, SUPPLY); }

	private static void construct(int provinceID, int civID, ToIntBiFunction<SaveProvinceData, Integer> building) {
		Province province = CFG.game.getProvince(provinceID);
		Civilization civ = CFG.game.getCiv(civID);
		// The next level costs 100 times its number: a current level of 2 gives (2 + 1) × 100 =
		// 300. The long cast keeps the product from overflowing int.
		long cost = (long) COST_OF_LEVEL * (building.applyAsInt(province.saveProvinceData, 0) + 1);
		// The cost is worked out before the checks, but money and level change only when the civ
		// is not the neutral 0, owns the province and can pay the whole cost.
		if(civID > 0 && province.getCivID() == civID && civ.getMoney() >= cost) {
			civ.setMoney(civ.getMoney() - cost);
			building.applyAsInt(province.saveProvinceData, 1);
		}
	}

	private static void destroy(int provinceID, int civID, ToIntBiFunction<SaveProvinceData, Integer> building) {
		Province province = CFG.game.getProvince(provinceID);
		// A level of 0 stays 0, so this method never takes a level below zero, and nothing is
		// refunded.
		if(civID > 0 && province.getCivID() == civID && building.applyAsInt(province.saveProvinceData, 0) > 0) {
			building.applyAsInt(province.saveProvinceData, -1);
		}
	}
}
