// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreatePenaltySchema {
  @SerializedName("event_id") private Long eventId;
  @SerializedName("entry_id") private Long entryId;
  @SerializedName("run_result_id") private Long runResultId;
  @SerializedName("duration_ms") private Integer durationMs;
  @SerializedName("type") private String type;
  @SerializedName("note") private String note;
  @SerializedName("when") private String when;

  public Long getEventId() { return eventId; }
  public CreatePenaltySchema eventId(Long eventId) { this.eventId = eventId; return this; }
  public void setEntryId(Long entryId) { this.entryId = entryId; }
  public CreatePenaltySchema entryId(Long entryId) { this.entryId = entryId; return this; }
  public void setRunResultId(Long runResultId) { this.runResultId = runResultId; }
  public Integer getDurationMs() { return durationMs; }
  public void setDurationMs(Integer durationMs) { this.durationMs = durationMs; }
  public CreatePenaltySchema durationMs(Integer durationMs) { this.durationMs = durationMs; return this; }
  public String getType() { return type; }
  public CreatePenaltySchema type(String type) { this.type = type; return this; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public CreatePenaltySchema note(String note) { this.note = note; return this; }
  public String getWhen() { return when; }
  public void setWhen(String when) { this.when = when; }
  public CreatePenaltySchema when(String when) { this.when = when; return this; }
}
