/*
 * Turns map style rules into geometry queries and draws the returned rows onto an Android canvas.
 * getGeometriesToDraw goes through the rules that fit the current scale and builds a where
 * condition and label parameters for each one. It passes them to AMLDatabase, which returns an
 * iterator of rows tagged with rule indices. drawVectorsOnBitmap reads that iterator, sends each
 * geometry to the AMLDrawOnCanvas call for its type, and collects its labels into one
 * AMLGeometriesWithLabels batch. The label methods draw those batches later, after the geometries.
 * countScale is a separate static helper that works out the map scale for an extent shown at a
 * given pixel width.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LabelRotation;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * AMLTileRenderer - responsible for drawing vectors on canvas
 * 
 */
public class AMLTileRenderer {

	/**
	 * Converts metres to inches for countScale.
	 */
	private static final double inchesPerMeter = 39.3700787;
    private static final String TAG = AMLTileRenderer.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Exception thrown when we need to stop drawing
	 */
	public static class DoNotContinueException extends Exception {
		private static final long serialVersionUID = -7212148382266872424L;
	}
	
	/**
	 * Measures the extent's width in metres along a horizontal line through its vertical middle,
	 * converts it to inches and divides by the screen width in inches. Example: 1000 m shown on
	 * 1080 px at 540 xdpi gives 39370 / 2 = 19685.
	 */
	public static double countScale(int mapWidth, float xdpi, MapExtent mapExtent, MapReferenceSystem mapReferenceSystem) {
		double middleY = (mapExtent.getMaxY() + mapExtent.getMinY()) * 0.5;
		Coordinate[] linePoints = new Coordinate[] {
				new Coordinate(mapExtent.getMinX(), middleY),
				new Coordinate(mapExtent.getMaxX(), middleY) };
		double mapWidthInMeter = MeasureHelper.measureLineLength(linePoints,
				mapReferenceSystem.getSRID());
		double mapWidthInInches = mapWidthInMeter * inchesPerMeter;
		// mapWidth is an int divided by a float, so this is float division and the pixel count is
		// not truncated.
		return mapWidthInInches / (mapWidth / xdpi);
	}
	
