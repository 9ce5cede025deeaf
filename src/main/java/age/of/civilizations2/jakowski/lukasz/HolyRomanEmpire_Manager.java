package age.of.civilizations2.jakowski.lukasz;

import java.util.ArrayList;

class HolyRomanEmpire_Manager {
	// The member civs of the empire.
	protected ArrayList<Integer> holyRomanEmpire = new ArrayList<>();
}
