// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class UpdateRunResultSchema {
  @SerializedName("entry_id") private Long entryId;
  @SerializedName("when") private String when;
  @SerializedName("run_number") private Integer runNumber;
  @SerializedName("duration_ms") private Integer durationMs;
  @SerializedName("note") private String note;

  public UpdateRunResultSchema entryId(Long entryId) { this.entryId = entryId; return this; }
  public UpdateRunResultSchema when(String when) { this.when = when; return this; }
  public UpdateRunResultSchema runNumber(Integer runNumber) { this.runNumber = runNumber; return this; }
  public UpdateRunResultSchema durationMs(Integer durationMs) { this.durationMs = durationMs; return this; }
  public UpdateRunResultSchema note(String note) { this.note = note; return this; }
}