	/**
	 * Returns true when the iterator gave no non-null row, or when styleRules is empty. Throws
	 * DoNotContinueException on cancellation or on an iterator error. One label batch is appended
	 * to geometriesWithLabel only when the loop finishes without throwing.
	 */
	public boolean drawVectorsOnBitmap(int mapLayerId, List<Rule> styleRules,
			List<AMLGeometriesWithLabels> geometriesWithLabel, DrawableGeometryIterator geometryIterator,
			Canvas canvas, MapPerspective mapPerspective, BaseVectorTileProvider.VectorWorkerTask drawingTask)
					throws DoNotContinueException {
		boolean emptyCanvas = true;

	    List<AMLLabelData> labelData = new ArrayList<AMLLabelData>();
	
	    List<LineSymbolizer> convertedPolygonSymbolizers = null;
    	int previousRuleIndex = -1;
	
		// With no rules the iterator is never read and no label batch is added.
		if (styleRules.isEmpty() == false) {
		    emptyCanvas = true;
		    while (geometryIterator.hasNext()) {
		    	GeometryWithLabelRow geometryWithLabel = geometryIterator.next();
		        // Null rows are skipped and do not count toward a non-empty canvas.
		        if (null == geometryWithLabel) {
		            continue;
		        }
		        // Checked once per row, so a cancelled task stops after at most one more geometry.
		        // Thread.interrupted also clears the thread's interrupt flag.
		        if (Thread.interrupted() || drawingTask.isCancelled()) {
		        	throw new DoNotContinueException();
		        }

		        emptyCanvas = false;
		        String typeOfGeometryStr = geometryWithLabel.geometry.getGeometryType();
		        GeometryType geometryType = GeometryType.valueOfIgnoreCase(typeOfGeometryStr);
		        int ruleIndex = 0;
		        // A row's rule index wraps around the rule count, e.g. index 5 with 3 rules
		        // selects rule 2. With a single rule, every row uses rule 0 whatever its index.
		        if (styleRules.size() > 1) {
		        	ruleIndex = geometryWithLabel.ruleIndex % styleRules.size();
		        }
		        Rule currentRule = styleRules.get(ruleIndex);
	
	        	if (
	    				null != currentRule.getTextSymbolizers() && 
	    				currentRule.getTextSymbolizers().size() > 0 
	    				) {
	        		getLabelFromGeometryIfPresent(currentRule, geometryWithLabel, labelData);
	        	}
	        	
	    		// polygon outlines are also drawn on line geometries as line symbolizers
	    		if (convertedPolygonSymbolizers == null || previousRuleIndex != ruleIndex) {
	    			convertedPolygonSymbolizers = new ArrayList<LineSymbolizer>(
	    					currentRule.getPolygonSymbolizers().size());
	    			for (PolygonSymbolizer polygonSymbolizer : currentRule.getPolygonSymbolizers()) {
	    				if (false == polygonSymbolizer.hasNoStroke()) {
	    					LineSymbolizer convertedPolygonSymbolizer = new LineSymbolizer(null,
	    							polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
	    					convertedPolygonSymbolizer.setStrokePaint(
	    							polygonSymbolizer.getPolygonStrokePaint());
	    					convertedPolygonSymbolizers.add(convertedPolygonSymbolizer);
	    				}
	    			}
	    			previousRuleIndex = ruleIndex; 
	    		}
		        
		        // Members of a collection are drawn one by one, each by its own type. A nested
		        // collection falls into the default branch of drawGeometryByType and draws
		        // nothing.
		        if (GeometryType.GEOMETRYCOLLECTION.equals(geometryType)) {
		        	for (int geomId = 0; geomId < geometryWithLabel.geometry.getNumGeometries(); ++geomId) {
		        		Geometry subGeometry = geometryWithLabel.geometry.getGeometryN(geomId);
	    		        GeometryType subGeometryType = GeometryType.valueOfIgnoreCase(subGeometry.getGeometryType());
	    		        drawGeometryByType(
	    		        		subGeometry, subGeometryType, currentRule, 
	    		        		convertedPolygonSymbolizers, mapPerspective, canvas);
		        	}
		        } else {
			        drawGeometryByType(
			        		geometryWithLabel.geometry, geometryType, currentRule, 
			        		convertedPolygonSymbolizers, mapPerspective, canvas);
		        }
		    }
		    
		    // Checked only after the loop, so geometries read before the error are already on the
		    // canvas, but their labels are dropped.
		    if (geometryIterator.hasError()) {
		    	throw new DoNotContinueException();
		    }
		    
		    // add labels from current batch
		    geometriesWithLabel.add(
		    		new AMLGeometriesWithLabels(labelData, mapLayerId));
		}
		return emptyCanvas;
	}

	/**
	 * Polygons use the rule's polygon symbolizers. Lines use its line symbolizers first and then
	 * the converted polygon outlines, so the outlines are painted over them. Points use point
	 * symbolizers. Any other type draws nothing.
	 */
	private void drawGeometryByType(
			Geometry geometry, GeometryType geometryType,
			Rule currentRule, List<LineSymbolizer> convertedPolygonSymbolizers, 
			MapPerspective mapPerspective, Canvas canvas) {
		switch (geometryType) {
		case POLYGON:
			drawPolygonOnCanvas(canvas, mapPerspective, geometry,
					currentRule.getPolygonSymbolizers());
			break;
		case MULTIPOLYGON:
			drawMultiPolygonOnCanvas(canvas, mapPerspective, geometry,
					currentRule.getPolygonSymbolizers());
			break;

		case LINESTRING:
			drawLineStringOnCanvas(canvas, mapPerspective, geometry, currentRule.getLineSymbolizers(),	convertedPolygonSymbolizers);
			break;

		case MULTILINESTRING:
			drawMultiLineStringOnCanvas(canvas, mapPerspective, geometry, currentRule.getLineSymbolizers(), convertedPolygonSymbolizers);
			break;

		case MULTIPOINT:
			drawMultiPointOnCanvas(canvas, mapPerspective, geometry,
					currentRule.getPointSymbolizers());
			break;

		case POINT:
			drawPointOnCanvas(canvas, mapPerspective, geometry, currentRule.getPointSymbolizers());
			break;

		default:
		}
	}

	/**
	 * Draw given sets of labels on canvas
	 *
	 * @param rules List<Rule> that will be used when drawing labels, indexed by the rule index of each label
	 */
	public void drawLabelsOnCanvasWithSingleRulesSet(Canvas canvas,
			MapPerspective mapPerspective,
			List<AMLGeometriesWithLabels> geometriesWithLabel,
			List<Rule> rules) {
		// Every batch uses the same rules list, and each label's rule index selects from it
		// directly, with no wrap-around.
		for (int i = 0; i < geometriesWithLabel.size(); ++i) {
			AMLGeometriesWithLabels geometriesWithLabels = geometriesWithLabel.get(i);
			drawLabelsOnCanvas(canvas, mapPerspective, geometriesWithLabels, rules);
		}
	}

	/**
	 * Draw given sets of labels on canvas, using the style rules of each label's layer
	 */
	public void drawLabelsOnCanvas(Canvas canvas,
			MapPerspective mapPerspective,
			List<AMLGeometriesWithLabels> geometriesWithLabel,
			MapLayerStyleHolder styleHolder) {
		for (int i = 0; i < geometriesWithLabel.size(); ++i) {
			AMLGeometriesWithLabels geometriesWithLabels = geometriesWithLabel.get(i);
			// Each batch gets the rules of the layer it was collected from, so batches from
			// different layers can share one canvas.
			List<Rule> rules = styleHolder.getStyleRulesForLayer(geometriesWithLabels.mapLayerId);
			drawLabelsOnCanvas(canvas, mapPerspective, geometriesWithLabels, rules);
		}
	}
	
	/**
	 * Draw labels from AMLGeometries
	 */
	private void drawLabelsOnCanvas(
			Canvas canvas,
			MapPerspective mapPerspective,
			AMLGeometriesWithLabels geometriesWithLabels, List<Rule> rules) {
	    // A new index is created for each batch, so it is shared by all labels of one batch but
	    // not across batches.
	    SpatialIndex labelTree = new Quadtree();
		List<TextSymbolizer> textSymbolizers = null;
		int previousRule = -1;
		for (AMLLabelData labelData : geometriesWithLabels.labelDataList) {
            // Text symbolizers are looked up again only when the rule index differs from the
            // previous label's.
            if (textSymbolizers == null || previousRule != labelData.ruleIndex) {
            	// Unlike drawVectorsOnBitmap, the index is not wrapped, so rules must have an
            	// entry for every index stored in the labels.
            	Rule rule = rules.get(labelData.ruleIndex); 
                textSymbolizers = rule.getTextSymbolizers();
            }
    		previousRule = labelData.ruleIndex;
    		AMLDrawOnCanvas.drawText(canvas, mapPerspective, textSymbolizers,
    				labelData, labelTree);
		}
	}

	/**
	 * Draws the point once per symbolizer, in list order; the cast requires a Point geometry.
	 */
	private void drawPointOnCanvas(Canvas canvas, MapPerspective mapPerspective,
			Geometry geometry, List<PointSymbolizer> symbolizers) {
	    for (PointSymbolizer pointSymbolizer : symbolizers) {
			AMLDrawOnCanvas.drawPoint(canvas, mapPerspective, pointSymbolizer, (Point)geometry);
		}
	}
	
	private void drawMultiPointOnCanvas(Canvas canvas,
			MapPerspective mapPerspective, Geometry geometry,
			List<PointSymbolizer> symbolizers) {
	    for (PointSymbolizer pointSymbolizer : symbolizers) {
			AMLDrawOnCanvas.drawMultiPoint(canvas, mapPerspective, pointSymbolizer, (MultiPoint)geometry);
		}
	}
	
	/**
	 * Draws with the rule's own line symbolizers first, then with the outlines converted from
	 * polygon symbolizers.
	 */
	private void drawMultiLineStringOnCanvas(Canvas canvas,
			MapPerspective mapPerspective, Geometry geometry,
			List<LineSymbolizer> lineSymbolizers,
			List<LineSymbolizer> convertedLineSymbolizers) {
	    for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
			AMLDrawOnCanvas.drawMultiLineString(canvas, mapPerspective, 
					lineSymbolizer, (MultiLineString)geometry);
		}
	    for (LineSymbolizer lineSymbolizer : convertedLineSymbolizers) {
	    	AMLDrawOnCanvas.drawMultiLineString(canvas, mapPerspective, 
					lineSymbolizer, (MultiLineString)geometry);
	    }
	}

