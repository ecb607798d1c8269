// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class EventPaymentOptionSchema {
  @SerializedName("id") private Long id;
  @SerializedName("name") private String name;

  public Long getId() { return id; }
  public String getName() { return name; }
}
