/*
 * Is serialized by Jackson from its annotated private fields. It has setters only, so it is used
 * just as a request body. NON_NULL drops any field left unset instead of sending null, and the
 * keys are written in the order given by @JsonPropertyOrder.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One standing tree of the invent table, sent to the server. geom is WKT (SRID 4326).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "block_id",
        "species_id",
        "diameter",
        "height",
        "weight",
        "wood_identify_id",
        "geom"
})
public class Invent {
    @JsonProperty("block_id")
    private Integer blockId;
    // The species goes to the server as a numeric id, not as a name.
    @JsonProperty("species_id")
    private Integer speciesId;
    // Measurements are Integers, as in CuttedWood, so fractional values have to be rounded before
    // they are set.
    @JsonProperty("diameter")
    private Integer diameter;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("weight")
    private Integer weight;
    // Unlike the numeric ids, wood_identify_id is text.
    @JsonProperty("wood_identify_id")
    private String woodIdentifyId;
    @JsonProperty("geom")
    private String geom;

    @JsonProperty("block_id")
    public void setBlockId(Integer blockId) {
        this.blockId = blockId;
    }

    @JsonProperty("species_id")
    public void setSpeciesId(Integer speciesId) {
        this.speciesId = speciesId;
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

    @JsonProperty("geom")
    public void setGeom(String geom) {
        this.geom = geom;
    }
}
