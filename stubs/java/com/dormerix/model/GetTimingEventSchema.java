// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetTimingEventSchema {
  @SerializedName("id") private Long id;
  @SerializedName("device_id") private Long deviceId;
  @SerializedName("event_id") private Long eventId;
  @SerializedName("when") private String when;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public Long getDeviceId() { return deviceId; }
  public Long getEventId() { return eventId; }
  public void setEventId(Long eventId) { this.eventId = eventId; }
  public String getWhen() { return when; }
  public void setWhen(String when) { this.when = when; }
}
