/*
 * Is written to JSON by Jackson from its private fields. Callers fill it through the setters, and
 * Jackson writes batch_id, then end_date, leaving out either one that is null.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A batch finished on the device; end_date is "yyyy-MM-dd".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "batch_id",
        "end_date"
})
public class FinishBatch {
    @JsonProperty("batch_id")
    private Integer batchId;
    @JsonProperty("end_date")
    private String endDate;

    @JsonProperty("batch_id")
    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    @JsonProperty("end_date")
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
