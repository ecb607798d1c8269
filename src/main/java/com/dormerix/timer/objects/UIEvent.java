/*
 * Wraps an event schema and turns its raw fields into display values. Start and end strings are
 * parsed as offset date-times, and the name plus a short date range forms the label. Competition
 * classes are wrapped once from the event type and then reused.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CompClassSchema;
import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEvent {

  @NotNull
  private final EventSchema event;

  /**
   * Filled on the first getCompClasses call and never cleared, so later changes to the type's
   * classes are not picked up.
   */
  private transient List<UICompClass> compClassesCached;

  /**
   * Month/day/year with no padding and no time, so two timestamps on the same day format
   * identically.
   */
  private static final DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("M/d/y").toFormatter();

  private UIEvent() {
    this.event = null;
  }

  public UIEvent(EventSchema event) {
    this.event = event;
  }

  public long getId() {
    return event.getId();
  }

  public String getName() {
    return event.getName();
  }

  public String getLocationName() { return event.getLocationName(); }

  public EventTypeSchema getType() {
    return event.getType();
  }

  public OffsetDateTime getStartDateTime() {
    return OffsetDateTime.parse(event.getStartDate());
  }

  public OffsetDateTime getEndDateTime() {
    return OffsetDateTime.parse(event.getEndDate());
  }

  @Override
  public String toString() {
    String result = "";
    String name = event.getName();
    if (name != null && name.length() > 0) {
      result += name;
    }
    result += getDisplayDates();
    return result;
  }

  public String getDisplayDates() {
    String result = "";
    String startDisplay = formatDate(event.getStartDate());
    String endDisplay = formatDate(event.getEndDate());
    // Equal formatted strings mean the event starts and ends on the same shown day, so one date is
    // printed instead of a range with an arrow; the result carries its own leading space for
    // toString.
    if (Objects.equals(startDisplay, endDisplay)) {
      result += " " + startDisplay;
    } else {
      result += " " + startDisplay + " \u2192 " + endDisplay;
    }
    return result;
  }

  public List<UICompClass> getCompClasses() {
    if (compClassesCached == null) {
      List<CompClassSchema> schemas = getType().getClasses();
      compClassesCached = new ArrayList<>(schemas.size());
      for (CompClassSchema schema : schemas) {
        compClassesCached.add(new UICompClass(schema));
      }
    }
    // The cached list itself is returned, so a caller that changes it changes what every later
    // call sees.
    return compClassesCached;
  }

  public List<EventPaymentOptionSchema> getPaymentOptions() {
    return event.getPaymentOptions();
  }

  private String formatDate(String input) {
    OffsetDateTime dt = OffsetDateTime.parse(input);
    return dt.format(formatter);
  }

}
