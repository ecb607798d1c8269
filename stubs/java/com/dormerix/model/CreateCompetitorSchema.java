// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateCompetitorSchema {
  @SerializedName("name") private String name;

  public String getName() { return name; }
}
