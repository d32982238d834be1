package pl.com.norveno.android.amldata.gotoobjects;

import com.vividsolutions.jts.geom.Point;

import java.util.Date;

/**
 * A place to go to: its point (with the SRID of its coordinates), description, number shown on the
 * map and visibility. Objects of a vector layer also keep their table and PKUID.
 */
public class MLasGotoObject {
	public int gotoObjectId;
	public MLasGotoObjectType type;
	public Point geometry;
	public String description;
	public Date created;
	public boolean visible;
	public Integer objectNumber;
	public String tableName;
	public long pkuid;
}
