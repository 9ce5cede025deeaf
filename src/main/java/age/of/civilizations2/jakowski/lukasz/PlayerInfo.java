/*
 * Holds a room player's name, chosen civ ID (-1 until chosen) and ready flag.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;

// A player of a multiplayer room.
class PlayerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final String name;
	protected int countryId = -1;
	protected boolean ready = false;

	protected PlayerInfo(String name) {
		this.name = name;
	}
}
