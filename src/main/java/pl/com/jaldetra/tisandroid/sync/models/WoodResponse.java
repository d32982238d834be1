/*
 * JSON form of one wood record. Numeric ids and measurements are boxed Integers; text identifiers,
 * geometry and class are Strings; the scraped and felled flags are Booleans. Jackson binds each
 * snake_case key through the identical @JsonProperty on field, getter and setter, so renaming a
 * key means changing all three. Most keys match a column constant in Wood. wood_id, geom and
 * felled have no Wood constant, and Wood's *_old, guid, cutted and batch_id columns have no key
 * here.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Null fields are omitted on write, so a partly filled object produces only the keys that were
 * set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "wood_id",
        "block_id",
        "species_id",
        "diameter",
        "height",
        "weight",
        "wood_identify_id",
        "tracking_number",
        "origin_woods_id",
        "origin_order",
        "scraped",
        "geom",
        "specie",
        "wood_class"
})
public class WoodResponse {
    @JsonProperty("wood_id")
    private Integer woodId;
    @JsonProperty("block_id")
    private Integer blockId;
    @JsonProperty("species_id")
    private Integer speciesId;
    @JsonProperty("diameter")
    private Integer diameter;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("weight")
    private Integer weight;
    // The identifiers wood_identify_id, tracking_number and the origin_* values are text, so
    // leading zeros or letters in them survive a round trip.
    @JsonProperty("wood_identify_id")
    private String woodIdentifyId;
    @JsonProperty("tracking_number")
    private String trackingNumber;
    @JsonProperty("origin_woods_id")
    private String originWoodsId;
    @JsonProperty("origin_order")
    private String originOrder;
    // Boolean flags have three states: true, false, or null when the key was absent. Null ones are
    // dropped on write.
    @JsonProperty("scraped")
    private Boolean scraped;
    // Geometry is kept as an opaque string; this class neither parses nor validates it.
    @JsonProperty("geom")
    private String geom;
    @JsonProperty("specie")
    private String specie;
    @JsonProperty("wood_class")
    private String woodClass;
    @JsonProperty("felled")
    private Boolean felled;

    // The getters and setters below only read and store the field, with no validation or
    // conversion, so out-of-range or empty values pass through unchanged.
    @JsonProperty("wood_id")
    public Integer getWoodId() {
        return woodId;
    }

    @JsonProperty("wood_id")
    public void setWoodId(Integer woodId) {
        this.woodId = woodId;
    }

    @JsonProperty("block_id")
    public Integer getBlockId() {
        return blockId;
    }

    @JsonProperty("block_id")
    public void setBlockId(Integer blockId) {
        this.blockId = blockId;
    }

    @JsonProperty("species_id")
    public Integer getSpeciesId() {
        return speciesId;
    }

    @JsonProperty("species_id")
    public void setSpeciesId(Integer speciesId) {
        this.speciesId = speciesId;
    }

    @JsonProperty("diameter")
    public Integer getDiameter() {
        return diameter;
    }

    @JsonProperty("diameter")
    public void setDiameter(Integer diameter) {
        this.diameter = diameter;
    }

    @JsonProperty("height")
    public Integer getHeight() {
        return height;
    }

    @JsonProperty("height")
    public void setHeight(Integer height) {
        this.height = height;
    }

    @JsonProperty("weight")
    public Integer getWeight() {
        return weight;
    }

    @JsonProperty("weight")
    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    @JsonProperty("wood_identify_id")
    public String getWoodIdentifyId() {
        return woodIdentifyId;
    }

    @JsonProperty("wood_identify_id")
    public void setWoodIdentifyId(String woodIdentifyId) {
        this.woodIdentifyId = woodIdentifyId;
    }

    @JsonProperty("tracking_number")
    public String getTrackingNumber() {
        return trackingNumber;
    }

    @JsonProperty("tracking_number")
    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    @JsonProperty("origin_woods_id")
    public String getOriginWoodsId() {
        return originWoodsId;
    }

    @JsonProperty("origin_woods_id")
    public void setOriginWoodsId(String originWoodsId) {
        this.originWoodsId = originWoodsId;
    }

    @JsonProperty("origin_order")
    public String getOriginOrder() {
        return originOrder;
    }

    @JsonProperty("origin_order")
    public void setOriginOrder(String originOrder) {
        this.originOrder = originOrder;
    }

    @JsonProperty("scraped")
    public Boolean getScraped() {
        return scraped;
    }

    @JsonProperty("scraped")
    public void setScraped(Boolean scraped) {
        this.scraped = scraped;
    }

    @JsonProperty("geom")
    public String getGeom() {
        return geom;
    }

    @JsonProperty("geom")
    public void setGeom(String geom) {
        this.geom = geom;
    }

    @JsonProperty("specie")
    public String getSpecie() {
        return specie;
    }

    @JsonProperty("specie")
    public void setSpecie(String specie) {
        this.specie = specie;
    }

    @JsonProperty("wood_class")
    public String getWoodClass() {
        return woodClass;
    }

    @JsonProperty("wood_class")
    public void setWoodClass(String woodClass) {
        this.woodClass = woodClass;
    }

    @JsonProperty("felled")
    public Boolean getFelled() {
        return felled;
    }

    @JsonProperty("felled")
    public void setFelled(Boolean felled) {
        this.felled = felled;
    }
}
