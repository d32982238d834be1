package pl.com.norveno.android.amldata;

/**
 * An iterator with no rows, used when nothing is to be read from the database.
 */
public class EmptyDrawableGeometryIterator extends DrawableGeometryIterator {

	public EmptyDrawableGeometryIterator() {
		super(null, null, null, false);
	}

	@Override
	public boolean hasNext() {
		return false;
	}
}
