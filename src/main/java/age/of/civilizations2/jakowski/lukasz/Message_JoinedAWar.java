/*
 * Message with language key Message_JoinedAWar, sent from civA to civB.
 */
package age.of.civilizations2.jakowski.lukasz;

class Message_JoinedAWar extends Message {
	private static final long serialVersionUID = 1L;

	protected Message_JoinedAWar(int civA, int civB) {
		super("Message_JoinedAWar", civA, civB);
	}
}
