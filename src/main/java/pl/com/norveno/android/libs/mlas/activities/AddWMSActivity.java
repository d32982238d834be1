/*
 * Lets the user pick a stored WMS server or connect to a new address, then check some of its
 * layers and add them to the current map. On creation the stored servers fill the spinner, and the
 * selected server's layers are listed only if it offers the map's CRS. Connect starts a background
 * task that fetches GetCapabilities, parses it and stores the server in one transaction. The task
 * then reloads the spinner with that server selected. Add joins the checked layers into one
 * LayerWms with its Layer and map link, all in one transaction. The servers list follows spinner
 * positions and serverLayers follows list positions; both are refilled before their adapters are
 * set.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.loopj.android.http.SyncHttpClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.tileproviders.TileDownloader;

/**
 * Adds layers of a WMS server to the current map as one WMS layer (on top of the online layers),
 * in the map's CRS. The server is one kept in the meta database, or a new address whose
 * GetCapabilities is read and kept (with its layers and reference systems). RESULT_OK when a
 * layer was added.
 */
public class AddWMSActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	private static final String TAG = AddWMSActivity.class.getSimpleName();
	/**
	 * Matches a token ending in EPSG, one or more colons and digits, in any case, so "EPSG:2180",
	 * "epsg:2180" and "urn:ogc:def:crs:EPSG::2180" all give 2180 through find(); tokens such as
	 * "CRS:84" give nothing.
	 */
	private static final Pattern EPSG_CODE = Pattern.compile("EPSG:+(\\d+)$", Pattern.CASE_INSENSITIVE);

	private EditText urlEdit;
	private Spinner serverSpinner;
	private ListView layerList;
	private TextView statusText;
	private Button addButton;
	/**
	 * Index i is the server at spinner position i; loadServers clears and refills it from the
	 * database.
	 */
	private final List<WmsServer> servers = new ArrayList<WmsServer>();
	/**
	 * Index i is the layer at list position i; it stays empty when the server does not offer the
	 * map's CRS.
	 */
	private final List<WmsServerLayer> serverLayers = new ArrayList<WmsServerLayer>();
	/**
	 * The server whose layers are listed; the spinner listener compares against it by identity,
	 * and addSelectedLayers adds its layers.
	 */
	private WmsServer selectedServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_wms);
		setTitle(R.string.add_wms_title);
		urlEdit = (EditText) findViewById(R.id.add_wms_url);
		serverSpinner = (Spinner) findViewById(R.id.add_wms_servers);
		layerList = (ListView) findViewById(R.id.add_wms_layers);
		layerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		statusText = (TextView) findViewById(R.id.add_wms_status);
		addButton = (Button) findViewById(R.id.add_wms_add);
		addButton.setOnClickListener(this);
		findViewById(R.id.add_wms_connect).setOnClickListener(this);
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// loadServers has already shown the server it selects.
				if (servers.get(position) == selectedServer) {
					return;
				}
				// Picking a server replaces whatever address was typed with the stored one.
				urlEdit.setText(servers.get(position).getUrl());
				showServer(servers.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// With -1 the first server in the list is selected, unless a stored server has that id.
		loadServers(-1);
	}

	/**
	 * Rebuilds the spinner and shows the server whose id is selectId, or the first one. If the
	 * query fails the list is already cleared, so the spinner ends up empty.
	 */
	private void loadServers(int selectId) {
		try {
			servers.clear();
			servers.addAll(getHelper().getDaoFor(WmsServer.class).queryForAll());
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read the WMS servers: " + e.getMessage());
		}
		List<String> names = new ArrayList<String>();
		int selected = 0;
		for (WmsServer server : servers) {
			if (server.getId() == selectId) {
				// The size before adding is this server's position; for example, a match on the
				// third server gives 2.
				selected = names.size();
			}
			names.add(server.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverSpinner.setAdapter(adapter);
		// With no servers nothing is shown, and the layer list and Add button keep their previous
		// state.
		if (!servers.isEmpty()) {
			serverSpinner.setSelection(selected);
			urlEdit.setText(servers.get(selected).getUrl());
			showServer(servers.get(selected));
		}
	}

	/**
	 * Lists the server's layers when it serves the map's CRS.
	 */
	private void showServer(WmsServer server) {
		selectedServer = server;
		serverLayers.clear();
		List<String> titles = new ArrayList<String>();
		try {
			// Rereads the server row, so an object from an older list shows what storeServer last
			// wrote.
			getHelper().getDaoFor(WmsServer.class).refresh(server);
			boolean crsServed = false;
			int mapCrs = QueryHelper.getCurrentMap(getHelper()).getCrs();
			for (WmsServerCrs crs : server.getCrsList()) {
				// The OR keeps the flag true once any stored CRS equals the map's; the loop does
				// not stop early.
				crsServed |= crs.getCrs() == mapCrs;
			}
			if (crsServed) {
				for (WmsServerLayer layer : server.getWmsLayers()) {
					serverLayers.add(layer);
					titles.add(layer.getTitle() != null ? layer.getTitle() : layer.getName());
				}
				statusText.setText(server.getAbstractString());
			} else {
				statusText.setText(getString(R.string.add_wms_crs_not_served, mapCrs));
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read the WMS server: " + e.getMessage());
			statusText.setText(R.string.toast_database_error);
		}
		// A new adapter clears earlier checks, so check positions always refer to the current
		// serverLayers.
		layerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
		addButton.setEnabled(!serverLayers.isEmpty());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_wms_connect) {
			String url = urlEdit.getText().toString().trim();
			if (url.isEmpty()) {
				return;
			}
			statusText.setText(R.string.add_wms_connecting);
			new CapabilitiesTask(url).execute();
		} else if (v.getId() == R.id.add_wms_add) {
			addSelectedLayers();
		}
	}

	private void addSelectedLayers() {
		final List<WmsServerLayer> chosen = new ArrayList<WmsServerLayer>();
		// Positions line up with serverLayers because both the titles and serverLayers were filled
		// in the same loop in showServer.
		SparseBooleanArray checked = layerList.getCheckedItemPositions();
		for (int i = 0; i < serverLayers.size(); i++) {
			if (checked.get(i)) {
				chosen.add(serverLayers.get(i));
			}
		}
		if (chosen.isEmpty() || selectedServer == null) {
			statusText.setText(R.string.add_wms_pick_layers);
			return;
		}
		try {
			// The LayerWms, the Layer and the map link are written together or not at all; a
			// failure leaves the screen open with an error.
			TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					addLayer(selectedServer, chosen);
					return null;
				}
			});
			setResult(RESULT_OK);
			finish();
		} catch (SQLException e) {
			Log.e(TAG, "Cannot add the WMS layer: " + e.getMessage());
			statusText.setText(R.string.toast_database_error);
		}
	}

	/**
	 * Names are joined with "," for the WMS layer list and titles with ", " for the display name.
	 * For example, names roads and rivers, with titles null and Rivers, give "roads,rivers" and
	 * "roads, Rivers".
	 */
	private void addLayer(WmsServer server, List<WmsServerLayer> chosen) throws SQLException {
		MetaDatabaseHelper helper = getHelper();
		Map map = QueryHelper.getCurrentMap(helper);
		StringBuilder names = new StringBuilder();
		StringBuilder titles = new StringBuilder();
		for (WmsServerLayer layer : chosen) {
			names.append(names.length() == 0 ? "" : ",").append(layer.getName());
			titles.append(titles.length() == 0 ? "" : ", ")
					.append(layer.getTitle() != null ? layer.getTitle() : layer.getName());
		}
		LayerWms layerWms = new LayerWms();
		layerWms.setWmsServer(server);
		layerWms.setLayerList(names.toString());
		// This is the map's CRS, which showServer checked is among the server's before any layer
		// could be chosen.
		layerWms.setCrs(map.getCrs());
		helper.getDaoFor(LayerWms.class).create(layerWms);
		Layer layer = new Layer();
		layer.setType(Layer.LayerType.WMS.toString());
		// LayerWms must be created first so that its generated id is set and can be linked here.
		layer.setLayerDataId(layerWms.getId());
		layer.setName(titles.toString());
		helper.getDaoFor(Layer.class).create(layer);
		QueryHelper.addMapLayerOnTop(helper, map, layer, titles.toString(), null);
	}

	/**
	 * What a GetCapabilities document says of the server.
	 */
	static class Capabilities {
		String version;
		String title;
		String abstractText;
		/**
		 * Name to title in document order; a repeated name keeps its first position and takes the
		 * last title.
		 */
		final LinkedHashMap<String, String> layers = new LinkedHashMap<String, String>();
		/**
		 * Each EPSG code once, in the order first seen.
		 */
		final Set<Integer> epsgCodes = new LinkedHashSet<Integer>();
	}

	/**
	 * Reads a WMS 1.1.1 or 1.3.0 GetCapabilities document: the named layers (name to title) and the
	 * EPSG codes of SRS/CRS anywhere in the layer tree. Null when it is none.
	 */
	static Capabilities parseCapabilities(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getLocalName returns null; with it, both namespaced and
			// plain documents are matched by local name.
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			Element root = document.getDocumentElement();
			// Accepts roots such as WMT_MS_Capabilities and WMS_Capabilities; any other root gives
			// null.
			if (!root.getLocalName().endsWith("Capabilities")) {
				return null;
			}
			Capabilities capabilities = new Capabilities();
			// getAttribute gives "" when the attribute is absent, which storeServer treats as
			// 1.1.1.
			capabilities.version = root.getAttribute("version");
			Element service = firstChild(root, "Service");
			if (service != null) {
				capabilities.title = childText(service, "Title");
				capabilities.abstractText = childText(service, "Abstract");
			}
			// Every Layer at any depth, in document order. Group layers without a Name are not
			// listed, but their SRS/CRS codes still count.
			NodeList layers = root.getElementsByTagNameNS("*", "Layer");
			for (int i = 0; i < layers.getLength(); i++) {
				Element layer = (Element) layers.item(i);
				String name = childText(layer, "Name");
				if (name != null) {
					String title = childText(layer, "Title");
					capabilities.layers.put(name, title != null ? title : name);
				}
				// Only direct children are read, so each nested layer's codes are read once, when
				// that layer itself comes up in the loop.
				for (Node child = layer.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element && ("SRS".equals(child.getLocalName()) || "CRS".equals(child.getLocalName()))) {
						// An element may hold several codes separated by whitespace; each one is
						// tried on its own.
						for (String code : child.getTextContent().trim().split("\\s+")) {
							Matcher matcher = EPSG_CODE.matcher(code);
							if (matcher.find()) {
								// A digit run too large for an int throws here, and the outer
								// catch then makes the whole result null.
								capabilities.epsgCodes.add(Integer.valueOf(matcher.group(1)));
							}
						}
					}
				}
			}
			return capabilities;
		} catch (Exception e) {
			Log.w(TAG, "Not a WMS capabilities document: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the first direct child with this local name in any namespace, or null.
	 */
	private static Element firstChild(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && localName.equals(child.getLocalName())) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		Element child = firstChild(parent, localName);
		return child == null ? null : child.getTextContent().trim();
	}

	/**
	 * Keeps the server of the url with what its capabilities say, replacing the layers and
	 * reference systems kept of it before. Returns its id.
	 */
	private int storeServer(final String url, final Capabilities capabilities) throws SQLException {
		// The server row and the full replacement of its CRS and layer rows commit together.
		return TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Dao<WmsServer, Integer> serverDao = getHelper().getDaoFor(WmsServer.class);
				// Looked up by the exact url string, so connecting to the same address again
				// updates that row and keeps its id.
				WmsServer server = serverDao.queryBuilder().where().eq(WmsServer.URL, url).queryForFirst();
				if (server == null) {
					server = new WmsServer();
					server.setUrl(url);
				}
				server.setName(capabilities.title != null && !capabilities.title.isEmpty() ? capabilities.title : url);
				server.setAbstractString(capabilities.abstractText);
				// A missing version is stored as 1.1.1; the CRS parameter name below is CRS only
				// for exactly 1.3.0, and SRS otherwise.
				server.setVersion(capabilities.version.isEmpty() ? "1.1.1" : capabilities.version);
				server.setCrsToQuery("1.3.0".equals(capabilities.version) ? "CRS" : "SRS");
				// After this the server has an id, which the deletes and child rows below rely on.
				serverDao.createOrUpdate(server);
				Dao<WmsServerCrs, Integer> crsDao = getHelper().getDaoFor(WmsServerCrs.class);
				// Old rows are deleted before the new ones are created, so the codes from the new
				// capabilities fully replace the old ones.
				crsDao.delete(crsDao.queryBuilder().where().eq(WmsServerCrs.WMS_SERVER_ID, server.getId()).query());
				for (int code : capabilities.epsgCodes) {
					WmsServerCrs crs = new WmsServerCrs();
					crs.setWmsServer(server);
					crs.setCrs(code);
					crs.setCrsText("EPSG:" + code);
					crsDao.create(crs);
				}
				Dao<WmsServerLayer, Integer> layerDao = getHelper().getDaoFor(WmsServerLayer.class);
				layerDao.delete(layerDao.queryBuilder().where().eq(WmsServerLayer.WMS_SERVER_ID, server.getId()).query());
				for (java.util.Map.Entry<String, String> entry : capabilities.layers.entrySet()) {
					WmsServerLayer layer = new WmsServerLayer();
					layer.setWmsServer(server);
					layer.setName(entry.getKey());
					layer.setTitle(entry.getValue());
					layerDao.create(layer);
				}
				return server.getId();
			}
		});
	}

	/**
	 * Reads the capabilities of the address in the background and keeps the server.
	 */
	private class CapabilitiesTask extends AsyncTask<Void, Void, Integer> {
		private final String url;

		CapabilitiesTask(String url) {
			this.url = url;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SyncHttpClient client = new SyncHttpClient();
			client.setMaxRetriesAndTimeout(0, 0);
			// Adds the query with & when the address already has one, so "a?map=x" becomes
			// "a?map=x&SERVICE=WMS&REQUEST=GetCapabilities".
			byte[] body = TileDownloader.get(AddWMSActivity.this, client,
					url + (url.contains("?") ? "&" : "?") + "SERVICE=WMS&REQUEST=GetCapabilities");
			Capabilities capabilities = body == null ? null : parseCapabilities(body);
			// A document with no named layers counts as a failure and nothing is stored.
			if (capabilities == null || capabilities.layers.isEmpty()) {
				return null;
			}
			try {
				// The store also runs on the background thread; only the returned id reaches the
				// UI thread.
				return storeServer(url, capabilities);
			} catch (SQLException e) {
				Log.e(TAG, "Cannot keep the WMS server: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer serverId) {
			// No UI updates once the screen is closing; the server may already be stored.
			if (isFinishing()) {
				return;
			}
			if (serverId == null) {
				statusText.setText(R.string.add_wms_connection_error);
			} else {
				// The reloaded list holds new objects, so the identity check fails and the new
				// server's layers are shown.
				loadServers(serverId);
			}
		}
	}
}
