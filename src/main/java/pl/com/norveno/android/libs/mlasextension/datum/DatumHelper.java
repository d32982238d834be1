/*
 * Finds datum EPSG codes and shifts coordinates between datums, using the spatial_ref_sys and
 * transf_params tables of an AMLDatabase. pointDatumShift first looks for a direct parameter row
 * between the two datums and otherwise for a route through one intermediate datum. Each matching
 * row becomes a proj-style definition with seven towgs84 values, which is passed to
 * SRSTransformation. Database errors and missing rows are both reported through the two nested
 * checked exceptions.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.SRSTransformation;

public class DatumHelper {

	public static class NoTransformForDatums extends Exception {

	}

	public static class NoDatumForCrsException extends Exception {

	}

	/**
	 * Group 1 captures the digits after an AUTHORITY tag that follows the quoted DATUM name in the
	 * WKT, and an optional SPHEROID[...] block may sit between them.
	 */
	private static final String DATUM_REGEX = "DATUM\\[\"[^\"]+\".+?(?:SPHEROID\\[[^\\]]+\\])?.+?AUTHORITY\\[[^0-9]+([0-9]+)";
	private static final Pattern PATTERN = Pattern.compile(DATUM_REGEX);

	public static int getDatumEpsgForCrs(int crsEpsg, AMLDatabase db) throws NoDatumForCrsException {

		String query = "SELECT srtext FROM spatial_ref_sys WHERE srid = "
				+ crsEpsg;
		try {
			Stmt stmt = db.prepare(query);
			try {
				// Only the first row is read, and a missing row, a failed match or a database
				// error all end in NoDatumForCrsException.
				if (stmt.step()) {
					String srtext = stmt.column_string(0);
					Matcher matcher = PATTERN.matcher(srtext);
					if (matcher.find() && matcher.groupCount() > 0) {
						return Integer.valueOf(matcher.group(1));
					}
				}
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			throw new NoDatumForCrsException();
		}
		throw new NoDatumForCrsException();
	}

	public static double getCurrentEpoch() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// getActualMaximum gives 366 in a leap year and 365 otherwise, so day 73 of a 365-day year
		// adds 0.2 to the year number, and the year's last day adds exactly 1.0.
		final int daysInYearInclLeap = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		return cal.get(Calendar.YEAR) + (double)cal.get(Calendar.DAY_OF_YEAR) / daysInYearInclLeap;
	}

	/**
	 * Single-step shift: columns 1–7 of the row are the source towgs84 values, and the point goes
	 * straight to the destination datum code.
	 */
	private static Coordinate transformPointWithParams(int srcDatumEPSG, int dstDatumEPSG,
			Coordinate pt, Stmt stmt) throws jsqlite.Exception {
		final SRSTransformation
			forward = new SRSTransformation(extractSrcTransformParams(stmt),
										srcDatumEPSG,
										prepareDstTransformParams(),
										dstDatumEPSG);
		return forward.transform(pt);
	}

	private static Coordinate transformPointWithProxyParams(int srcDatumEPSG, int dstDatumEPSG,
			Coordinate pt, Stmt stmt) throws jsqlite.Exception {
		// Column 16 names the intermediate datum. Columns 1–7 take the point from the source to
		// that datum, then columns 9–15 take it from there to the destination, so the two steps
		// must run in this order.
		final int proxyEPSG = extractProxyEpsg(stmt);
		final SRSTransformation
			forward = new SRSTransformation(extractSrcTransformParams(stmt),
										srcDatumEPSG,
										prepareDstTransformParams(),
										proxyEPSG),
			backward = new SRSTransformation(extractSrcProxyTransformParams(stmt),
										proxyEPSG,
										prepareDstTransformParams(),
										dstDatumEPSG);
		pt = forward.transform(pt);
		pt = backward.transform(pt);
		return pt;
	}

	private static Coordinate performSimpleTransform(Coordinate pt, int srcDatumEPSG, int dstDatumEPSG,
			AMLDatabase db) throws jsqlite.Exception {
		// The second SELECT reads rows stored in the opposite direction and negates the seven
		// shift values, so one stored row serves both directions. Only the first row that comes
		// back is used.
		String query = "SELECT t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params"
				+ " WHERE from_epsg=" + srcDatumEPSG
				+ " AND to_epsg=" + dstDatumEPSG
				+ " UNION "
				+ "SELECT t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params"
				+ " WHERE to_epsg=" + srcDatumEPSG
				+ " AND from_epsg=" + dstDatumEPSG;
		Stmt stmt = db.prepare(query);
		try {
			if (stmt.step()) {
				pt = transformPointWithParams(srcDatumEPSG, dstDatumEPSG, pt, stmt);
			} else {
				// A null result tells pointDatumShift to try the proxy route instead.
				return null;
			}
		} finally {
			stmt.close();
		}
		return pt;
	}

	private static Coordinate performProxyTransform(Coordinate pt, int srcDatumEPSG, int dstDatumEPSG,
			AMLDatabase db) throws jsqlite.Exception {
		// sd lists each datum that is reachable from the source in one step, in to_epsg. Its
		// parameters run from the source to that neighbour, and rows stored the other way have
		// their values negated.
		String sd = "(SELECT to_epsg, t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params WHERE from_epsg = "
				+ srcDatumEPSG
				+ " UNION SELECT from_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params WHERE to_epsg = "
				+ srcDatumEPSG + ") AS sd";
		// td mirrors sd for the destination: from_epsg names a neighbour, and its parameters run
		// from that neighbour to the destination.
		String td = "(SELECT from_epsg, t0, tx, ty, tz, rx, ry, rz, ds FROM transf_params WHERE to_epsg = "
				+ dstDatumEPSG
				+ " UNION SELECT to_epsg, t0, -tx, -ty, -tz, -rx, -ry, -rz, -ds FROM transf_params WHERE from_epsg = "
				+ dstDatumEPSG + ") AS td";
		// The join on the shared neighbour puts the source-step values in columns 0–7, the
		// destination-step values in 8–15 and the proxy code in 16. If several proxies exist, only
		// the first row returned is used.
		String query = "SELECT sd.t0, sd.tx, sd.ty, sd.tz, sd.rx, sd.ry, sd.rz, sd.ds, td.t0, td.tx, td.ty, td.tz, td.rx, td.ry, td.rz, td.ds, sd.to_epsg FROM "
				+ sd + " JOIN " + td + " ON sd.to_epsg = td.from_epsg";
		Stmt stmt = db.prepare(query);
		try {
			if (stmt.step()) {
				pt = transformPointWithProxyParams(srcDatumEPSG, dstDatumEPSG, pt, stmt);
			} else {
				return null;
			}
		} finally {
			stmt.close();
		}
		return pt;
	}

	/**
	 *
	 * @param pt punkt do podprzesunięcia
	 * @param srcDatumEPSG EPSG datum w którym podany jest punkt wejściowy
	 * @param dstDatumEPSG EPSG datum do którego przesunięty ma być punkt
	 * @param db baza geopaczki, w której znajduje tabela transf_params
	 * @return Współrzędne punktu z przesuniętymi parametrami datum
	 * @throws NoTransformForDatums
	 *             zgłaszane w przypadku braku transformacji dla podanych
	 *             parametrów
	 */
	public static Coordinate pointDatumShift(Coordinate pt, int srcDatumEPSG, int dstDatumEPSG,
			AMLDatabase db) throws NoTransformForDatums {
		// A NaN height is rejected before any query, as an IllegalArgumentException rather than
		// NoTransformForDatums.
		if (Double.isNaN(pt.z)) {
			throw new IllegalArgumentException("Coordinate must have non NaN altitude");
		}

		try {
			// A direct row wins over a proxy route, and the proxy query runs only when no direct
			// row exists.
			final Coordinate simpleResult = performSimpleTransform(pt, srcDatumEPSG, dstDatumEPSG, db);
			if (simpleResult != null) {
				return simpleResult;
			}
			final Coordinate proxyResult = performProxyTransform(pt, srcDatumEPSG, dstDatumEPSG, db);
			if (proxyResult != null) {
				return proxyResult;
			}
		} catch (jsqlite.Exception e) {
			throw new NoTransformForDatums();
		}

		throw new NoTransformForDatums();
	}

	private static int extractProxyEpsg(Stmt stmt) throws jsqlite.Exception {
		// Column 16 is sd.to_epsg, the intermediate datum chosen by the join.
		return stmt.column_int(16);
	}

	private static String extractSrcProxyTransformParams(Stmt stmt) throws jsqlite.Exception {
		// Locale.ENGLISH keeps '.' as the decimal separator, so the commas only separate values.
		// %f prints six decimals, so a value such as 0.0000004 becomes 0.000000.
		return String.format(Locale.ENGLISH,
				"+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
				stmt.column_double(9),
				stmt.column_double(10),
				stmt.column_double(11),
				stmt.column_double(12),
				stmt.column_double(13),
				stmt.column_double(14),
				stmt.column_double(15));
	}

	private static String extractSrcTransformParams(Stmt stmt) throws jsqlite.Exception {
		return String.format(Locale.ENGLISH,
				"+proj=latlong +ellps=GRS80 +towgs84=%f,%f,%f,%f,%f,%f,%f",
				stmt.column_double(1),
				stmt.column_double(2),
				stmt.column_double(3),
				stmt.column_double(4),
				stmt.column_double(5),
				stmt.column_double(6),
				stmt.column_double(7));
	}

	private static String prepareDstTransformParams() {
		return "+proj=latlong +ellps=GRS80 +datum=WGS84";
	}

}
