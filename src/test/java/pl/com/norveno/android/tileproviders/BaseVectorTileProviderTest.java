/*
 * Checks that vector drawing gives each feature the colour of the SLD rule it matches. Two point
 * features, an oak and a pine, are inserted into the invent table of the project opened by
 * MapConfigFixture. A map layer whose style filters on species is then stored and drawn onto an
 * empty 256 by 256 tile. The pixel under each point must take its rule's colour, and a pixel away
 * from both points must stay untouched.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.mapview.MapViewSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseVectorTileProviderTest {

	/**
	 * The first rule matches features whose species equals Oak. ElseFilter catches every other
	 * feature, here the pine. #FF0000 and #0000FF are the opaque values of Color.RED and
	 * Color.BLUE that the test reads back.
	 */
	private static final String SLD = "<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\""
			+ " xmlns:ogc=\"http://www.opengis.net/ogc\"><NamedLayer><UserStyle><FeatureTypeStyle>"
			+ "<Rule><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>species</ogc:PropertyName>"
			+ "<ogc:Literal>Oak</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>" + square("#FF0000") + "</Rule>"
			+ "<Rule><ElseFilter/>" + square("#0000FF") + "</Rule>"
			+ "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

	/**
	 * Builds a point symbolizer that draws each point as a 10-pixel square filled with the given
	 * colour.
	 */
	private static String square(String color) {
		return "<PointSymbolizer><Graphic><Mark><WellKnownName>square</WellKnownName><Fill>"
				+ "<CssParameter name=\"fill\">" + color + "</CssParameter></Fill></Mark><Size>10</Size></Graphic>"
				+ "</PointSymbolizer>";
	}

	@After
	public void release() {
		// OpenHelperManager counts helper uses, so this balances the getHelper call made in the
		// test.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void drawnTileShowsEachTreeInTheColourOfItsRule() throws Exception {
		Context context = MapConfigFixture.openSeededProject();
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		// Both points lie on latitude 52 in SRID 4326 and are only 0.001 degrees of longitude
		// apart.
		AMLDatabase.getInstance().exec("INSERT INTO invent (guid, species, Geometry) VALUES"
				+ " ('oak', 'Oak', GeomFromText('POINT(21 52)', 4326)),"
				+ " ('pine', 'Pine', GeomFromText('POINT(21.001 52)', 4326))", null);
		Style style = new Style();
		style.setSld(SLD);
		helper.getDaoFor(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setName("trees");
		mapLayer.setMap(helper.getDaoFor(Map.class).queryForId(1));
		mapLayer.setLayer(helper.getDaoFor(Layer.class).queryForId(1));
		mapLayer.setStyle(style);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId());
		QueryHelper.getLayerData(helper, mapLayer.getLayer());

		MapReferenceSystem wgs84 = MapReferenceSystem.forSrid(4326);
		// The centre longitude 21.0005 is midway between the two points, so at scale index 15 they
		// fall either side of the tile centre, on its middle row.
		MapViewSettings view = new MapViewSettings(wgs84, 15, new MapPoint(21.0005, 52.0), 256, 256);
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		assertTrue(new BaseVectorTileProvider(Collections.singletonList(mapLayer), helper)
				.drawVectors(new Canvas(tile), view, wgs84, new BaseVectorTileProvider.VectorWorkerTask()));

		PointF oak = view.screenCoordsFromMapCoords(21, 52);
		PointF pine = view.screenCoordsFromMapCoords(21.001, 52);
		// The point's screen position is the centre of its 10-pixel square, so the pixel there
		// carries the fill colour.
		assertEquals(Color.RED, tile.getPixel((int) oak.x, (int) oak.y));
		assertEquals(Color.BLUE, tile.getPixel((int) pine.x, (int) pine.y));
		// The pixel (128, 200) is 72 pixels below the centre row that both squares sit on. It lies
		// far outside their 5-pixel half-width, so it must stay transparent.
		assertEquals(Color.TRANSPARENT, tile.getPixel(128, 200));
	}
}