	private void drawLineStringOnCanvas(Canvas canvas,
			MapPerspective mapPerspective, Geometry geometry,
			List<LineSymbolizer> lineSymbolizers,
			List<LineSymbolizer> convertedLineSymbolizers) {
	    for (LineSymbolizer lineSymbolizer : lineSymbolizers) {
			AMLDrawOnCanvas.drawLineString(canvas, mapPerspective, 
					lineSymbolizer, (LineString)geometry);
		}
	    for (LineSymbolizer lineSymbolizer : convertedLineSymbolizers) {
	    	AMLDrawOnCanvas.drawLineString(canvas, mapPerspective, 
					lineSymbolizer, (LineString)geometry);
	    }
	}

	/**
	 * Draws once per polygon symbolizer; the cast requires a MultiPolygon geometry.
	 */
	private void drawMultiPolygonOnCanvas(Canvas canvas, MapPerspective mapPerspective,
			Geometry geometry, List<PolygonSymbolizer> symbolizers) {
	    for (PolygonSymbolizer polygonSymbolizer : symbolizers) {
		    AMLDrawOnCanvas.drawMultiPolygon(canvas, mapPerspective, 
		    		polygonSymbolizer, (MultiPolygon)geometry);
		}
	}	

	private void drawPolygonOnCanvas(Canvas canvas, MapPerspective mapPerspective,
			Geometry geometry, List<PolygonSymbolizer> symbolizers) {
	    for (PolygonSymbolizer polygonSymbolizer : symbolizers) {
			AMLDrawOnCanvas.drawPolygon(canvas, mapPerspective, polygonSymbolizer, 
					(Polygon)geometry);
		}
	}

