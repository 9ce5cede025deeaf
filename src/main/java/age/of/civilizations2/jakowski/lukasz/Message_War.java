/*
 * Message with language key Message_War, from civA to civB.
 */
package age.of.civilizations2.jakowski.lukasz;

class Message_War extends Message {
	private static final long serialVersionUID = 1L;

	protected Message_War(int civA, int civB) {
		super("Message_War", civA, civB);
	}
}
