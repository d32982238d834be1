/*
 * Answers which app features are offered: a lazily created singleton whose stateOf methods each
 * return ENABLED without consulting any stored state.
 */
package pl.com.norveno.android.libs.features;

/**
 * The features this build of the app offers. Every feature the app uses is enabled: no edition or
 * licence narrows them.
 */
public class AppFeatures {
	private static AppFeatures instance;

	/**
	 * Synchronized so that two threads making the first call at once still create only one
	 * instance.
	 */
	public static synchronized AppFeatures getInstance() {
		if (instance == null) {
			instance = new AppFeatures();
		}
		return instance;
	}

	/**
	 * Callers compare the result with ENABLED, so changing a return value here is enough to hide
	 * that feature.
	 */
	public AppFeatureState stateOfRasterLayers() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfVectorLayers() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfOnlineLayers() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfDropboxSupport() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfGroupRasterImport() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfDXFImport() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfTCloudAccess() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfCacheDownload() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfMapLayersStyles() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfSurveyLayerStyles() {
		return AppFeatureState.ENABLED;
	}

	public AppFeatureState stateOfSurveys() {
		return AppFeatureState.ENABLED;
	}
}
