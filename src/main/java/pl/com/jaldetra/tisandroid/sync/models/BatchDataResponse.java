/*
 * Holds one batch entry as Jackson reads it from the server. There are no setters, so Jackson
 * fills the private fields through their @JsonProperty annotations, and callers only read them
 * through the getters. Every id is a boxed Integer and stays null when its key is absent.
 * @JsonInclude and @JsonPropertyOrder only shape output, if the object is ever written back.
 */
package pl.com.jaldetra.tisandroid.sync.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One batch of the active list. The keys are the batch columns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "batch_id",
        "block_id",
        "company_id",
        "company_name",
        "start_date",
        "end_date",
        "description",
        "status_id",
        "block_identify"
})
public class BatchDataResponse {
    @JsonProperty("batch_id")
    private Integer batchId;
    @JsonProperty("block_id")
    private Integer blockId;
    @JsonProperty("company_id")
    private Integer companyId;
    @JsonProperty("company_name")
    private String companyName;
    // start_date and end_date are kept as the server's text; nothing here parses or checks their
    // format.
    @JsonProperty("start_date")
    private String startDate;
    @JsonProperty("end_date")
    private String endDate;
    @JsonProperty("description")
    private String description;
    // statusId is kept as the raw number, and its values are not interpreted here.
    @JsonProperty("status_id")
    private Integer statusId;
    @JsonProperty("block_identify")
    private String blockIdentify;

    @JsonProperty("batch_id")
    public Integer getBatchId() {
        return batchId;
    }

    @JsonProperty("block_id")
    public Integer getBlockId() {
        return blockId;
    }

    @JsonProperty("company_id")
    public Integer getCompanyId() {
        return companyId;
    }

    @JsonProperty("company_name")
    public String getCompanyName() {
        return companyName;
    }

    @JsonProperty("start_date")
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("end_date")
    public String getEndDate() {
        return endDate;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("status_id")
    public Integer getStatusId() {
        return statusId;
    }

    @JsonProperty("block_identify")
    public String getBlockIdentify() {
        return blockIdentify;
    }
}
