/*
 * Holds one event's timing data in memory and stores it on disk under the event id, with locally
 * made changes layered over data supplied through updateState. Each local change goes through
 * addDataEvent, which queues the AppEvent, logs it, applies it to the lists, publishes it and
 * saves. setEventSaved drops an event from the queue once it has been posted. updateState swaps in
 * fresh lists and then replays the queued events, so local edits that were not yet posted stay
 * visible. setDefaults rebuilds the lookup maps from the plain lists after construction or
 * loading.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.LogWriter;
import com.dormerix.timer.fs.Persist;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class EventState {

    // Global fields
    private final static Persist<EventState> persist = new Persist<>("dormerix-event", EventState.class);

    /**
     * Read and replaced only inside upload while holding uploadLock.
     */
    private transient AppStateUploadRequest uploadRequest = null;
    private final transient Object uploadLock = new Object();
    /**
     * Local events not yet posted, in the order they were made; updateState replays them and
     * setEventSaved removes them.
     */
    private final List<AppEvent> unsavedDataEvents = new ArrayList<>(0);
    /**
     * Incremented once per addDataEvent and never reset in this class.
     */
    public transient int changeCounter = 0;

    private transient LogWriter logWriter;  // A cache to avoid re-opening the log file every time

    public UIEvent event;
    public long eventId;
    private List<UICompetitor> competitors;
    /**
     * Index of competitors by id; setDefaults fills it from competitors only when it is empty, and
     * updateState rebuilds it from scratch.
     */
    public transient Map<ID, UICompetitor> competitorsById;
    public List<UIVehicle> globalVehicles;
    public transient Map<ID, List<UIVehicle>> vehiclesByCompetitor;  // Populated from competitorVehicles
    /**
     * Flat list of competitor vehicles, with no repeated ids when built by updateState;
     * setDefaults groups it into vehiclesByCompetitor.
     */
    private List<UIVehicle> competitorVehicles;

    public List<UIRunResult> runResults;
    public List<UIEventEntry> entries;
    public List<UIPenalty> penalties;

    /**
     * Leaves every field null; loadFromDisk calls setDefaults on any instance it gets back.
     */
    public EventState() {
    }

    /**
     * After setDefaults the competitor and vehicle collections are empty, but event, entries,
     * penalties and runResults stay null until updateState sets them.
     */
    public EventState(long eventId) {
        this.eventId = eventId;

        setDefaults();
    }

    /**
     * Returns null when loadFromDisk finds nothing without throwing. Any Throwable, errors
     * included, is logged and replaced by a fresh default instance whose event is still null.
     */
    public static @Nullable EventState loadEventState(long eventId) {
        EventState eventState;

        try {
            return loadFromDisk(eventId);
        } catch (Throwable e) {
            Logger.log("AppState", "Could not load data - loading defaults.", e);

            eventState = new EventState(eventId);
        }
        return eventState;
    }

    /** The events saved in the data folder, for when the server can't be reached. */
    public static List<EventState> loadSavedEventStates() {
        // Each stored name must parse as a long, or Long.parseLong throws out of this method;
        // states with a null event, such as the fallback defaults, are skipped.
        List<EventState> result = new ArrayList<>();
        for (String name : persist.names()) {
            EventState eventState = loadEventState(Long.parseLong(name));
            if (eventState != null && eventState.event != null) {
                result.add(eventState);
            }
        }
        return result;
    }

    public static boolean exists(long eventId) {
        return persist.exists(String.valueOf(eventId));
    }

    public void reset() {

    }

    public static EventState loadFromDisk(long eventId) {
        EventState eventState = persist.load(String.valueOf(eventId));
        if (eventState != null) {
            eventState.setDefaults();
        }
        return eventState;
    }

    /**
     * Only fills what is null or empty, so calling it twice changes nothing. A map that already
     * has entries is not refreshed from its list. Example: competitorVehicles [v1(A), v2(A),
     * v3(B)] gives A→[v1, v2], B→[v3].
     */
    private void setDefaults() {
        if (competitors == null) {
            competitors = new ArrayList<>();
        }
        if (competitorsById == null) {
            competitorsById = new HashMap<>();
        }
        if (competitorsById.isEmpty()) {
            for (UICompetitor value : competitors) {
                competitorsById.put(value.getId(), value);
            }
        }
        if (competitorVehicles == null) {
            competitorVehicles = new ArrayList<>(0);
        }
        if (vehiclesByCompetitor == null) {
            vehiclesByCompetitor = new HashMap<>();
        }
        if (globalVehicles == null) {
            globalVehicles = new ArrayList<>(0);
        }
        if (vehiclesByCompetitor.isEmpty()) {
            for (UIVehicle vehicle : competitorVehicles) {
                List<UIVehicle> vehiclesList = vehiclesByCompetitor.get(vehicle.getCompetitorId());
                if (vehiclesList == null) {
                    vehiclesList = new ArrayList<>();
                    vehiclesList.add(vehicle);

                    vehiclesByCompetitor.put(vehicle.getCompetitorId(), vehiclesList);
                } else {
                    vehiclesList.add(vehicle);
                }
            }
        }
    }

    public void save() {
        // Differs from saveIfChanged only in the flag passed to Persist.save.
        persist.save(this, getFileEndName(), false);
    }

    public String getJSON() {
        return persist.getJSON(this);
    }

    public void saveIfChanged() {
        persist.save(this, getFileEndName(), true);
    }

    private String getFileEndName() {
        return String.valueOf(eventId);
    }

    // Other methods

    public List<UIVehicle> getVehicles() {
        // Global vehicles come first, and a competitor vehicle is added only if its id is not
        // already present, so the global one wins on a clash. Example: global [g1], competitor
        // [g1', a1] where g1' has g1's id gives [g1, a1]. The order of competitor vehicles follows
        // HashMap iteration. The capacity counts competitors rather than vehicles and is only a
        // size hint.
        List<UIVehicle> result = new ArrayList<>(globalVehicles.size() + vehiclesByCompetitor.size());
        HashSet<ID> vehicleIds = new HashSet<>();

        // First get global vehicles
        for (UIVehicle vehicle : globalVehicles) {
            if (vehicleIds.add(vehicle.getId())) {
                result.add(vehicle);
            }
        }

        // Add only vehicles from competitors that don't have the same id
        for (List<UIVehicle> value : vehiclesByCompetitor.values()) {
            for (UIVehicle vehicle : value) {
                if (vehicleIds.add(vehicle.getId())) {
                    result.add(vehicle);
                }
            }
        }

        return result;
    }

    public List<UIEventEntry> getEntriesSortedByNumber() {
        List<UIEventEntry> result = new ArrayList<>(entries.size());
        result.addAll(entries);

        // A null vehicle number sorts as 0; List.sort is stable, so entries with equal numbers
        // keep their order from entries.
        result.sort(Comparator.comparingInt(o -> Objects.requireNonNullElse(o.getVehicleNumber(), 0)));
        return result;
    }

    public UIEventEntry getEntry(ID entryId) {
        // Linear search; Objects.equals lets a null entryId match an entry with a null id. Returns
        // null when nothing matches.
        for (UIEventEntry entry : entries) {
            if (Objects.equals(entry.getId(), entryId)) {
                return entry;
            }
        }

        return null;
    }

    // ====================================================================================
    // EVENT DRIVEN ====================================================================================
    // ====================================================================================

    private void applyLocalEvent(AppEvent e) {
        // Add cases update the item with the same id in place, or append when none exists; Edit
        // cases change only a match and do nothing otherwise. Delete cases build a new list
        // without the id and replace the field, so a caller still holding the old list no longer
        // sees this state's changes. AddVehicle appends without any id check, and EditVehicle
        // searches only globalVehicles. Any other event type leaves the state unchanged.
        switch (e.type) {

            case AddPenalty: {
                boolean found = false;
                for (UIPenalty p : penalties) {
                    if (p.getId().equals(e.uiPenalty.getId())) {
                        p.updateFrom(e.uiPenalty);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    penalties.add(e.uiPenalty);
                }
                break;
            }
            case EditPenalty: {
                for (UIPenalty p : penalties) {
                    if (p.getId().equals(e.uiPenalty.getId())) {
                        p.updateFrom(e.uiPenalty);
                        break;
                    }
                }
                break;
            }
            case DeletePenalty: {
                List<UIPenalty> result = new ArrayList<>();
                for (UIPenalty p : penalties) {
                    if (!p.getId().equals(e.uiPenalty.getId())) {
                        result.add(p);
                    }
                }
                this.penalties = result;
                break;
            }


            case AddRunResult: {
                boolean found = false;
                for (UIRunResult r : runResults) {
                    if (r.getId().equals(e.uiRunResult.getId())) {
                        r.updateFrom(e.uiRunResult);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    runResults.add(e.uiRunResult);
                }
                break;
            }
            case DeleteRunResult: {
                List<UIRunResult> result = new ArrayList<>();
                for (UIRunResult r : runResults) {
                    if (!r.getId().equals(e.uiRunResult.getId())) {
                        result.add(r);
                    }
                }
                this.runResults = result;
                break;
            }
            case EditRunResult: {
                for (UIRunResult r : runResults) {
                    if (r.getId().equals(e.uiRunResult.getId())) {
                        r.updateFrom(e.uiRunResult);
                        break;
                    }
                }
                break;
            }


            case AddEntry: {
                boolean found = false;
                for (UIEventEntry en : entries) {
                    if (en.getId().equals(e.uiEventEntry.getId())) {
                        en.updateFrom(e.uiEventEntry);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    entries.add(e.uiEventEntry);
                }
                break;
            }
            case DeleteEntry: {
                List<UIEventEntry> result = new ArrayList<>();
                for (UIEventEntry en : entries) {
                    if (!en.getId().equals(e.uiEventEntry.getId())) {
                        result.add(en);
                    }
                }
                this.entries = result;
                break;
            }
            case EditEntry: {
                for (UIEventEntry en : entries) {
                    if (en.getId().equals(e.uiEventEntry.getId())) {
                        en.updateFrom(e.uiEventEntry);
                        break;
                    }
                }
                break;
            }


            case AddVehicle: {
                // A repeated id is kept here, but getVehicles shows only the first vehicle with
                // that id.
                this.globalVehicles.add(e.uiVehicle);
                break;
            }
            case EditVehicle: {
                for (UIVehicle v : globalVehicles) {
                    if (v.getId().equals(e.uiVehicle.getId())) {
                        v.updateFrom(e.uiVehicle);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void writeLog(Object item) {
        // The writer is opened on first use and reused for every later call on this instance.
        if (logWriter == null) {
            logWriter = new LogWriter("log-" + eventId);
        }
        logWriter.write(item);
    }

    /**
     * Adopts the given lists by reference rather than copying them. competitorVehicles is rebuilt
     * from the map, keeping the first vehicle seen for each id.
     */
    public void updateState(UIEvent event, List<UICompetitor> competitors, List<UIEventEntry> entries, List<UIPenalty> penalties, List<UIRunResult> runResults, List<UIVehicle> globalVehicles, Map<ID, List<UIVehicle>> vehiclesByCompetitor) {
        this.event = event;
        this.competitors = competitors;
        this.competitorsById = new HashMap<>(competitors.size());
        for (UICompetitor competitor : competitors) {
            this.competitorsById.put(competitor.getId(), competitor);
        }
        this.entries = entries;
        this.penalties = penalties;
        this.runResults = runResults;
        this.globalVehicles = globalVehicles;
        this.vehiclesByCompetitor = vehiclesByCompetitor;
        this.competitorVehicles = new ArrayList<>();
        Set<ID> vehicleIds = new HashSet<>();
        for (List<UIVehicle> vehicles : vehiclesByCompetitor.values()) {
            for (UIVehicle vehicle : vehicles) {
                if (vehicleIds.add(vehicle.getId())) {
                    competitorVehicles.add(vehicle);
                }
            }
        }

        // Reapply unapplied local events to new state
        for (AppEvent eventPost : unsavedDataEvents) {
            applyLocalEvent(eventPost);
        }

        // Saves the merged result, so a restart sees the server data with pending local changes
        // applied.
        save();
    }

    public void addDataEvent(AppEvent e) {
        // The order of steps matters: the event is queued and logged before the in-memory lists
        // change, and the state is saved last so the stored copy includes the change.
        changeCounter++;

        // Add event to list of events to post
        unsavedDataEvents.add(e);

        // Write to local event log
        writeLog(e);

        // Apply to in-memory state, so that the local data appears immediately
        applyLocalEvent(e);

        // Publish event on the global event bus
        try {
            // Failures here are only printed, so a failing subscriber cannot stop the save below.
            GlobalState.getInstance().eventBus.publish(e);
        } catch (Throwable err) {
            err.printStackTrace();
        }

        // Save state to disk, so that the in-memory state can be fetched again if the app restarts
        save();
    }

    public int getUnsavedDataEventCount() {
        return unsavedDataEvents.size();
    }

    public List<AppEvent> getUnsavedDataEvents() {
        // Returns the live queue, not a copy, so changes made through it affect what updateState
        // replays.
        return unsavedDataEvents;
    }

    public void setEventSaved(AppEvent e) {
        // List.remove uses equals and removes only the first match.
        unsavedDataEvents.remove(e);

        saveIfChanged();
    }

    public AppStateUploadRequest getUploadRequest() {
        return uploadRequest;
    }

    public void upload() {
        // A new request starts only when there is none or the previous one is no longer in
        // progress; otherwise the call does nothing.
        synchronized (uploadLock) {
            // Only reset if the current upload is finished, to avoid any potential issues with
            // overwritten values, etc.

            if (uploadRequest == null || !uploadRequest.isInProgress()) {
                uploadRequest = new AppStateUploadRequest(this);

                uploadRequest.upload();
            }
        }
    }

}
