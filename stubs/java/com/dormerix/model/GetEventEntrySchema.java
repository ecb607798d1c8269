// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GetEventEntrySchema {
  @SerializedName("id") private Long id;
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

  public Long getId() { return id; }
  public Long getEventId() { return eventId; }
  public Long getEntryClassId() { return entryClassId; }
  public void setEntryClassId(Long entryClassId) { this.entryClassId = entryClassId; }
  public Integer getTotalTime() { return totalTime; }
  public Long getDriverId() { return driverId; }
  public String getDriverName() { return driverName; }
  public void setDriverName(String driverName) { this.driverName = driverName; }
  public Long getCoDriverId() { return coDriverId; }
  public String getCoDriverName() { return coDriverName; }
  public void setCoDriverName(String coDriverName) { this.coDriverName = coDriverName; }
  public Long getVehicleId() { return vehicleId; }
  public void setVehicleId(Long vehicleId) { this.vehicleId = vehicleId; }
  public Integer getVehicleNumber() { return vehicleNumber; }
  public void setVehicleNumber(Integer vehicleNumber) { this.vehicleNumber = vehicleNumber; }
  public String getVehicleNumberDisplay() { return vehicleNumberDisplay; }
  public void setVehicleNumberDisplay(String vehicleNumberDisplay) { this.vehicleNumberDisplay = vehicleNumberDisplay; }
  public Integer getVehicleNumberAlternate() { return vehicleNumberAlternate; }
  public Integer getVehicleNumberAlternateTwo() { return vehicleNumberAlternateTwo; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public Long getPaymentOptionId() { return paymentOptionId; }
  public void setPaymentOptionId(Long paymentOptionId) { this.paymentOptionId = paymentOptionId; }
  public Boolean getPaid() { return paid; }
  public void setPaid(Boolean paid) { this.paid = paid; }
  public Double getPaidAmount() { return paidAmount; }
  public String getRegisteredAt() { return registeredAt; }
  public void setRegisteredAt(String registeredAt) { this.registeredAt = registeredAt; }
  public List<EntryAttributeSchema> getAttributes() { return attributes; }
  public void setAttributes(List<EntryAttributeSchema> attributes) { this.attributes = attributes; }
}
