/*
 * Message with language key Message_War_CivIsAtWar, from civA to civB.
 */
package age.of.civilizations2.jakowski.lukasz;

class Message_War_CivIsAtWar extends Message {
	private static final long serialVersionUID = 1L;

	protected Message_War_CivIsAtWar(int civA, int civB) {
		super("Message_War_CivIsAtWar", civA, civB);
	}
}
