/*
 * A list of ads that also carries messages collected while it was built. merge appends another
 * list's ads and messages, and a null or empty argument adds nothing.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdList extends ArrayList<Ad> implements Serializable {

	private List<Message> messages = new ArrayList<Message>(1);

	public boolean hasMessages() {
		return this.messages.size() > 0;
	}

	public void merge(AdList other) {
		if (other != null && other.size() > 0) {
			this.addAll(other);
		}
		if (other != null && other.hasMessages()) {
			this.messages.addAll(other.getMessages());
		}
	}

	public boolean addMessage(Message message) {
		return messages.add(message);
	}

	public List<Message> getMessages() {
		return messages;
	}

}
