package edu.melnerix.eviada.shared.messaging;

/**
 * The base of every message that the {@link MessageManager} delivers: a description that can be
 * shown to the user, and the {@link Scope} it is delivered in.
 */
public abstract class Message {
	private String description;
	private Scope scope;

	protected Message(String description, Scope scope) {
		this.description = description;
		this.scope = scope;
	}

	public String getDescription() {
		return this.description;
	}

	public Scope getScope() {
		return this.scope;
	}
}
