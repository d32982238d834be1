/*
 * A value key for one goto object, compared and hashed on both the id and the kind, so the same id
 * can name different objects of different kinds.
 */
package pl.com.norveno.android.amldata.gotoobjects;

/**
 * Identifies one goto object by its id and kind.
 */
public class MLasGotoObjectSelection {
	public final int id;
	public final MLasGotoObjectType type;

	public MLasGotoObjectSelection(int id, MLasGotoObjectType type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MLasGotoObjectSelection))
			return false;
		MLasGotoObjectSelection other = (MLasGotoObjectSelection) o;
		return id == other.id && type == other.type;
	}

	@Override
	public int hashCode() {
		// The type must not be null, or hashing throws a NullPointerException.
		return 31 * id + type.hashCode();
	}
}
