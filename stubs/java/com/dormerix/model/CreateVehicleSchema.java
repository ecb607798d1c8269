// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateVehicleSchema {
  @SerializedName("number") private Integer number;
  @SerializedName("color") private String color;
  @SerializedName("make") private String make;
  @SerializedName("model") private String model;
  @SerializedName("year") private Integer year;

  public Integer getNumber() { return number; }
  public String getColor() { return color; }
  public CreateVehicleSchema color(String color) { this.color = color; return this; }
  public String getMake() { return make; }
  public CreateVehicleSchema make(String make) { this.make = make; return this; }
  public String getModel() { return model; }
  public CreateVehicleSchema model(String model) { this.model = model; return this; }
  public Integer getYear() { return year; }
  public CreateVehicleSchema year(Integer year) { this.year = year; return this; }
}
