// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class UpdatePenaltySchema {
  @SerializedName("event_id") private Long eventId;
  @SerializedName("entry_id") private Long entryId;
  @SerializedName("run_result_id") private Long runResultId;
  @SerializedName("duration_ms") private Integer durationMs;
  @SerializedName("type") private String type;
  @SerializedName("note") private String note;

  public UpdatePenaltySchema eventId(Long eventId) { this.eventId = eventId; return this; }
  public UpdatePenaltySchema entryId(Long entryId) { this.entryId = entryId; return this; }
  public UpdatePenaltySchema runResultId(Long runResultId) { this.runResultId = runResultId; return this; }
  public UpdatePenaltySchema durationMs(Integer durationMs) { this.durationMs = durationMs; return this; }
  public UpdatePenaltySchema type(String type) { this.type = type; return this; }
  public UpdatePenaltySchema note(String note) { this.note = note; return this; }
}
