package pl.com.norveno.android.libs.mlasextension.datum;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Source and destination datum codes are cached until reset(). Call reset() after the GPS datum or
 * the project CRS changes.
 */
public class DatumShifter extends GpsMapComponent.DatumShiftDelegate {
	
	/**
	 * A source datum of 0 disables shifting, and getSrcDatumEpsg keeps it rather than falling
	 * back.
	 */
	private static final int NO_TRANSFORM_EPSG = 0;
	public static final int DEFAULT_DATUM_EPSG = 1061;
	
	/**
	 * Sentinels for dstDatumEpsg: -1 means not yet looked up, and -2 means the lookup failed. Both
	 * are negative so they never clash with real codes.
	 */
	private static final int NO_EPSG = -1;
	private static final int INVALID_EPSG = -2;

	private Integer srcDatumEpsg;
	private int dstDatumEpsg = NO_EPSG;
	
	private int getSrcDatumEpsg() {
		if( srcDatumEpsg == null ) {
			// Source datum is the one selected in GPS settings; cached until reset
			srcDatumEpsg = GpsProperties.getInstance().getIntPreference(GpsProperties.GpsPropertiesKey.gpsDatumEpsg, NO_EPSG);
			
			// Fall back to the default source datum
			if (srcDatumEpsg < 0) {
				srcDatumEpsg = DatumShifter.DEFAULT_DATUM_EPSG;
			}
		}
		return srcDatumEpsg;
	}

	private int getDstDatumEpsg() throws DatumHelper.NoDatumForCrsException {
		if( INVALID_EPSG  == dstDatumEpsg ) {
			/*
			 * Lookup of the destination datum failed during a previous call;
			 * the failure is remembered until reset
			 */
			throw new DatumHelper.NoDatumForCrsException();
		}
		
		if( NO_EPSG == dstDatumEpsg ) {
			// Destination datum is resolved from the project CRS and cached until reset
			int dstCrsEpsg = AppProperties.getInstance().getProjectEpsg();
			try {
				dstDatumEpsg = DatumHelper.getDatumEpsgForCrs(dstCrsEpsg, AMLDatabase.getInstance());
			}
			catch( DatumHelper.NoDatumForCrsException ex ) {
				dstDatumEpsg = INVALID_EPSG;
				throw ex;
			}
			
		}
		return dstDatumEpsg;
	}
	
	@Override
	public void reset() {
		srcDatumEpsg = null;
		dstDatumEpsg = NO_EPSG;  
		
	}
	
	/**
	 * Returns the input unchanged when shifting is disabled or both datums are equal. Both lookup
	 * failures surface as CannotPerformDatumShift.
	 */
	@Override
	public Coordinate performDatumShift(Coordinate srcCoord)
			throws CannotPerformDatumShift {
		final int srcDatumEpsg = getSrcDatumEpsg();
		
		// User wants to ignore datum conversion for whatever reason
		if( srcDatumEpsg != NO_TRANSFORM_EPSG ) {
			try {
				final int dstDatumEpsg = getDstDatumEpsg();
			
				// Shift only when source and destination datums differ
				if( srcDatumEpsg != dstDatumEpsg ) {
					srcCoord = DatumHelper.pointDatumShift(srcCoord, srcDatumEpsg,
							dstDatumEpsg, AMLDatabase.getInstance());
				}
			} catch (DatumHelper.NoTransformForDatums e) {
				throw new CannotPerformDatumShift();
			} catch (DatumHelper.NoDatumForCrsException e) {
				throw new CannotPerformDatumShift();
			}
		}
		return srcCoord;
	}


}
