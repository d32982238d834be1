/*
 * An intent service that downloads an OSM package for a geometry extent and a list of layers,
 * unzips it and imports it. Layer geometry is written to a separate vector database, while map,
 * layer and font metadata go through the ORMLite helper. A savepoint on the vector database is
 * paired with a transaction on the helper, so both are kept or both are rolled back. After a
 * successful import, the vector cache of every map is cleared. Progress and errors are broadcast
 * through the base class, and error codes come from the layer importer's listener callbacks.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;
import pl.com.norveno.android.libs.mapdata.osm.remote.TCloudOSMPackageDownloader;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ImportOSMDataService extends ImporterServiceBase implements
		SingleOSMLayerImporter.OSMLayerImportListener,
		TCloudOSMPackageDownloader.PackageDownloaderListener {

	/**
	 * The extension is appended to each layer name from the map definition to find that layer's
	 * file, so layer roads is read from roads.shp.
	 */
	private static final String LAYER_FILE_EXTENSION = ".shp";
	private static final String TAG = ImportOSMDataService.class.getSimpleName();
	/**
	 * These are the action and extra keys read by onHandleIntent. The srid extra falls back to -1
	 * when it is absent.
	 */
	public static final String IMPORT_OSM_PACKAGE_ACTION = "importOSMPackage";
	public static final String OSM_GEOMETRY_EXTENT_WKT = "geometryWkt";
	public static final String OSM_DATA_DOWNLOAD_URL = "dataDownloadUrl";
	public static final String OSM_LAYERS_LIST = "layersList";
	public static final String OSM_GEOMETRY_SRID = "srid";
	
	/**
	 * Resource names and message templates are resolved once in onCreate, which Android runs
	 * before any intent is handled.
	 */
	private String mapDefFileName;
	private String resourcesDefFileName;
	private String resourcesDirName;
	
	private String downloadingMsgTemplate;
	private String extractingMsgTemplate;
	private String importingMsgTemplate;
	
	public ImportOSMDataService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mapDefFileName = getString(R.string.tcloud_map_def_file);
		resourcesDefFileName = getString(R.string.tcloud_resources_def_file);
		resourcesDirName = getString(R.string.tcloud_resources_dir);
		extractingMsgTemplate = getString(R.string.tcloud_extracting_package);
		downloadingMsgTemplate = getString(R.string.tcloud_downloading_package);
		importingMsgTemplate = getString(R.string.tcloud_importing_layer);
	}
	
	@Override
	protected void unzipProgressCallback(int entryNumber, int entriesCount) {
		// The percentage is truncated, not rounded: entry 37 of 50 gives 74, and 2 of 3 gives 66.
		int progressPercent = (int)(100.0f * entryNumber / entriesCount);
		String msg = String.format(Locale.getDefault(), extractingMsgTemplate, String.valueOf(progressPercent)+"%");
		broadcastEventWithMessage("importInfo", msg);
	}
	
	@Override
	public void downloadProgressCallback(long progressIndex, long countTotal) {
		// Progress stays 0 when the total is zero or negative, which avoids a division by zero.
		// For example, 512 of 2048 bytes gives 25.
		int progress = 0;
		if (countTotal > 0) {
			progress = (int)(100.0f * progressIndex / countTotal);
		}
		String msg = String.format(Locale.getDefault(), downloadingMsgTemplate, String.valueOf(progress)+"%");
		broadcastEventWithMessage("importInfo", msg);
	}
	
	@Override
	protected void onImportingLayer(String layerName) {
		String msg = String.format(Locale.getDefault(), importingMsgTemplate, layerName);
		broadcastEventWithMessage("importInfo", msg);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (IMPORT_OSM_PACKAGE_ACTION.equals(intent.getAction())) {
			TCloudOSMPackageDownloader packageDownloader = new TCloudOSMPackageDownloader();
			String geometryWkt = intent.getStringExtra(OSM_GEOMETRY_EXTENT_WKT);
			String dataDownloadUrl = intent.getStringExtra(OSM_DATA_DOWNLOAD_URL);
			int srid = intent.getIntExtra(OSM_GEOMETRY_SRID, -1);
			String[] layersList = intent.getStringArrayExtra(OSM_LAYERS_LIST);
			
			// Both files start as null, so the cleanup after the try can still run when the
			// download or the extraction throws an IOException.
			File osmZippedPackage = null, extractedPackage = null;
			
			try {
				broadcastEventWithMessage("importInfo", getString(R.string.tcloud_preparing_package));
				
				// The package is downloaded into the app cache directory, with this service as the
				// listener for download progress.
				osmZippedPackage = packageDownloader.downloadPackage(dataDownloadUrl, geometryWkt, srid, layersList,
						getCacheDir(), this);
				
				extractedPackage = prepareExtractPlace(osmZippedPackage);
				
				unzipFile(osmZippedPackage, extractedPackage);
				
				boolean transactionSuccess = importExtractedPackageWithinTransaction(extractedPackage);
				
				if (transactionSuccess) {
					// The cache is cleared only after a committed import, so no map keeps vector
					// cache built from data that came before the import.
					clearVectorCacheForAllMaps();
					onImportSuccessful();
				}
				else {
					onImportFailed();
				}
				
			} catch (IOException e) {

				Log.e(TAG, "Error importing OSM: "+e.getMessage());
				onImportFailed();
			}
			
			// The cleanup runs after both success and an IOException, removing the zip, the
			// extracted files and the base-class state.
			clearDownloadedFile(osmZippedPackage);
			clearZipExtractedData(extractedPackage);
			cleanup();
			
		} else {
			Log.w(TAG, "Unsupported action: " + intent.getAction());
		}

	}
	
	private boolean importExtractedPackageWithinTransaction(final File extractedPackageDir) {
		// The vector database at the AppProperties path is opened for this import only and is
		// closed in the finally block below.
		final jsqlite.VectorDatabase db = new jsqlite.VectorDatabase();

		try {
			try {
				db.openOrCreate(
						AppProperties.getInstance().getVectorDbPath(),
						jsqlite.Constants.SQLITE_OPEN_READWRITE);

				db.exec("SAVEPOINT osm_import",null);
				
				// callInTransaction commits when the callable returns and rolls back when it
				// throws, rethrowing the error as an SQLException. importExtractedPackage either
				// returns true or throws, so a failed layer ends up in the catch below.
				boolean savepointNotFailed = TransactionManager.callInTransaction(getHelper()
						.getConnectionSource(), new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						return importExtractedPackage(db, extractedPackageDir);
					}
				});

				if (savepointNotFailed) {
					db.exec("RELEASE SAVEPOINT osm_import", null);
				} else {
					db.exec("ROLLBACK TO SAVEPOINT osm_import", null);
				}
				
				return savepointNotFailed;
			} catch (SQLException se) {
				Log.e(TAG, "Error processing transaction while importing OSM: "
						+ se.getMessage());
				se.printStackTrace();
				db.exec("ROLLBACK TO SAVEPOINT osm_import", null);
				return false;
			} finally {
				// A jsqlite error from opening, from an exec, from the rollback in the catch or
				// from this close falls to the outer catch, and the method returns false.
				db.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error in vector database while importing OSM: "
					+ e.getMessage());
			return false;
		}

	}

	/**
	 * Throws as soon as one layer import fails, skipping the remaining layers and all fonts. That
	 * failure, XML and vector errors are thrown as SQLException, so the enclosing transaction
	 * rolls back.
	 */
	private boolean importExtractedPackage(jsqlite.VectorDatabase db, File extractedPackageDir) throws SQLException {
		try {
			// Layer files sit at the top of the extracted directory, while fonts and other layer
			// resources are looked up in the resources subdirectory.
			File resourcesDir = new File(extractedPackageDir, resourcesDirName);
			SingleOSMLayerImporter layerImporter = new SingleOSMLayerImporter();
			OSMResourceImporter resourceImporter = new OSMResourceImporter();
			File mapDefFile = new File(extractedPackageDir, mapDefFileName);
			File resourcesDefFile = new File(extractedPackageDir, resourcesDefFileName);
			TCloudOSMMapDefReader mapDefReader = new TCloudOSMMapDefReader();
			TCloudOSMResourceDefReader resourceDefReader = new TCloudOSMResourceDefReader();
			
			TCloudOSMMapDef mapDef = (TCloudOSMMapDef) mapDefReader.readFile(mapDefFile);
			
			for (TCloudOSMMapLayerDef layerDef : mapDef.getLayerDefs()) {
				final String layerName = layerDef.getName();
				
				onImportingLayer(layerName);
				
				File layerFile = new File(extractedPackageDir, layerName + LAYER_FILE_EXTENSION);
				// This service is passed in as the listener, so the importer can report style,
				// encoding and shape errors through the callbacks at the end of this class.
				if (!layerImporter.importVector(db, layerFile, resourcesDir, layerDef, getHelper(), this)) {
					throw new SQLException("Cannot import layer " + layerName);
				}
			}
			
			TCloudOSMResourceListDef resources = (TCloudOSMResourceListDef) resourceDefReader.readFile(resourcesDefFile);
			
			for (TCloudOSMResourceDef resourceDef : resources.getResourceDefList()) {
				 // Only FONT entries are imported and other resource types are skipped. An
				 // IOException from a font import is caught below and rethrown as an SQLException.
				 if (TCloudOSMResourceDef.ResourceType.FONT.equals(resourceDef.getResourceType())) {
					 File fontFile = new File(resourcesDir, resourceDef.getFile());
					 resourceImporter.importFontFile(fontFile, getHelper());
				 }
			}
		} catch (IOException e) {
			Log.e(TAG, "Error parsing XML definitions: " + e.getMessage());
			e.printStackTrace();
			throw new SQLException(e);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Error handling vector database: " + e.getMessage());
			throw new SQLException(e);
		}
		return true;
	}

	private void clearVectorCacheForAllMaps() {
		try {
			// A failure here is only logged, because the import has already committed and is still
			// reported as successful.
			List<Map> allMaps = getHelper().getDaoFor(Map.class).queryForAll();
			for (Map map : allMaps) {
				CacheManager.clearVectorCacheForMap(map.getId());
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot clear vector cache for maps: "+e.getMessage());
		}
	}

	/**
	 * Adds a style code to the ENCODING_ERROR, INVALID_SHAPE_ERROR and GENERAL_ERROR codes
	 * inherited from ErrorCode.
	 */
	public static class OSMErrorCode extends ErrorCode {
		public final static String STYLE_NOT_FOUND = "styleNotFound";
	}
	
	@Override
	public void onStyleNotFound() {
		failWithErrorCode(OSMErrorCode.STYLE_NOT_FOUND);
	}

	@Override
	public void onEncodingError() {
		failWithErrorCode(OSMErrorCode.ENCODING_ERROR);
	}

	@Override
	public void onInvalidShapeError() {
		failWithErrorCode(OSMErrorCode.INVALID_SHAPE_ERROR);
	}
	
	/**
	 * This generic code covers download, extraction and transaction failures, which carry no more
	 * specific cause.
	 */
	private void onImportFailed() {
		failWithErrorCode(OSMErrorCode.GENERAL_ERROR);
	}

}