	/**
	 * Builds the database query for one layer from the rules that fit mapScale. If no rule fits,
	 * it returns an empty iterator without querying.
	 */
	public DrawableGeometryIterator getGeometriesToDraw(double mapResolution, int mapSrid,
			MapPerspective mapPerspective, List<Rule> rules,
			String layerName, LayerVector layerVectorData, int mapScale, 
			GeometryCropContext geometryCropContext) {

		mapPerspective.getMapExtent();
		DrawableGeometryIterator geometryIterator = null;	
		boolean polygonWithoutFill = false;
		boolean isFilledPolygonFound = false;
		AMLRendererLabelParam labelParam = new AMLRendererLabelParam();
		List<WhereCondition> whereConditions = new ArrayList<>();
		boolean labelGrouping = false;
		
		if (null != rules && rules.size() > 0) {
			// ruleIndex is the position in the full rules list, skipped rules included, so a row's
			// index points back to this same list when drawing.
			for (int ruleIndex = 0; ruleIndex < rules.size(); ++ruleIndex) {
				Rule rule = rules.get(ruleIndex);
				if (rule.checkIfScaleFits(mapScale)) {
					float maxFixedRotation = 0F;
		            String labelRotationAttribute = null;
		            List<LabelContent> labelContentForRule = new ArrayList<LabelContent>();
		            //add where condition
		            whereConditions.add(
		            		new WhereCondition(rule.getRuleFilterExpression(), ruleIndex, true));
		            
		            // polygons count as unfilled until a rule with a filled polygon symbolizer is found
		            if (false == isFilledPolygonFound) {
			            // Once a rule with a filled polygon symbolizer is seen, later rules are
			            // not checked. Example: stroke-only rule then filled rule gives false;
			            // filled rule then stroke-only rule also stays false.
			            if (rule.getPolygonSymbolizers().isEmpty() == false) {
			            	polygonWithoutFill = true;
			            }
			            for (PolygonSymbolizer polSym : rule.getPolygonSymbolizers()) {
		                	if (null != polSym.getPolygonFillPaint()) {
		                		polygonWithoutFill = false;
		                		isFilledPolygonFound = true;
		                        break;
		                	}
		                }
		            	
		            }

	                // If a rule has several text symbolizers, the last attribute rotation wins and
	                // the largest fixed rotation is kept. Because the fixed rotation starts at 0,
	                // negative values never replace it. labelGrouping takes the value from the
	                // last text symbolizer of the last fitting rule.
	                for (TextSymbolizer textSym: rule.getTextSymbolizers()) {
	                	if (null != textSym.getLabelContent()) {
							labelContentForRule.add(textSym.getLabelContent());
						}
	                	LabelRotation.RotationType rotType = textSym.getRotationType();
	                	if (rotType instanceof LabelRotation.ValueFromAttribute) {
	                		LabelRotation.ValueFromAttribute valueRot = (LabelRotation.ValueFromAttribute) rotType;
	                		labelRotationAttribute = valueRot.getAttribute();
	                	} else if (rotType instanceof LabelRotation.FixedValue) {
	                		LabelRotation.FixedValue fixedRot = (LabelRotation.FixedValue) rotType;
	                		float valueRot = fixedRot.getValue();
	                		if (valueRot > maxFixedRotation) {
	                			maxFixedRotation = valueRot;
	                		}
	                	}
	                	labelGrouping = textSym.isLabelGrouping();
	                }
	                
	                // A rule whose text symbolizers give no label content gets no label parameter.
	                if (labelContentForRule.isEmpty() == false) {
	                	AMLRendererLabelSingleParam currentLabelParam =
	                			new AMLRendererLabelSingleParam(labelContentForRule,
	                					maxFixedRotation, labelRotationAttribute);
	                	labelParam.addLabelParam(ruleIndex, currentLabelParam); 
	                }
				}
			}

		}

		if (false == whereConditions.isEmpty()) {
			AMLDatabase db = AMLDatabase.getInstance();
			geometryIterator = db.getGeometriesOfLayers(
					mapResolution, layerVectorData.getCrs(), mapSrid, 
					labelParam, layerName, layerVectorData.getAvgGeometrySize(), 
					layerVectorData.getAvgGeometryPoints(), whereConditions, labelGrouping, 
					polygonWithoutFill, LayerVector.LayerVectorType.fromGeneralLayerType(layerVectorData.getType()),
					geometryCropContext);
		} else {
			geometryIterator = new EmptyDrawableGeometryIterator();
		}
		return geometryIterator;
	}

