package edu.melnerix.eviada.shared.messaging;

/**
 * Specifies the scope of a {@link Message} 
 */
public interface Scope {
	
	/**
	 * As a message's scope this matches every registration. As a registration scope, the result
	 * depends on the message scope's matches.
	 */
	public static final Scope ANY = new Scope() {

		@Override
		public boolean matches(Scope possibleScope) {
			return true;
		}
	};
	
	public boolean matches(Scope possibleScope);
}
