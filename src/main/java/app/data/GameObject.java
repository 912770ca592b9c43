package app.data;

/**
 * Base of the game's objects: a set of flag bits, and a copy for instantiating blueprints.
 */
public class GameObject implements Cloneable {
	public int flags;

	public void setFlag(int flag) {
		flags |= flag;
	}

	public void clearFlag(int flag) {
		flags &= ~flag;
	}

	protected GameObject copy() {
		try {
			return (GameObject) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
