/*
 * JSON form of one species record: an id plus Latin, English and French names. Each is mapped to a
 * snake_case key through matching annotations on field, getter and setter. The keys are the same
 * strings as the column constants in Species.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Fields left null are skipped when writing, and output keys follow the listed order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "species_id",
        "la_name",
        "en_name",
        "fr_name"
})
public class SpeciesResponse {
    @JsonProperty("species_id")
    private Integer speciesId;
    @JsonProperty("la_name")
    private String laName;
    @JsonProperty("en_name")
    private String enName;
    @JsonProperty("fr_name")
    private String frName;

    @JsonProperty("species_id")
    public Integer getSpeciesId() {
        return speciesId;
    }

    @JsonProperty("species_id")
    public void setSpeciesId(Integer speciesId) {
        this.speciesId = speciesId;
    }

    @JsonProperty("la_name")
    public String getLaName() {
        return laName;
    }

    @JsonProperty("la_name")
    public void setLaName(String laName) {
        this.laName = laName;
    }

    @JsonProperty("en_name")
    public String getEnName() {
        return enName;
    }

    @JsonProperty("en_name")
    public void setEnName(String enName) {
        this.enName = enName;
    }

    @JsonProperty("fr_name")
    public String getFrName() {
        return frName;
    }

    @JsonProperty("fr_name")
    public void setFrName(String frName) {
        this.frName = frName;
    }

}
