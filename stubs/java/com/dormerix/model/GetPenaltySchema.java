// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetPenaltySchema {
  @SerializedName("id") private Long id;
  @SerializedName("event_id") private Long eventId;
  @SerializedName("entry_id") private Long entryId;
  @SerializedName("run_result_id") private Long runResultId;
  @SerializedName("duration_ms") private Integer durationMs;
  @SerializedName("type") private String type;
  @SerializedName("note") private String note;
  @SerializedName("when") private String when;

  public Long getId() { return id; }
  public Long getEventId() { return eventId; }
  public Long getEntryId() { return entryId; }
  public Long getRunResultId() { return runResultId; }
  public void setRunResultId(Long runResultId) { this.runResultId = runResultId; }
  public Integer getDurationMs() { return durationMs; }
  public void setDurationMs(Integer durationMs) { this.durationMs = durationMs; }
  public String getType() { return type; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public String getWhen() { return when; }
  public void setWhen(String when) { this.when = when; }
}
