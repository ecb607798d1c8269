// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetVehicleSchema {
  @SerializedName("id") private Long id;
  @SerializedName("competitor_id") private Long competitorId;
  @SerializedName("number") private Integer number;
  @SerializedName("color") private String color;
  @SerializedName("make") private String make;
  @SerializedName("model") private String model;
  @SerializedName("year") private Integer year;

  public Long getId() { return id; }
  public Long getCompetitorId() { return competitorId; }
  public Integer getNumber() { return number; }
  public String getColor() { return color; }
  public String getMake() { return make; }
  public String getModel() { return model; }
  public Integer getYear() { return year; }
}
