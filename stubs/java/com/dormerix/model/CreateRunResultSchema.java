// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateRunResultSchema {
  @SerializedName("event_id") private Long eventId;
  @SerializedName("entry_id") private Long entryId;
  @SerializedName("run_number") private Integer runNumber;
  @SerializedName("duration_ms") private Integer durationMs;
  @SerializedName("note") private String note;
  @SerializedName("when") private String when;

  public CreateRunResultSchema eventId(Long eventId) { this.eventId = eventId; return this; }
  public Long getEntryId() { return entryId; }
  public void setEntryId(Long entryId) { this.entryId = entryId; }
  public Integer getRunNumber() { return runNumber; }
  public void setRunNumber(Integer runNumber) { this.runNumber = runNumber; }
  public Integer getDurationMs() { return durationMs; }
  public void setDurationMs(Integer durationMs) { this.durationMs = durationMs; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public String getWhen() { return when; }
  public void setWhen(String when) { this.when = when; }
}
