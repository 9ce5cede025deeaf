/*
 * A serializable list of a civilization's messages, kept in the order added and read by index.
 */
package age.of.civilizations2.jakowski.lukasz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class MessageBox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Message> lMessages = new ArrayList<>();

	protected final void addMessage(Message message) { lMessages.add(message); }
	protected final int getMessagesSize() { return lMessages.size(); }
	protected final Message getMessage(int i) { return lMessages.get(i); }

	/**
	 * An index out of range is ignored rather than raising an error. Removing a message shifts the
	 * later messages down by one.
	 */
	protected final void removeMessageM(int i) {
		if(i >= 0 && i < lMessages.size()) {
			lMessages.remove(i);
		}
	}
}
