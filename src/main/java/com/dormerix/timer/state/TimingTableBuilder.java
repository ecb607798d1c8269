/*
 * Converts the app's EventState into a TimingData snapshot, which build then wraps in a
 * TimingTable. buildData first copies the event type schema (its classes, modifiers and scoring
 * flags) and a minimal Event. It then copies the run results, competitors, vehicles, entries and
 * penalties, mapping each UI object to its timing_core DTO and converting app IDs through
 * toTimingID. Event and competitor fields that have no source in the state are set to null
 * explicitly. build only pairs a config with data that has already been built, so buildData has to
 * run first.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;
import java.util.List;

public class TimingTableBuilder {
  /**
   * Reads state.event, state.runResults, state.competitorsById, state.getVehicles(), state.entries
   * and state.penalties without null checks, so each of them must be present.
   */
  public static TimingData buildData(EventState state) {
    TimingData mData = new TimingData();
    EventType eventType = new EventType();
    {
      com.dormerix.model.EventTypeSchema eventTypeSchema = state.event.getType();
      {
        // The class list matches the schema's classes one for one, copying the id and both names.
        // getClasses() is read without a null check.
        List<CompClass> classes = new ArrayList(eventTypeSchema.getClasses().size());
        for (com.dormerix.model.CompClassSchema compClassSchema :
            eventTypeSchema.getClasses()) {
          CompClass compClass = new CompClass();
          compClass.id = compClassSchema.getId();
          compClass.name_short = compClassSchema.getNameShort();
          compClass.name = compClassSchema.getName();
          classes.add(compClass);
        }
        eventType.classes = classes;
      }

      {
        // Modifiers are optional. When the schema has none, eventType.modifiers stays as EventType
        // created it. Each amount is unboxed with doubleValue(), so a modifier's amount must not
        // be null.
        if (eventTypeSchema.getModifiers() != null) {
          List<CompClassModifier> modifiers = new ArrayList(eventTypeSchema.getModifiers().size());

          for (com.dormerix.model.ClassModifierSchema modifier :
              eventTypeSchema.getModifiers()) {
            modifiers.add(
                new CompClassModifier(
                    modifier.getType(),
                    modifier.getAmount().doubleValue(),
                    modifier.getCompClassId()));
          }
          eventType.modifiers = modifiers;
        }
      }

      eventType.allows_co_driver = eventTypeSchema.getAllowsCoDriver();
      eventType.name_short = eventTypeSchema.getNameShort();
      eventType.name = eventTypeSchema.getName();
      eventType.run_result_format = eventTypeSchema.getRunResultFormat();
      // Each of these three Boolean flags counts as false when the schema leaves it null. Unboxing
      // a null Boolean directly would throw NullPointerException.
      eventType.no_time_means_slowest_in_class =
          eventTypeSchema.getNoTimeMeansSlowestInClass() != null
              && eventTypeSchema.getNoTimeMeansSlowestInClass();
      eventType.time_mod_ms_missing_time = eventTypeSchema.getTimeModMsMissingTime();
      eventType.scoring_dnf_penalty_seconds = eventTypeSchema.getScoringDnfPenaltySeconds();
      eventType.scoring_dnf_use_slowest_time_in_class =
          eventTypeSchema.getScoringDnfUseSlowestTimeInClass() != null
              && eventTypeSchema.getScoringDnfUseSlowestTimeInClass();
      eventType.scoring_type = eventTypeSchema.getScoringType();
      eventType.score_by_most_common_run_count =
          eventTypeSchema.getScoreByMostCommonRunCount() != null
              && eventTypeSchema.getScoreByMostCommonRunCount();
    }

    Event event = new Event();
    // Only the id and the type are carried over. The descriptive event fields below are explicitly
    // nulled.
    event.id = new ID(state.event.getId());
    event.type = eventType;

    event.registration_status = null;
    event.name = null;
    event.start_date = null;
    event.end_date = null;
    event.location_name = null;
    event.address = null;
    event.max_entries = null;
    mData.event = event;

    {
      // Each run result is tagged with the current event id. run_number and duration_ms are copied
      // only when present and otherwise keep the values RunResult was created with.
      mData.runResults = new ArrayList(state.runResults.size());
      for (UIRunResult rr : state.runResults) {
        RunResult runResult = new RunResult();
        runResult.id = toTimingID(rr.getId());
        if (rr.getRunNumber() != null) {
          runResult.run_number = rr.getRunNumber();
        }
        if (rr.getDurationMs() != null) {
          runResult.duration_ms = rr.getDurationMs();
        }
        runResult.entry_id = toTimingID(rr.getEntryId());
        runResult.event_id = state.event.getId();
        runResult.note = rr.getNote();
        runResult.when = rr.getWhen();
        mData.runResults.add(runResult);
      }
    }
    {
      mData.competitors = new ArrayList(state.competitorsById.size());
      // Competitors are taken from the map's values, so their order follows competitorsById's
      // iteration order. Birth date, email and country are not supplied, and every competitor is
      // marked claimed.
      for (UICompetitor competitor : state.competitorsById.values()) {
        Competitor compt = new Competitor();
        compt.id = toTimingID(competitor.getId());
        compt.name = competitor.getName();
        compt.birth_date = null;
        compt.email = null;
        compt.displayed_country = null;
        compt.is_claimed = true;
        mData.competitors.add(compt);
      }
    }
    {
      List<UIVehicle> vehicles = state.getVehicles();
      mData.vehicles = new ArrayList(vehicles.size());
      for (UIVehicle vehicle : vehicles) {
        Vehicle timingVehicle = new Vehicle();
        timingVehicle.id = toTimingID(vehicle.getId());
        timingVehicle.color = vehicle.getColor();
        // The optional vehicle fields (owner, year, number) are written only when non-null. A
        // vehicle with no owner therefore leaves competitor_id unset.
        if (vehicle.getCompetitorId() != null) {
          timingVehicle.competitor_id = toTimingID(vehicle.getCompetitorId());
        }
        if (vehicle.getYear() != null) {
          timingVehicle.year = vehicle.getYear();
        }
        timingVehicle.make = vehicle.getMake();
        timingVehicle.model = vehicle.getModel();
        if (vehicle.getNumber() != null) {
          timingVehicle.number = vehicle.getNumber();
        }
        mData.vehicles.add(timingVehicle);
      }
    }
    {
      List<UIEventEntry> entries = state.entries;
      mData.entries = new ArrayList(entries.size());
      for (UIEventEntry eventEntry : entries) {
        // Entries whose class cannot be resolved from the state are dropped, so mData.entries can
        // be shorter than state.entries.
        UICompClass competitionClass = eventEntry.getCompClass(state);
        if (competitionClass == null) {
          continue;
        }
        Entry entry = new Entry();
        entry.id = toTimingID(eventEntry.getId());
        entry.event_id = state.event.getId();
        // The class id is wrapped directly in a new ID instead of going through toTimingID.
        entry.entry_class_id = new ID(competitionClass.getId());
        entry.total_time = null; // IGNORE
        // Driver and co-driver ids are set only when the entry resolves that person. The names are
        // copied either way, so an entry can carry a name without an id.
        if (eventEntry.getDriver(state) != null) {
          entry.driver_id = toTimingID(eventEntry.getDriver(state).getId());
        }
        entry.driver_name = eventEntry.getDriverName(state);
        if (eventEntry.getCoDriver(state) != null) {
          entry.co_driver_id = toTimingID(eventEntry.getCoDriver(state).getId());
        }
        entry.co_driver_name = eventEntry.getCoDriverName(state);
        entry.vehicle_id = toTimingID(eventEntry.getVehicleId());
        entry.vehicle_number = eventEntry.getVehicleNumber();
        entry.vehicle_number_display = eventEntry.getVehicleNumberDisplay();
        mData.entries.add(entry);
      }
    }

    {
      // Each penalty is linked to its entry and, through run_result_id, optionally to a run. A
      // null app id becomes a null timing id.
      List<UIPenalty> penalties = state.penalties;
      mData.penalties = new ArrayList(penalties.size());
      for (UIPenalty penalty : penalties) {
        Penalty tp = new Penalty();
        tp.id = toTimingID(penalty.getId());
        tp.event_id = state.event.getId();
        tp.type = penalty.getType();
        tp.note = null; // IGNORE
        tp.duration_ms = penalty.getDurationMS();
        tp.event_id = state.event.getId();
        tp.entry_id = toTimingID(penalty.getEntryId());
        tp.run_result_id = toTimingID(penalty.getRunResultId());
        tp.when = penalty.getWhen();
        mData.penalties.add(tp);
      }
    }

    return mData;
  }

  /**
   * Wraps the given config and data in a new TimingTable and leaves all computation to
   * TimingTable.
   */
  public static TimingTable build(TimingTableConfig config, TimingData data) {
    return new TimingTable(config, data);
  }

  /**
   * Converts an app ID to a timing_core ID and passes null through, so optional references stay
   * null instead of throwing.
   */
  private static com.dormerix.timing_core.dto.ID toTimingID(com.dormerix.timer.objects.ID id) {
    if (id == null) {
      return null;
    }
    return id.toTimingID();
  }
}
