// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ClassModifierSchema {
  @SerializedName("type") private String type;
  @SerializedName("amount") private Double amount;
  @SerializedName("comp_class_id") private Long compClassId;

  public String getType() { return type; }
  public Double getAmount() { return amount; }
  public Long getCompClassId() { return compClassId; }
}
