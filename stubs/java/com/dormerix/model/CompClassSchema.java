// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CompClassSchema {
  @SerializedName("id") private Long id;
  @SerializedName("name_short") private String nameShort;
  @SerializedName("name") private String name;

  public Long getId() { return id; }
  public String getNameShort() { return nameShort; }
  public String getName() { return name; }
}
