/*
 * Is written to JSON by Jackson from its annotated private fields. It has setters only, so callers
 * fill it and nothing reads it back. NON_NULL omits every field left unset; a wood with only
 * wood_id and geom set therefore sends just those two keys, in the order given by
 * @JsonPropertyOrder.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A felled wood with its new measurements, sent inside Cutted. origin_order is a number here,
 * while WoodResponse reads it as text. geom is WKT (SRID 4326).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "wood_id",
        "diameter",
        "height",
        "weight",
        "wood_identify_id",
        "tracking_number",
        "origin_order",
        "geom"
})
public class CuttedWood {
    @JsonProperty("wood_id")
    private Integer woodId;
    // diameter, height and weight are whole numbers, so a fractional measurement has to be rounded
    // before it is set.
    @JsonProperty("diameter")
    private Integer diameter;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("weight")
    private Integer weight;
    @JsonProperty("wood_identify_id")
    private String woodIdentifyId;
    @JsonProperty("tracking_number")
    private String trackingNumber;
    // The field is an Integer, so text read from WoodResponse has to be converted to a number
    // before it can be set here.
    @JsonProperty("origin_order")
    private Integer originOrder;
    @JsonProperty("geom")
    private String geom;

    @JsonProperty("wood_id")
    public void setWoodId(Integer woodId) {
        this.woodId = woodId;
    }

    @JsonProperty("diameter")
    public void setDiameter(Integer diameter) {
        this.diameter = diameter;
    }

    @JsonProperty("height")
    public void setHeight(Integer height) {
        this.height = height;
    }

    @JsonProperty("weight")
    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    @JsonProperty("wood_identify_id")
    public void setWoodIdentifyId(String woodIdentifyId) {
        this.woodIdentifyId = woodIdentifyId;
    }

    @JsonProperty("tracking_number")
    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    @JsonProperty("origin_order")
    public void setOriginOrder(Integer originOrder) {
        this.originOrder = originOrder;
    }

    @JsonProperty("geom")
    public void setGeom(String geom) {
        this.geom = geom;
    }
}
