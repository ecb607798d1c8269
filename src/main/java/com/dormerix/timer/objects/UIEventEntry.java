/*
 * Represents one event entry in the UI, backed by either a server-returned schema or an unsaved
 * create schema. Getters read the saved schema first, and setters write to whichever is present.
 * Lookups for driver, vehicle, class, runs and penalties all go through the shared EventState, so
 * those methods need the state loaded first. Static helpers scan state.entries to find entries by
 * vehicle number or to group duplicates. toUpdate folds either schema into an update payload, and
 * it takes the vehicle id from this object rather than from the schema.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateEventEntrySchema;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.UpdateEventEntrySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIEventEntry {

  /**
   * Set for entries loaded from the server; every getter and toUpdate read it ahead of
   * unsavedEntry.
   */
  private GetEventEntrySchema entry;
  /**
   * Set for entries created locally; setters write to it as well as to entry when both are
   * present.
   */
  private CreateEventEntrySchema unsavedEntry;
  @NotNull
  private ID id;
  /**
   * Held apart from the schemas and used as the vehicle id when building an update payload.
   */
  private ID vehicleId;

  /**
   * Set to true by createNew; nothing else in this class reads or clears it.
   */
  public boolean isPendingCommit;

  private UIEventEntry() {
    this.entry = null;
    this.unsavedEntry = null;
    this.id = null;
    this.vehicleId = null;
  }

  public UIEventEntry(GetEventEntrySchema entry) {
    this.entry = entry;
    this.unsavedEntry = null;
    this.id = new ID(entry.getId());
    // A null schema vehicle id leaves vehicleId null instead of being wrapped.
    this.vehicleId = (entry.getVehicleId() != null) ? new ID(entry.getVehicleId()) : null;
  }

  public UIEventEntry(ID id, CreateEventEntrySchema unsavedEntry, ID vehicleId) {
    this.entry = null;
    this.unsavedEntry = unsavedEntry;
    this.id = id;
    this.vehicleId = vehicleId;
  }

  /**
   * Builds a fresh unsaved entry for the state's event. It gets a new local id and no vehicle, is
   * stamped as registered now and unpaid, and is marked pending commit.
   */
  public static UIEventEntry createNew(EventState state) {
    ID newId = ID.createLocal();
    UIEventEntry result = new UIEventEntry(
        newId,
        new CreateEventEntrySchema()
            .eventId(state.eventId),
        null
    );
    // These setters only take effect because the constructor above has already set unsavedEntry;
    // with both schemas null they would do nothing.
    result.setRegisteredAt(Dates.formatForServer(LocalDateTime.now()));
    result.setIsPaid(false);
    result.isPendingCommit = true;
    return result;
  }

  /**
   * Replaces the schemas and vehicle id with those of newInfo but keeps this id and
   * isPendingCommit, so the object stays the same key in any set or map.
   */
  public void updateFrom(UIEventEntry newInfo) {
    this.entry = newInfo.entry;
    this.unsavedEntry = newInfo.unsavedEntry;
    this.vehicleId = newInfo.vehicleId;
  }

  public CreateEventEntrySchema getUnsavedEntry() {
    return unsavedEntry;
  }

  public UpdateEventEntrySchema toUpdate() {
    // Saved data takes precedence: when entry is set, unsavedEntry is ignored even if present. The
    // method returns null when neither is set.
    if (entry != null) {
      return new UpdateEventEntrySchema()
          .eventId(entry.getEventId())
          .entryClassId(entry.getEntryClassId())
          .totalTime(entry.getTotalTime())
          .driverId(entry.getDriverId())
          .driverName(entry.getDriverName())
          .coDriverId(entry.getCoDriverId())
          .coDriverName(entry.getCoDriverName())
          // this is the editable field - we must use the UI vehicle id as source of truth here
          .vehicleId((vehicleId != null) ? vehicleId.id : null)
          .vehicleNumber(entry.getVehicleNumber())
          .vehicleNumberDisplay(entry.getVehicleNumberDisplay())
          .vehicleNumberAlternate(entry.getVehicleNumberAlternate())
          .vehicleNumberAlternateTwo(entry.getVehicleNumberAlternateTwo())
          .note(entry.getNote())
          .paymentOptionId(entry.getPaymentOptionId())
          .paid(entry.getPaid())
          .paidAmount(entry.getPaidAmount())
          .registeredAt(entry.getRegisteredAt())
          .attributes(entry.getAttributes());
    }
    if (unsavedEntry != null) {
      return new UpdateEventEntrySchema()
          .eventId(unsavedEntry.getEventId())
          .entryClassId(unsavedEntry.getEntryClassId())
          .totalTime(unsavedEntry.getTotalTime())
          .driverId(unsavedEntry.getDriverId())
          .driverName(unsavedEntry.getDriverName())
          .coDriverId(unsavedEntry.getCoDriverId())
          .coDriverName(unsavedEntry.getCoDriverName())
          // this is the editable field - we must use the UI vehicle id as source of truth here
          .vehicleId((vehicleId != null) ? vehicleId.id : null)
          .vehicleNumber(unsavedEntry.getVehicleNumber())
          .vehicleNumberDisplay(unsavedEntry.getVehicleNumberDisplay())
          .vehicleNumberAlternate(unsavedEntry.getVehicleNumberAlternate())
          .vehicleNumberAlternateTwo(unsavedEntry.getVehicleNumberAlternateTwo())
          .note(unsavedEntry.getNote())
          .paymentOptionId(unsavedEntry.getPaymentOptionId())
          .paid(unsavedEntry.getPaid())
          .paidAmount(unsavedEntry.getPaidAmount())
          .registeredAt(unsavedEntry.getRegisteredAt())
          .attributes(unsavedEntry.getAttributes());
    }
    return null;
  }

  /**
   * Returns the first match in state.entries order, or null; use getAllByVehicleNumber when
   * duplicates matter.
   */
  public static UIEventEntry getByVehicleNumber(EventState state, int vehicleNumber) {
    for (UIEventEntry entry : state.entries) {
      Integer number = entry.getVehicleNumber();
      if (number != null && number == vehicleNumber) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Entries with no vehicle number never match, since the int argument is boxed and compared with
   * Objects.equals.
   */
  public static List<UIEventEntry> getAllByVehicleNumber(EventState state, int vehicleNumber) {
    List<UIEventEntry> result = new ArrayList<>(0);
    for (UIEventEntry entry : state.entries) {
      Integer number = entry.getVehicleNumber();
      if (Objects.equals(number, vehicleNumber)) {
        result.add(entry);
      }
    }
    return result;
  }

  /**
   * Groups entries by vehicle number, skipping those without one, and keeps only numbers used more
   * than once. For example, numbers 5, 5 and 9 yield a map with the single key 5 holding both
   * entries.
   */
  public static Map<Integer, List<UIEventEntry>> getEntriesByDuplicatedVehicleNumber(EventState state) {
    Map<Integer, List<UIEventEntry>> map = new HashMap<>();
    for (UIEventEntry entry : state.entries) {
      Integer vehicleNumber = entry.getVehicleNumber();
      if (vehicleNumber == null) {
        continue;
      }
      List<UIEventEntry> existing = map.get(vehicleNumber);
      if (existing == null) {
        // Wrapped in an ArrayList because List.of is immutable, and later entries with the same
        // number are added to this list.
        map.put(vehicleNumber, new ArrayList<>(List.of(entry)));
      } else {
        existing.add(entry);
      }
    }
    Map<Integer, List<UIEventEntry>> duplicates = new HashMap<>(0);
    for (Map.Entry<Integer, List<UIEventEntry>> entry : map.entrySet()) {
      Integer vehicleNumber = entry.getKey();
      List<UIEventEntry> entries = map.get(vehicleNumber);
      if (entries.size() > 1) {
        duplicates.put(vehicleNumber, entries);
      }
    }
    return duplicates;
  }


  public ID getId() {
    return id;
  }

  public List<EntryAttributeSchema> getAttributes() {
    if (entry != null) {
      return entry.getAttributes();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getAttributes();
    }
    return null;
  }

  /**
   * Writes to both schemas when both exist, so the saved and unsaved copies stay in step; the same
   * holds for every setter below.
   */
  public void setAttributes(List<EntryAttributeSchema> attributes) {
    if (entry != null) {
      entry.setAttributes(attributes);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setAttributes(attributes);
    }
  }

  /**
   * Reads the schema's entryClassId, which getCompClass then resolves against the event's classes.
   */
  public Long getCompClassId() {
    if (entry != null) {
      return entry.getEntryClassId();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getEntryClassId();
    }
    return null;
  }

  public void setCompClassId(Long compClassId) {
    if (entry != null) {
      entry.setEntryClassId(compClassId);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setEntryClassId(compClassId);
    }
  }

  /**
   * Linear scan of the event's class list; returns null when no class id equals this entry's class
   * id.
   */
  public UICompClass getCompClass(EventState state) {
    List<UICompClass> compClasses = state.event.getCompClasses();
    Long compClassId = getCompClassId();
    for (UICompClass compClass : compClasses) {
      if (Objects.equals(compClass.getId(), compClassId)) {
        return compClass;
      }
    }
    return null;
  }

  public Integer getVehicleNumber() {
    if (entry != null) {
      return entry.getVehicleNumber();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getVehicleNumber();
    }
    return null;
  }

  /**
   * Prefers non-empty display text and falls back to the plain number, so display "" with number 7
   * gives "7". If the saved schema has neither, the unsaved one is tried next.
   */
  public String getVehicleNumberDisplay() {
    if (entry != null) {
      String display = entry.getVehicleNumberDisplay();
      if (display != null && !display.isEmpty()) {
        return display;
      }
      Integer number = entry.getVehicleNumber();
      if (number != null) {
        return String.valueOf(number);
      }
    }
    if (unsavedEntry != null) {
      String display = unsavedEntry.getVehicleNumberDisplay();
      if (display != null && !display.isEmpty()) {
        return display;
      }
      Integer number = unsavedEntry.getVehicleNumber();
      if (number != null) {
        return String.valueOf(number);
      }
    }
    return null;
  }

  /**
   * Writes both the numeric value used for matching and searching and the display text, which are
   * set independently, for example "12A" shown for number 12.
   */
  public void setVehicleNumber(String display, int number) {
    if (entry != null) {
      entry.setVehicleNumber(number);
      entry.setVehicleNumberDisplay(display);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setVehicleNumber(number);
      unsavedEntry.setVehicleNumberDisplay(display);
    }
  }

  public String getNote() {
    if (entry != null) {
      return entry.getNote();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getNote();
    }
    return null;
  }

  public void setNote(String note) {
    if (entry != null) {
      entry.setNote(note);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setNote(note);
    }
  }

  public ID getVehicleId() {
    return vehicleId;
  }

  /**
   * Looks first among the driver's own vehicles, then among the global vehicles, and returns null
   * when neither list holds a vehicle with this id.
   */
  public UIVehicle getVehicle(EventState state) {
    UICompetitor driver = getDriver(state);
    ID vehicleId = getVehicleId();
    if (driver != null) {
      List<UIVehicle> competitorVehicles = state.vehiclesByCompetitor.get(driver.getId());
      if (competitorVehicles != null) {
        for (UIVehicle uiv : competitorVehicles) {
          if (uiv.getId().equals(vehicleId)) {
            return uiv;
          }
        }
      }
    }
    for (UIVehicle uiv : state.globalVehicles) {
      if (uiv.getId().equals(vehicleId)) {
        return uiv;
      }
    }
    return null;
  }

  public String getRegisteredAt() {
    if (entry != null) {
      return entry.getRegisteredAt();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getRegisteredAt();
    }
    return null;
  }

  public void setRegisteredAt(String registeredAt) {
    if (entry != null) {
      entry.setRegisteredAt(registeredAt);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setRegisteredAt(registeredAt);
    }
  }

  public Long getPaymentOptionId() {
    if (entry != null) {
      return entry.getPaymentOptionId();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getPaymentOptionId();
    }
    return null;
  }

  public void setPaymentOptionId(Long paymentOptionId) {
    if (entry != null) {
      entry.setPaymentOptionId(paymentOptionId);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setPaymentOptionId(paymentOptionId);
    }
  }

  /**
   * Falls back to false when neither schema is set.
   */
  public boolean isPaid() {
    if (entry != null) {
      return entry.getPaid();
    }
    if (unsavedEntry != null) {
      return unsavedEntry.getPaid();
    }
    return false;
  }

  public void setIsPaid(boolean isPaid) {
    if (entry != null) {
      entry.setPaid(isPaid);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setPaid(isPaid);
    }
  }

  /**
   * Updates the local id and mirrors its value into whichever schemas exist, so toUpdate and the
   * schemas agree.
   */
  public void setVehicleId(ID vehicleId) {
    this.vehicleId = vehicleId;
    if (entry != null) {
      entry.setVehicleId(vehicleId != null ? vehicleId.id : null);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setVehicleId(vehicleId != null ? vehicleId.id : null);
    }
  }

  public boolean isSaved() {
    return id.id != null;
  }

  public String getDisplayVehicle(EventState state) {
    UIVehicle vehicle = getVehicle(state);
    // Delegates formatting to UIVehicle.displayString and passes null when no vehicle is found.
    return UIVehicle.displayString(vehicle);
  }

  /**
   * Counts runs in state.runResults whose entry id equals this entry's id; runs with no entry id
   * are skipped.
   */
  public int getRunCount(EventState state) {
    int count = 0;
    for (UIRunResult run : state.runResults) {
      ID runEntryId = run.getEntryId();
      if (runEntryId != null && runEntryId.equals(getId())) {
        count++;
      }
    }
    return count;
  }

  /**
   * Each schema's driver id is looked up in the competitor map. An id with no loaded competitor
   * falls through to the next schema and finally to null.
   */
  public UICompetitor getDriver(EventState state) {
    if (entry != null && entry.getDriverId() != null) {
      UICompetitor competitor = UICompetitor.getById(state, new ID(entry.getDriverId()));
      if (competitor != null) {
        return competitor;
      }
    }
    if (unsavedEntry != null && unsavedEntry.getDriverId() != null) {
      UICompetitor competitor = UICompetitor.getById(state, new ID(unsavedEntry.getDriverId()));
      if (competitor != null) {
        return competitor;
      }
    }
    return null;
  }

  public UICompetitor getCoDriver(EventState state) {
    if (entry != null && entry.getCoDriverId() != null) {
      UICompetitor competitor = UICompetitor.getById(state, new ID(entry.getCoDriverId()));
      if (competitor != null) {
        return competitor;
      }
    }
    if (unsavedEntry != null && unsavedEntry.getCoDriverId() != null) {
      UICompetitor competitor = UICompetitor.getById(state, new ID(unsavedEntry.getCoDriverId()));
      if (competitor != null) {
        return competitor;
      }
    }
    return null;
  }

  /**
   * A non-empty stored driver name beats the competitor record, so a typed name shows even when a
   * driver id is set. For example, a stored "" and a competitor named "Ann" gives "Ann".
   */
  public String getDriverName(EventState state) {
   if (entry != null) {
      if (entry.getDriverName() != null && entry.getDriverName().length() > 0) {
        return entry.getDriverName();
      }
      if (entry.getDriverId() != null) {
        UICompetitor competitor = UICompetitor.getById(state, new ID(entry.getDriverId()));
        if (competitor != null) {
          return competitor.getName();
        }
      }
    }
    if (unsavedEntry != null) {
      if (unsavedEntry.getDriverName() != null && unsavedEntry.getDriverName().length() > 0) {
        return unsavedEntry.getDriverName();
      }
      if (unsavedEntry.getDriverId() != null) {
        UICompetitor competitor = UICompetitor.getById(state, new ID(unsavedEntry.getDriverId()));
        if (competitor != null) {
          return competitor.getName();
        }
      }
    }
    return null;
  }

  public void setDriverName(String name) {
    if (entry != null) {
      entry.setDriverName(name);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setDriverName(name);
    }
  }

  public void setCoDriverName(String name) {
    if (entry != null) {
      entry.setCoDriverName(name);
    }
    if (unsavedEntry != null) {
      unsavedEntry.setCoDriverName(name);
    }
  }

  /**
   * Scans all of state.penalties and keeps those whose entry id equals this entry's.
   */
  public List<UIPenalty> getPenalties(EventState state, boolean includeRunPenalties) {
    List<UIPenalty> result = new ArrayList<>(0);
    for (UIPenalty p : state.penalties) {
      // run-level penalties are only included when requested
      boolean matches = getId().equals(p.getEntryId()) && (includeRunPenalties || p.getRunResultId() == null);
      if (matches) {
        result.add(p);
      }
    }
    return result;
  }

  /**
   * Uses the same order as getDriverName: stored co-driver name, then the co-driver competitor's
   * name, checking the saved schema before the unsaved one.
   */
  public String getCoDriverName(EventState state) {
    if (entry != null) {
      if (entry.getCoDriverName() != null && entry.getCoDriverName().length() > 0) {
        return entry.getCoDriverName();
      }
      if (entry.getCoDriverId() != null) {
        UICompetitor competitor = UICompetitor.getById(state, new ID(entry.getCoDriverId()));
        if (competitor != null) {
          return competitor.getName();
        }
      }
    }
    if (unsavedEntry != null) {
      if (unsavedEntry.getCoDriverName() != null && !unsavedEntry.getCoDriverName().isEmpty()) {
        return unsavedEntry.getCoDriverName();
      }
      if (unsavedEntry.getCoDriverId() != null) {
        UICompetitor competitor = UICompetitor.getById(state, new ID(unsavedEntry.getCoDriverId()));
        if (competitor != null) {
          return competitor.getName();
        }
      }
    }
    return null;
  }

  /**
   * Joins the driver and co-driver names with a space, so "Ann" and "Bo" give "Ann Bo". With no
   * driver name the result starts with a space, and with neither name it is empty.
   */
  public String getNames(EventState state) {
    String result = "";

    String driverName = getDriverName(state);
    if (driverName != null) {
      result += driverName;
    }

    String coDriverName = getCoDriverName(state);
    if (coDriverName != null) {
      result += " " + coDriverName;
    }

    return result;
  }

  /**
   * Tries filters in order and returns on the first hit. The order is a numeric vehicle-number
   * match, the paid/unpaid keywords, the class short name exactly or full name by substring, then
   * driver, co-driver, note and vehicle text by substring. All checks are case-insensitive.
   */
  public boolean matchesSearchQuery(EventState state, String query) {
    query = query.toLowerCase();

    try {
      if (query.startsWith("#")) {
        // Strips the "#" before parsing, and the stripped query is also what the text checks below
        // see.
        query = query.replace("#", "");
      }
      Integer requestedVehicleNumber = Integer.parseInt(query);
      Integer vehicleNumber = getVehicleNumber();
      if (requestedVehicleNumber.equals(vehicleNumber)) {
        return true;
      } else if (String.valueOf(vehicleNumber).contains(String.valueOf(requestedVehicleNumber))) {
        return true;
      }
    } catch (NumberFormatException ignored) {
      // the query is not a number.
    }

    // Both keywords return here either way, so "paid" and "unpaid" never fall through to the name
    // searches.
    if (query.equals("unpaid")) {
      return !isPaid();
    }

    if (query.equals("paid")) {
      return isPaid();
    }

    UICompClass compClass = getCompClass(state);
    if (compClass != null) {
      String compClassNameShort = compClass.getNameShort();
      if (compClassNameShort != null && compClassNameShort.toLowerCase().equals(query)) {
        // exact match with the short class name.
        return true;
      }

      String compClassName = compClass.getName();
      if (compClassName != null && compClassName.toLowerCase().contains(query)) {
        return true;
      }
    }

    String name = getDriverName(state);
    if (name != null && name.toLowerCase().contains(query)) {
      return true;
    }

    String coDriverName = getCoDriverName(state);
    if (coDriverName != null && coDriverName.toLowerCase().contains(query)) {
      return true;
    }

    String entryNote = getNote();
    if (entryNote != null && entryNote.toLowerCase().contains(query)) {
      return true;
    }

    String vehicle = getDisplayVehicle(state);
    if (vehicle != null && vehicle.toLowerCase().contains(query)) {
      return true;
    }

    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UIEventEntry entry = (UIEventEntry) o;
    return Objects.equals(id, entry.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  public String toReadable(EventState state) {
    return toReadable(state, false);
  }

  /**
   * Builds text such as "#12A STS Ann Bo". It uses "(no number)" when there is no number, omits
   * the class when it does not resolve, and appends the vehicle's text when includeVehicleInfo is
   * set and a vehicle is found.
   */
  public String toReadable(EventState state, boolean includeVehicleInfo) {
    String result = "";
    String vehicleNumberDisplay = getVehicleNumberDisplay();
    if (vehicleNumberDisplay != null) {
      result += "#" + vehicleNumberDisplay;
    } else {
      result += "(no number)";
    }
    UICompClass compClass = getCompClass(state);
    if (compClass != null) {
      result += " " + compClass.getNameShort();
    }
    result += " " + getNames(state);
    if (includeVehicleInfo) {
      UIVehicle vehicle = getVehicle(state);
      if (vehicle != null) {
        result += " " + vehicle;
      }
    }
    return result;
  }
}
