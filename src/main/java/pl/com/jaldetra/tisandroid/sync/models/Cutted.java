/*
 * JSON payload that pairs a batch id with a list of CuttedWood entries. Jackson reads and writes
 * it through the annotated accessors and emits batch_id before woods.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Null members are left out of the output, so a payload with no woods set is written with batch_id
 * alone.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "batch_id",
        "woods"
})
public class Cutted {
    @JsonProperty("batch_id")
    private Integer batchId;
    @JsonProperty("woods")
    private List<CuttedWood> woods = null;

    @JsonProperty("batch_id")
    public Integer getBatchId()
    {
        return batchId;
    }

    @JsonProperty("batch_id")
    public void setBatchId(Integer batchId)
    {
        this.batchId = batchId;
    }

    @JsonProperty("woods")
    public List<CuttedWood> getWoods()
    {
        return woods;
    }

    @JsonProperty("woods")
    public void setWoods(List<CuttedWood> woods)
    {
        this.woods = woods;
    }
}
