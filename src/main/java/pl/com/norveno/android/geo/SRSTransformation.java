/*
 * Builds a proj4j CoordinateTransform between two coordinate reference systems and wraps it in a
 * Transformation that also knows the destination SRID. Each system comes either from an explicit
 * proj4 definition or from its EPSG code through a shared cache. Every constructor ends in the
 * four-argument one. The three-argument one swaps in the project's definition, taken from
 * AppProperties, on the matching side. Unknown systems and failed or non-finite results all
 * surface as IllegalStateException, so callers such as ReferenceSystemCompatibility need to catch
 * only that one type. Geometries are transformed on a clone.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFilter;
import com.vividsolutions.jts.geom.Geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A 2D coordinate transformation between two reference systems, given by EPSG code or by proj4
 * definition (proj4j). Points that cannot be transformed raise IllegalStateException.
 */
public class SRSTransformation {

	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	/**
	 * Systems built from EPSG codes are kept for the life of the process, keyed by "EPSG:n". Two
	 * threads missing at once both build the same system, and the later put simply replaces it.
	 */
	private static final Map<String, CoordinateReferenceSystem> CRS_CACHE =
			new ConcurrentHashMap<String, CoordinateReferenceSystem>();

	private final int dstSrid;
	private final Transformation transformation;

	public SRSTransformation(SpatialReferenceSystem src, SpatialReferenceSystem dst) {
		this(src.srid, dst.srid);
	}

	public SRSTransformation(int srcSrid, int dstSrid) {
		this(null, srcSrid, null, dstSrid);
	}

	/**
	 * The project's proj4 definition replaces the EPSG definition on the side whose code is the
	 * project EPSG.
	 */
	public SRSTransformation(int srcSrid, String projectProj4Def, int dstSrid) {
		// Each side gets the project definition only when its code equals the project EPSG. For
		// example, with project EPSG 2180 and definition D, (4326, D, 2180) uses the EPSG entry
		// for 4326 and D for 2180. When both codes are 2180, both sides use D.
		this(projectDefinitionFor(srcSrid, projectProj4Def), srcSrid,
				projectDefinitionFor(dstSrid, projectProj4Def), dstSrid);
	}

	/**
	 * A null proj4 definition takes the EPSG definition of the code.
	 */
	public SRSTransformation(String srcProj4, int srcEpsg, String dstProj4, int dstEpsg) {
		this.dstSrid = dstEpsg;
		// Both systems are resolved before the transform is created, so an unknown code throws
		// here and no half-built object escapes.
		CoordinateTransform transform = new CoordinateTransformFactory().createTransform(
				crsFor(srcProj4, srcEpsg), crsFor(dstProj4, dstEpsg));
		this.transformation = new Transformation(transform, dstEpsg);
	}

	private static String projectDefinitionFor(int srid, String projectProj4Def) {
		// Returns null when no project definition is given or the code is not the project's, which
		// makes crsFor fall back to the EPSG lookup.
		return projectProj4Def != null && AppProperties.getInstance().getProjectEpsg() == srid
				? projectProj4Def : null;
	}

	private static CoordinateReferenceSystem crsFor(String proj4, int epsg) {
		String name = "EPSG:" + epsg;
		try {
			// An explicit definition is built fresh and never cached, so it cannot shadow the
			// standard EPSG entry stored under the same name.
			if (proj4 != null) {
				return CRS_FACTORY.createFromParameters(name, proj4);
			}
			CoordinateReferenceSystem crs = CRS_CACHE.get(name);
			if (crs == null) {
				crs = CRS_FACTORY.createFromName(name);
				CRS_CACHE.put(name, crs);
			}
			return crs;
		} catch (Proj4jException e) {
			// An unknown code or an unparsable proj4 string becomes IllegalStateException, the
			// same type the transform methods throw.
			throw new IllegalStateException("Unknown reference system " + name, e);
		}
	}

	/**
	 * False also for codes proj4j does not know.
	 */
	public static boolean isGeographic(int srid) {
		try {
			// Only a true result counts as geographic.
			return Boolean.TRUE.equals(crsFor(null, srid).isGeographic());
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public int getDstSRID() {
		return dstSrid;
	}

	public Transformation getTransformation() {
		return transformation;
	}

	public MapPoint transform(MapPoint point) {
		// Only x and y are passed on; the MapPoint result carries no z.
		Coordinate c = transformation.transform(new Coordinate(point.x, point.y));
		return new MapPoint(c.x, c.y);
	}

	public Coordinate transform(Coordinate coordinate) {
		return transformation.transform(coordinate);
	}

	/**
	 * Transforms coordinates, coordinate lists and geometries; z values are kept unchanged.
	 */
	public static class Transformation {
		private final CoordinateTransform transform;
		private final int dstSrid;

		Transformation(CoordinateTransform transform, int dstSrid) {
			this.transform = transform;
			this.dstSrid = dstSrid;
		}

		public Coordinate transform(Coordinate coordinate) {
			ProjCoordinate result = new ProjCoordinate();
			try {
				// Only x and y go to proj4j; z is copied unchanged from the input when the result
				// is built below.
				transform.transform(new ProjCoordinate(coordinate.x, coordinate.y), result);
			} catch (Proj4jException e) {
				throw new IllegalStateException("Cannot transform " + coordinate, e);
			}
			// A result with NaN or infinite ordinates is treated as a failure too, so callers see
			// a single exception type.
			if (Double.isNaN(result.x) || Double.isNaN(result.y)
					|| Double.isInfinite(result.x) || Double.isInfinite(result.y)) {
				throw new IllegalStateException("Cannot transform " + coordinate);
			}
			return new Coordinate(result.x, result.y, coordinate.z);
		}

		public List<Coordinate> transform(List<Coordinate> coordinates) {
			// The first coordinate that fails aborts the whole list; no partial result is
			// returned.
			List<Coordinate> result = new ArrayList<Coordinate>(coordinates.size());
			for (Coordinate coordinate : coordinates) {
				result.add(transform(coordinate));
			}
			return result;
		}

		/**
		 * A transformed copy with the destination SRID; the geometry given is left unchanged.
		 */
		public Geometry transform(Geometry geometry) {
			// The input is cloned so it stays untouched. The filter sets only X and Y, so z
			// ordinates survive. If a coordinate fails part-way, the exception propagates and the
			// half-transformed clone is dropped.
			Geometry copy = (Geometry) geometry.clone();
			copy.apply(new CoordinateSequenceFilter() {
				@Override
				public void filter(CoordinateSequence seq, int i) {
					Coordinate c = transform(seq.getCoordinate(i));
					seq.setOrdinate(i, CoordinateSequence.X, c.x);
					seq.setOrdinate(i, CoordinateSequence.Y, c.y);
				}

				@Override
				public boolean isDone() {
					// Returning false makes JTS visit every coordinate of every component.
					return false;
				}

				@Override
				public boolean isGeometryChanged() {
					// Returning true makes JTS call geometryChanged on the clone, so its cached
					// envelope is recomputed for the later extent checks.
					return true;
				}
			});
			// The result carries the destination SRID, so a later transformation of it starts from
			// the right system.
			copy.setSRID(dstSrid);
			return copy;
		}
	}
}
