/*
 * Loads the full state of one event from the server by running nine fetch jobs as a chain and
 * collecting each job's result into public fields. fetch links the jobs with next and starts the
 * first with timeAndExecute. Each job's onDone stores its result, with competitors merged from two
 * jobs and vehicles appended from two jobs. The last job's onDone calls complete, which hands
 * every collected field to EventState.updateState and reports success. Success, progress and
 * messages reach the callback through Platform.runLater on the JavaFX application thread, and the
 * cancelled flag stops progress and message broadcasts.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.fetch.GetCompetitorsJob;
import com.dormerix.timer.state.fetch.GetCompetitorsVehiclesJob;
import com.dormerix.timer.state.fetch.GetEventEntriesJob;
import com.dormerix.timer.state.fetch.GetEventJob;
import com.dormerix.timer.state.fetch.GetMyCompetitorsJob;
import com.dormerix.timer.state.fetch.GetMyManagedVehiclesJob;
import com.dormerix.timer.state.fetch.GetPenaltiesJob;
import com.dormerix.timer.state.fetch.GetRunResultsJob;
import com.dormerix.timer.state.fetch.GetVehiclesJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

/**
 * Request that builds up the state from the server.
 */
public class AppStateFetchRequest implements SyncRequestContext {
    public EventState state;
    private final AppRequestCallback callback;
    /**
     * Head of the job chain, set in fetch; recalculateBroadcastProgress dereferences it, so it
     * must not run before fetch.
     */
    private RequestJob<AppStateFetchRequest, ?> rootJob;
    public UIEvent event;
    public List<UICompetitor> competitors;
    public List<UIEventEntry> entries;
    public List<UIPenalty> penalties;
    public List<UIRunResult> runResults;
    /**
     * Replaced wholesale by the competitors-vehicles job rather than merged.
     */
    public Map<ID, List<UIVehicle>> vehiclesByCompetitor;
    /**
     * Built up by addGlobalVehicles from two jobs: managed vehicles first, then all vehicles
     * appended after them.
     */
    public List<UIVehicle> globalVehicles;
    public boolean cancelled = false;
    public boolean success = false;
    public AppStateFetchRequest(EventState state, AppRequestCallback callback) {
        this.state = state;
        this.callback = callback;
    }

    @Override
    public void handleFailed() {
        this.callback.failed();
    }

    /**
     * Chains all fetch jobs one after another and starts the first; the last one completes the request.
     */
    public void fetch() {
        GetEventJob eventJob = new GetEventJob(this, state.eventId);
        GetEventEntriesJob entriesJob = new GetEventEntriesJob(this);
        GetRunResultsJob runsJob = new GetRunResultsJob(this);
        GetPenaltiesJob penaltiesJob = new GetPenaltiesJob(this);

        GetMyCompetitorsJob myCompetitorsJob = new GetMyCompetitorsJob(this);
        GetCompetitorsJob competitorsJob = new GetCompetitorsJob(this);

        // Get all the vehicles and assign-mappings
        GetCompetitorsVehiclesJob competitorsVehiclesJob = new GetCompetitorsVehiclesJob(this);
        GetMyManagedVehiclesJob myManagedVehiclesJob = new GetMyManagedVehiclesJob(this);
        GetVehiclesJob vehiclesJob = new GetVehiclesJob(this);

        // Each onDone stores its job's result in a field; the fields are read together only in
        // complete, after the last job finishes.
        eventJob.setOnDone(result -> this.event = result.result);
        entriesJob.setOnDone(result -> this.entries = result.result);
        runsJob.setOnDone(result -> this.runResults = result.result);
        penaltiesJob.setOnDone(result -> this.penalties = result.result);

        myCompetitorsJob.setOnDone(result -> addCompetitors(result.result));
        competitorsJob.setOnDone(result -> addCompetitors(result.result));

        competitorsVehiclesJob.setOnDone(result -> this.vehiclesByCompetitor = result.result);

        myManagedVehiclesJob.setOnDone(result -> addGlobalVehicles(result.result));

        // The vehicles job is last in the chain, so its callback is the one that finishes the
        // request, after its vehicles are added.
        vehiclesJob.setOnDone(result -> {
            addGlobalVehicles(result.result);
            complete();
        });

        List<RequestJob<AppStateFetchRequest, ?>> jobs = List.of(eventJob, entriesJob, runsJob,
                penaltiesJob, myCompetitorsJob, competitorsJob, competitorsVehiclesJob,
                myManagedVehiclesJob, vehiclesJob);

        // Links each job to its successor: nine jobs give eight next calls, from
        // eventJob.next(entriesJob) through myManagedVehiclesJob.next(vehiclesJob).
        RequestJob<AppStateFetchRequest, ?> prevJob = null;
        for (RequestJob<AppStateFetchRequest, ?> job : jobs) {
            if (prevJob != null) {
                prevJob.next(job);
            }
            prevJob = job;
        }
        this.rootJob = jobs.get(0);
        rootJob.timeAndExecute();
    }

    /**
     * The list is created on the first call and later calls append to it; no duplicate check is
     * made here.
     */
    private void addGlobalVehicles(List<UIVehicle> vehicles) {
        if (this.globalVehicles == null) {
            this.globalVehicles = new ArrayList<>(vehicles.size());
        }

        this.globalVehicles.addAll(vehicles);
    }

    /**
     * On the first call the input list itself becomes competitors, so every ID is already present
     * and nothing is added. Later calls append only competitors with unseen IDs; for example, [A,
     * B] then [B, C] gives [A, B, C]. IDs are gathered before the second loop, so a new ID
     * repeated within one input list is added each time.
     */
    private void addCompetitors(List<UICompetitor> inputCompetitors) {

        // Merge the competitors from both lists.
        if (this.competitors == null) {
            this.competitors = inputCompetitors;
        }
        Set<ID> currentCompetitors = new HashSet<>();
        for (UICompetitor competitor : this.competitors) {
            currentCompetitors.add(competitor.getId());
        }
        for (UICompetitor competitor : inputCompetitors) {
            if (!currentCompetitors.contains(competitor.getId())) {
                this.competitors.add(competitor);
            }
        }

    }

    private void complete() {
        // Fields are passed as they stand; any whose job never reached onDone is still null here.
        state.updateState(event, competitors, entries, penalties, runResults, globalVehicles, vehiclesByCompetitor);

        this.success = true;
        Platform.runLater(this.callback::success);
    }

    @Override
    public void recalculateBroadcastProgress() {
        // After cancel, progress updates are dropped instead of being posted to the callback.
        if (this.cancelled) {
            return;
        }

        // Progress comes from the root job's getAllProgress and is captured in a local before
        // being posted to the JavaFX thread.
        float progress = rootJob.getAllProgress();
        System.out.println("Progress " + progress);

        Platform.runLater(() -> this.callback.setProgress(progress));

    }

    @Override
    public void sendMessage(String message) {
        if (this.cancelled) {
            return;
        }

        Platform.runLater(() -> this.callback.sendMessage(message));
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

}
