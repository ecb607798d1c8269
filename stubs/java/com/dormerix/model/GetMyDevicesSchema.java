// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GetMyDevicesSchema {
  @SerializedName("devices") private List<DeviceSchema> devices = new ArrayList<>();

  public List<DeviceSchema> getDevices() { return devices; }
}