	/**
	 * Adds a label only when the row has one. For AUTO rotation on line geometries whose rule has
	 * line symbolizers, the angle comes from the geometry's coordinates. Other AUTO cases get 0,
	 * and all remaining cases use the row's own rotation.
	 */
	private void getLabelFromGeometryIfPresent(
			Rule currentRule, GeometryWithLabelRow geometryWithLabel,
			List<AMLLabelData> resultList) {
		if (null != geometryWithLabel.label) {
			Rule.TextRotationType rotType = currentRule.getTextRotationType();
			if (Rule.TextRotationType.AUTO.equals(rotType)) {
				if (geometryIsLine(geometryWithLabel.geometry) &&
						null != currentRule.getLineSymbolizers() &&
						currentRule.getLineSymbolizers().size() > 0) {
					// The helper's angle is converted to degrees and its sign flipped; e.g. an
					// angle of PI/4 becomes -45.
					float labelAngle = (float) (Math.toDegrees(
							JtsGeometryHelper.
							calculateAngleOfLine(geometryWithLabel.geometry.getCoordinates())) * -1);
		    		resultList.add(new AMLLabelData(
		    				geometryWithLabel.label.getText(), geometryWithLabel.label.getAnchor(), 
		    				labelAngle, geometryWithLabel.ruleIndex, 1));
				} else {
		    		resultList.add(new AMLLabelData(
		    				geometryWithLabel.label.getText(), geometryWithLabel.label.getAnchor(), 0.f,
		    				geometryWithLabel.ruleIndex, 2));
				}
			} else {
				resultList.add(new AMLLabelData(
						geometryWithLabel.label.getText(), geometryWithLabel.label.getAnchor(), 
						geometryWithLabel.label.getRotation(), geometryWithLabel.ruleIndex, 2));
			}
		}
	}

	/**
	 * True for LineString and MultiLineString; every other geometry type, collections included,
	 * counts as not a line.
	 */
	private static boolean geometryIsLine(Geometry geometry) {
		return  
		GeometryType.valueOfIgnoreCase(geometry.getGeometryType())
		   	.equals(GeometryType.LINESTRING) ||
		GeometryType.valueOfIgnoreCase(geometry.getGeometryType())
			.equals(GeometryType.MULTILINESTRING); 
	}	
}
