/*
 * Carries one forest block as Jackson reads it. With no setters, Jackson writes the annotated
 * private fields directly and the getters only expose them. Volumes and size arrive as doubles.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A forest block from the server. The keys are the block columns; geom and extent are WKT
 * (SRID 4326). Numbers are boxed, so a missing key reads as null, and SynchronizationHelper
 * then fails unboxing it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "block_id",
        "total_volume_by_woods",
        "total_volume_by_sat",
        "total_volume_by_sat_date",
        "block_identify",
        "size",
        "geom",
        "extent"
})
public class BlockResponse {
    @JsonProperty("block_id")
    private Integer blockId;
    @JsonProperty("total_volume_by_woods")
    private Double totalVolumeByWoods;
    @JsonProperty("total_volume_by_sat")
    private Double totalVolumeBySat;
    // Kept as the raw string sent by the server; no date parsing happens here.
    @JsonProperty("total_volume_by_sat_date")
    private String totalVolumeBySatDate;
    @JsonProperty("block_identify")
    private String blockIdentify;
    // size is a Double, so a fractional value from the server is kept as it is.
    @JsonProperty("size")
    private Double size;
    // geom and extent are not parsed here, so a malformed WKT string passes through unchanged
    // until something reads it as geometry.
    @JsonProperty("geom")
    private String geom;
    @JsonProperty("extent")
    private String extent;

    @JsonProperty("block_id")
    public Integer getBlockId() {
        return blockId;
    }

    @JsonProperty("total_volume_by_woods")
    public Double getTotalVolumeByWoods() {
        return totalVolumeByWoods;
    }

    @JsonProperty("total_volume_by_sat")
    public Double getTotalVolumeBySat() {
        return totalVolumeBySat;
    }

    @JsonProperty("total_volume_by_sat_date")
    public String getTotalVolumeBySatDate() {
        return totalVolumeBySatDate;
    }

    @JsonProperty("block_identify")
    public String getBlockIdentify() {
        return blockIdentify;
    }

    @JsonProperty("size")
    public Double getSize() {
        return size;
    }

    @JsonProperty("geom")
    public String getGeom() {
        return geom;
    }

    @JsonProperty("extent")
    public String getExtent() {
        return extent;
    }
}
