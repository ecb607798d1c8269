// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class UpdateTimingEventSchema {
  @SerializedName("id") private Long id;
  @SerializedName("is_consumed") private Boolean isConsumed;

  public void setId(Long id) { this.id = id; }
  public void setIsConsumed(Boolean isConsumed) { this.isConsumed = isConsumed; }
}
