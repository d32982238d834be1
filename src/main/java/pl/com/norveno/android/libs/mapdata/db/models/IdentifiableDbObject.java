package pl.com.norveno.android.libs.mapdata.db.models;

/**
 * A database row identified by its primary key.
 */
public interface IdentifiableDbObject<T> {
	T getId();
}
