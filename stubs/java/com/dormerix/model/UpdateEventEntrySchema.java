// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class UpdateEventEntrySchema {
  @SerializedName("event_id") private Long eventId;
  @SerializedName("entry_class_id") private Long entryClassId;
  @SerializedName("total_time") private Integer totalTime;
  @SerializedName("driver_id") private Long driverId;
  @SerializedName("driver_name") private String driverName;
  @SerializedName("co_driver_id") private Long coDriverId;
  @SerializedName("co_driver_name") private String coDriverName;
  @SerializedName("vehicle_id") private Long vehicleId;
  @SerializedName("vehicle_number") private Integer vehicleNumber;
  @SerializedName("vehicle_number_display") private String vehicleNumberDisplay;
  @SerializedName("vehicle_number_alternate") private Integer vehicleNumberAlternate;
  @SerializedName("vehicle_number_alternate_two") private Integer vehicleNumberAlternateTwo;
  @SerializedName("note") private String note;
  @SerializedName("payment_option_id") private Long paymentOptionId;
  @SerializedName("paid") private Boolean paid;
  @SerializedName("paid_amount") private Double paidAmount;
  @SerializedName("registered_at") private String registeredAt;
  @SerializedName("attributes") private List<EntryAttributeSchema> attributes = new ArrayList<>();

  public UpdateEventEntrySchema eventId(Long eventId) { this.eventId = eventId; return this; }
  public UpdateEventEntrySchema entryClassId(Long entryClassId) { this.entryClassId = entryClassId; return this; }
  public UpdateEventEntrySchema totalTime(Integer totalTime) { this.totalTime = totalTime; return this; }
  public UpdateEventEntrySchema driverId(Long driverId) { this.driverId = driverId; return this; }
  public UpdateEventEntrySchema driverName(String driverName) { this.driverName = driverName; return this; }
  public UpdateEventEntrySchema coDriverId(Long coDriverId) { this.coDriverId = coDriverId; return this; }
  public UpdateEventEntrySchema coDriverName(String coDriverName) { this.coDriverName = coDriverName; return this; }
  public UpdateEventEntrySchema vehicleId(Long vehicleId) { this.vehicleId = vehicleId; return this; }
  public UpdateEventEntrySchema vehicleNumber(Integer vehicleNumber) { this.vehicleNumber = vehicleNumber; return this; }
  public UpdateEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) { this.vehicleNumberDisplay = vehicleNumberDisplay; return this; }
  public UpdateEventEntrySchema vehicleNumberAlternate(Integer vehicleNumberAlternate) { this.vehicleNumberAlternate = vehicleNumberAlternate; return this; }
  public UpdateEventEntrySchema vehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) { this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo; return this; }
  public UpdateEventEntrySchema note(String note) { this.note = note; return this; }
  public UpdateEventEntrySchema paymentOptionId(Long paymentOptionId) { this.paymentOptionId = paymentOptionId; return this; }
  public UpdateEventEntrySchema paid(Boolean paid) { this.paid = paid; return this; }
  public UpdateEventEntrySchema paidAmount(Double paidAmount) { this.paidAmount = paidAmount; return this; }
  public UpdateEventEntrySchema registeredAt(String registeredAt) { this.registeredAt = registeredAt; return this; }
  public UpdateEventEntrySchema attributes(List<EntryAttributeSchema> attributes) { this.attributes = attributes; return this; }
}
