package edu.melnerix.eviada.shared.messaging;

/**
 * A scope implemented using a bit-flag.
 */
public class BitFlagScope implements Scope {
	private int bitmap;

	/**
	 * Create a new bit-flag scope
	 * 
	 * @param bitmap
	 *            the flags representing this scope
	 */
	public BitFlagScope(int bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public boolean matches(Scope toMatch) {
		if (toMatch == Scope.ANY) {
			return true;
		}
		else if (toMatch instanceof BitFlagScope) {
			// Scopes match when they share at least one set bit: 0101 matches 0100 but not 1010. A
			// zero bitmap matches only Scope.ANY.
			return (this.bitmap & ((BitFlagScope)toMatch).bitmap) != 0;
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {
		return Integer.toBinaryString(this.bitmap);
	}
}
