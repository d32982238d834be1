package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * The list of active batches, sent by the server as {"data": [...]}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "data"
})
public class BatchResponse {
    @JsonProperty("data")
    private List<BatchDataResponse> data;

    @JsonProperty("data")
    public List<BatchDataResponse> getData() {
        return data;
    }
}
