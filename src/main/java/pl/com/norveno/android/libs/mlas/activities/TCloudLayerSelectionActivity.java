/*
 * Fetches the TCloud layer list for the given extent in the background, shows it as a multi-choice
 * list and passes the checked layers to the import screen. onCreate reads the extent and calls
 * loadLayers, which starts a LayerListTask. The task requests the list and parses it through
 * parseCatalogue. onPostExecute then stores the result in catalogue and fills the list. The import
 * click maps checked rows back to layer names through catalogue, so the catalogue's order and the
 * list's order must stay the same. The retry button runs loadLayers again after a failure.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.TCloudProperties;

/**
 * Lets the user choose the TCloud OpenStreetMap layers to import over the picked extent (extras
 * "geometryWkt" and "srid"). The layer list comes from the TCloud server (TCloudProperties): a GET
 * of /osm/layers with the extent, answered with
 * &lt;layers downloadUrl="..."&gt;&lt;layer&gt;&lt;name/&gt;&lt;title/&gt;&lt;/layer&gt;...&lt;/layers&gt;.
 * Import starts TCloudImportActivity with the package address ("dataDownloadUrl", /osm/package
 * unless the list names another), the extent and the chosen names ("layersList").
 */
public class TCloudLayerSelectionActivity extends Activity implements View.OnClickListener {

	private static final String TAG = TCloudLayerSelectionActivity.class.getSimpleName();

	private String geometryWkt;
	private int srid;
	private TextView statusText;
	private ListView layerList;
	private Button importButton;
	private Button retryButton;
	/**
	 * Set by each finished LayerListTask and null after a failed load; its key order is the row
	 * order of the list.
	 */
	private LayerCatalogue catalogue;

	/**
	 * The layers the server offers (name to title) and where their package is downloaded.
	 */
	static class LayerCatalogue {
		String downloadUrl;
		/**
		 * Maps layer name to title. LinkedHashMap keeps the server's order, which both the list
		 * and the import click rely on. A repeated name keeps its first position and takes the
		 * later title.
		 */
		final LinkedHashMap<String, String> layers = new LinkedHashMap<String, String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcloud_layer_selection);
		setTitle(R.string.tcloud_layer_selection_title);
		geometryWkt = getIntent().getStringExtra("geometryWkt");
		// Is -1 when the caller gave no srid; that value is still sent to the server as it is.
		srid = getIntent().getIntExtra("srid", -1);
		statusText = (TextView) findViewById(R.id.tcloud_layers_status);
		layerList = (ListView) findViewById(R.id.tcloud_layers_list);
		layerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		importButton = (Button) findViewById(R.id.tcloud_layers_import);
		importButton.setOnClickListener(this);
		retryButton = (Button) findViewById(R.id.tcloud_layers_retry);
		retryButton.setOnClickListener(this);
		loadLayers();
	}

	/**
	 * Runs at start and on retry. Import stays disabled until a load yields at least one layer, so
	 * the import click never sees a null catalogue.
	 */
	private void loadLayers() {
		statusText.setText(R.string.tcloud_layers_loading);
		importButton.setEnabled(false);
		retryButton.setVisibility(View.GONE);
		new LayerListTask(TCloudProperties.getServerUrl(getApplicationContext())).execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tcloud_layers_retry) {
			loadLayers();
		} else if (v.getId() == R.id.tcloud_layers_import) {
			List<String> chosen = new ArrayList<String>();
			// The keys come in the same order as the titles given to the adapter, so row i is name
			// i. For example, with layers roads and rivers, a check on row 1 chooses rivers.
			List<String> names = new ArrayList<String>(catalogue.layers.keySet());
			SparseBooleanArray checked = layerList.getCheckedItemPositions();
			for (int i = 0; i < names.size(); i++) {
				if (checked.get(i)) {
					chosen.add(names.get(i));
				}
			}
			// When nothing is checked, the prompt is shown again and no import starts.
			if (chosen.isEmpty()) {
				statusText.setText(R.string.tcloud_layers_pick);
				return;
			}
			Intent intent = new Intent(this, TCloudImportActivity.class);
			intent.putExtra("dataDownloadUrl", catalogue.downloadUrl);
			intent.putExtra("geometryWkt", geometryWkt);
			intent.putExtra("srid", srid);
			intent.putExtra("layersList", chosen.toArray(new String[chosen.size()]));
			// This screen stays open beneath the import screen.
			startActivity(intent);
		}
	}

	/**
	 * Reads the layer list the server sent; null when it is none.
	 */
	static LayerCatalogue parseCatalogue(byte[] xml, String defaultDownloadUrl) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml)).getDocumentElement();
			// Any other root, such as an error document, counts as no list.
			if (!"layers".equals(root.getNodeName())) {
				return null;
			}
			LayerCatalogue catalogue = new LayerCatalogue();
			String downloadUrl = root.getAttribute("downloadUrl");
			// getAttribute returns an empty string when the attribute is absent, so in that case
			// the caller's default package address is used.
			catalogue.downloadUrl = downloadUrl.isEmpty() ? defaultDownloadUrl : downloadUrl;
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct layer children of the root are read. A layer without a usable name
				// is skipped, and a layer without a title shows its name.
				if (node instanceof Element && "layer".equals(node.getNodeName())) {
					String name = text((Element) node, "name");
					String title = text((Element) node, "title");
					if (name != null) {
						catalogue.layers.put(name, title != null ? title : name);
					}
				}
			}
			return catalogue;
		} catch (Exception e) {
			Log.w(TAG, "Not a layer list: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the trimmed text of the first direct child element with that name, or null when
	 * there is none or its text is blank; later children with the same name are ignored.
	 */
	private static String text(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName())) {
				String text = node.getTextContent().trim();
				return text.isEmpty() ? null : text;
			}
		}
		return null;
	}

	private class LayerListTask extends AsyncTask<Void, Void, LayerCatalogue> {
		private final String serverUrl;

		LayerListTask(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		@Override
		protected LayerCatalogue doInBackground(Void... params) {
			// SyncHttpClient runs the request on this background thread and calls the handler
			// before get returns, so body is filled in by the time it is read below.
			SyncHttpClient client = new SyncHttpClient();
			// A single attempt: a failure goes straight to the retry button.
			client.setMaxRetriesAndTimeout(0, 0);
			// A one-slot holder, because the anonymous handler can only write through a final
			// variable.
			final byte[][] body = new byte[1][];
			RequestParams query = new RequestParams();
			query.put("geometry", geometryWkt);
			query.put("srid", String.valueOf(srid));
			client.get(serverUrl + "/osm/layers", query, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					body[0] = responseBody;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.w(TAG, "Layer list request failed (" + statusCode + ")");
				}
			});
			// A failed request leaves body empty, which gives null without any parsing.
			return body[0] == null ? null : parseCatalogue(body[0], serverUrl + "/osm/package");
		}

		@Override
		protected void onPostExecute(LayerCatalogue result) {
			// A screen that is finishing gets no view updates.
			if (isFinishing()) {
				return;
			}
			catalogue = result;
			if (result == null) {
				statusText.setText(R.string.tcloud_server_error);
				retryButton.setVisibility(View.VISIBLE);
				// Clears the rows left over from an earlier successful load.
				layerList.setAdapter(null);
				return;
			}
			statusText.setText(R.string.tcloud_layers_pick);
			layerList.setAdapter(new ArrayAdapter<String>(TCloudLayerSelectionActivity.this,
					android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>(result.layers.values())));
			// An empty layer list keeps import disabled.
			importButton.setEnabled(!result.layers.isEmpty());
		}
	}
}
