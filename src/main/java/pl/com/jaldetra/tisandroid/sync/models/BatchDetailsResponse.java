package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * One batch with its woods, the answer to GET batch/{batch_id}. The server's key of the wood
 * list is not known from the app; "woods" is assumed, as in Cutted, which the app sends.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "batch_id",
        "woods"
})
public class BatchDetailsResponse {
    @JsonProperty("batch_id")
    private Integer batchId;
    @JsonProperty("woods")
    private List<WoodResponse> woodResponses;

    @JsonProperty("batch_id")
    public Integer getBatchId() {
        return batchId;
    }

    @JsonProperty("woods")
    public List<WoodResponse> getWoodResponses() {
        return woodResponses;
    }
}
