// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EventSchema {
  @SerializedName("id") private Long id;
  @SerializedName("name") private String name;
  @SerializedName("location_name") private String locationName;
  @SerializedName("type") private EventTypeSchema type;
  @SerializedName("start_date") private String startDate;
  @SerializedName("end_date") private String endDate;
  @SerializedName("payment_options") private List<EventPaymentOptionSchema> paymentOptions = new ArrayList<>();

  public Long getId() { return id; }
  public String getName() { return name; }
  public String getLocationName() { return locationName; }
  public EventTypeSchema getType() { return type; }
  public String getStartDate() { return startDate; }
  public String getEndDate() { return endDate; }
  public List<EventPaymentOptionSchema> getPaymentOptions() { return paymentOptions; }
}
