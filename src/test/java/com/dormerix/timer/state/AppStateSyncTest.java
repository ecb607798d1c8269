/*
 * Tests syncing an event between the app and a running server: downloading it into an EventState,
 * saving it and reading the copy back from disk, queuing local edits and uploading them, and
 * adding or removing penalties with PenaltyManager. The download and upload helpers turn the
 * asynchronous AppStateFetchRequest and upload into blocking calls, using a CompletableFuture that
 * an AppRequestCallback completes and a timed wait, and api() does the same for direct client
 * calls. Tests that add records on the server delete them again, so every test can count on the
 * server's starting data. All tests share the static API.instance, which one test swaps out and
 * later puts back.
 */
package com.dormerix.timer.state;

import com.dormerix.api.DefaultApi;
import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.TestEnv;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.windows.SelectEventWindow;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class AppStateSyncTest {
    /**
     * Passed as the first two arguments of every direct server call in this class.
     */
    static final String DC = "DEMO-DEVICE-CODE", TOK = "demo-token";

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class; the tests need both the server with events 1 and 2 and the
        // JavaFX runtime, because windows and Platform.runLater are used.
        TestEnv.startServer();
        TestEnv.startFx();
    }

    @Test
    void downloadsEventThenLoadsItBackFromDisk() throws Exception {
        // The run, its cone and a dnf with no run id are created on the server before the
        // download, so the fetched state has to carry both kinds of penalty.
        CreateRunResultSchema run = new CreateRunResultSchema().eventId(2L);
        run.setEntryId(4L);
        run.setDurationMs(50_000);
        Long runId = api((ApiCall<GetRunResultSchema>) cb -> API.instance.dormerixApiRunResultApiCreateRunResultAsync(DC, TOK, run, cb)).getId();
        CreatePenaltySchema runCone = new CreatePenaltySchema().eventId(2L).entryId(4L).type("cone").durationMs(2000);
        runCone.setRunResultId(runId);
        Long coneId = api((ApiCall<GetPenaltySchema>) cb -> API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(DC, TOK, runCone, cb)).getId();
        CreatePenaltySchema entryDnf = new CreatePenaltySchema().eventId(2L).entryId(4L).type("dnf").durationMs(200_000);
        Long dnfId = api((ApiCall<GetPenaltySchema>) cb -> API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(DC, TOK, entryDnf, cb)).getId();

        // download also writes a copy to disk, which exists() then reports; the loop below checks
        // the state in memory and the state read back from that copy in the same way.
        EventState downloaded = download(2);
        assertTrue(EventState.exists(2));
        for (EventState state : List.of(downloaded, EventState.loadEventState(2))) {
            assertEquals("Winter Two-Day", state.event.getName());
            assertEquals("Honda", state.getEntry(new ID(4L)).getVehicle(state).getMake());
            // A penalty without a run belongs to the entry, not to a run.
            assertEquals(List.of("dnf"), types(state.getEntry(new ID(4L)).getPenalties(state, false)));
            assertEquals(List.of("cone"), types(UIRunResult.getById(state, new ID(runId)).getPenalties(state)));
        }
        // The class from the saved copy is the same set member as the downloaded one.
        EventState loaded = EventState.loadEventState(2);
        // A set of size 1 shows that the two class objects are equal and hash alike, though each
        // comes from its own state.
        assertEquals(1, new HashSet<>(List.of(downloaded.getEntry(new ID(4L)).getCompClass(downloaded), loaded.getEntry(new ID(4L)).getCompClass(loaded))).size());
        // Leave the server's data as the other tests expect it.
        for (Long id : List.of(coneId, dnfId)) {
            api((ApiCall<Void>) cb -> API.instance.dormerixApiPenaltyApiDeletePenaltyAsync(DC, TOK, id, cb));
        }
        api((ApiCall<Void>) cb -> API.instance.dormerixApiRunResultApiDeleteRunResultAsync(DC, TOK, runId, cb));
    }

    @Test
    void savedEventIsListedAndOpensWhenTheServerCannotBeReached() throws Exception {
        // Downloading first gives event 2 a saved copy to fall back on.
        download(2);
        DefaultApi server = API.instance;
        // Port 0 picks a free port, and the socket is closed as the try ends, so the new client
        // points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            API.instance = new DefaultApi("http://localhost:" + closed.getLocalPort());
        }
        CompletableFuture<EventState> opened = new CompletableFuture<>();
        try {
            // Keeps the JavaFX runtime alive when the last window closes, so later tests can still
            // use it.
            Platform.setImplicitExit(false);
            Platform.runLater(() -> {
                new SelectEventWindow(opened::complete).showWindow();
                // The window is found by its title among all open windows.
                Parent root = Window.getWindows().stream().filter(w -> "Select Event".equals(((Stage) w).getTitle())).findFirst().get().getScene().getRoot();
                @SuppressWarnings("unchecked")
                ListView<UIEvent> list = (ListView<UIEvent>) root.lookup(".list-view");
                // The list fills asynchronously, so a listener waits for event 2 to appear,
                // selects it and fires the first button, which completes opened through the
                // callback given to the window.
                list.getItems().addListener((ListChangeListener<UIEvent>) _ -> list.getItems().stream().filter(e -> e.getId() == 2).findFirst().ifPresent(event -> {
                    list.getSelectionModel().select(event);
                    ((Button) root.lookup(".button")).fire();
                }));
            });
            EventState state = opened.get(20, TimeUnit.SECONDS);
            assertEquals("Winter Two-Day", state.event.getName());
            // With the server unreachable, the driver name can only come from the copy on disk.
            assertEquals("Jordan Lee", state.getEntry(new ID(4L)).getDriverName(state));
        } finally {
            // Restored even on failure, so later tests reach the real server again.
            API.instance = server;
        }
    }

    @Test
    void secondDownloadKeepsOneCopyOfEachCompetitorVehicle() throws Exception {
        // The same EventState is fetched twice, and the saved copy must still list competitor 2's
        // Subaru only once.
        download(download(new EventState(1)));
        assertEquals(List.of("Subaru"), EventState.loadEventState(1).vehiclesByCompetitor.get(new ID(2L)).stream().map(UIVehicle::getMake).toList());
    }

    @Test
    void unknownEventFailsTheDownloadAndSavesNothing() {
        // The failed fetch calls failed(), which completes the future exceptionally, so get throws
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> download(999));
        assertFalse(EventState.exists(999));
    }

    @Test
    void uploadSwapsLocalIdsInStateAndPendingChangesAfterReload() throws Exception {
        EventState state = download(2);
        // Every new object here has only a local id until the upload replaces it with a server id.
        UIVehicle vehicle = new UIVehicle(new CreateVehicleSchema().make("Mazda").model("Miata").year(1991), ID.createLocal());
        UIEventEntry entry = UIEventEntry.createNew(state);
        entry.setVehicleNumber("12", 12);
        entry.setDriverName("Pat Test");
        entry.setVehicleId(vehicle.getId());
        AppEvent.addVehicle(state, vehicle);
        AppEvent.newEventEntry(state, entry);
        UIRunResult run = addRun(state, entry);
        // Penalties tied to the run, starting from an empty list; the manager at 140 has no run
        // and starts from the entry's own penalties.
        PenaltyManager runPenalties = new PenaltyManager(state, false, entry.getId(), run, new ArrayList<>());
        runPenalties.addCone();
        runPenalties.addGate();
        runPenalties.apply();
        PenaltyManager entryPenalties = new PenaltyManager(state, true, entry.getId(), null, entry.getPenalties(state, true));
        entryPenalties.addCone();
        entryPenalties.apply();
        // Edits queued while the objects still have only local ids.
        entry.setNote("edited");
        AppEvent.editEventEntry(state, entry);
        run.setDuration(44_000);
        AppEvent.editRunResult(state, run);
        UIPenalty gate = UIPenalty.getOneByType(run.getPenalties(state), "gate");
        gate.setNote("gate 4");
        runPenalties.editPenalty(gate);
        runPenalties.apply();

        // After a reload the pending changes hold copies of the objects, not the state's.
        EventState loaded = EventState.loadEventState(2);
        // The reloaded state is uploaded, not the one built above, so the local ids have to be
        // swapped in both its objects and its queued changes; upload also checks that nothing is
        // left unsaved.
        upload(loaded);

        // The lookup matches the server-id vehicle by the local ID object kept from before the
        // upload.
        Long vehicleId = loaded.getVehicles().stream().filter(v -> v.getId().equals(vehicle.getId())).findFirst().get().getId().id;
        Long entryId = loaded.getEntry(entry.getId()).getId().id;
        // The ID held from before the upload still equals, and hashes the same as, the swapped
        // one.
        assertTrue(new HashSet<>(List.of(entry.getId())).contains(loaded.getEntry(entry.getId()).getId())); // the saved ID finds the local one
        Long runId = UIRunResult.getById(loaded, run.getId()).getId().id;
        GetEventEntrySchema serverEntry = entries(2).stream().filter(e -> e.getId().equals(entryId)).findFirst().get();
        assertEquals(vehicleId, serverEntry.getVehicleId());
        assertEquals("edited", serverEntry.getNote());
        GetRunResultSchema serverRun = runs(2).stream().filter(r -> r.getId().equals(runId)).findFirst().get();
        assertEquals(entryId, serverRun.getEntryId());
        assertEquals(44_000, serverRun.getDurationMs());
        List<GetPenaltySchema> penalties = penalties(2).stream().filter(p -> entryId.equals(p.getEntryId())).toList();
        // Each string is type, run id and optional note: with a run id of 57, the run holds "cone
        // 57" and "gate 57 gate 4", and "cone null" is the penalty on the entry itself.
        assertEquals(Set.of("cone " + runId, "gate " + runId + " gate 4", "cone null"),
                penalties.stream().map(p -> p.getType() + " " + p.getRunResultId() + (p.getNote() != null ? " " + p.getNote() : "")).collect(Collectors.toSet()));

        // Then delete them all (which also leaves the server's data as the other tests expect it).
        UIEventEntry savedEntry = loaded.getEntry(entry.getId());
        UIRunResult savedRun = UIRunResult.getById(loaded, run.getId());
        PenaltyManager removal = new PenaltyManager(loaded, false, savedEntry.getId(), savedRun, savedRun.getPenalties(loaded));
        removal.removeCone();
        removal.removeGate();
        removal.apply();
        // The only penalty on the entry without a run is the cone added at 141.
        AppEvent.deletePenalty(loaded, savedEntry.getPenalties(loaded, false).get(0));
        AppEvent.deleteRunResult(loaded, savedRun);
        AppEvent.deleteEventEntry(loaded, savedEntry);
        // Penalties, run and entry are queued for deletion in that order and sent in one upload.
        upload(loaded);
        assertTrue(penalties(2).stream().noneMatch(p -> entryId.equals(p.getEntryId())));
        assertTrue(runs(2).stream().noneMatch(r -> r.getId().equals(runId)));
        assertTrue(entries(2).stream().noneMatch(e -> e.getId().equals(entryId)));
    }

    @Test
    void uploadEndsWhenTheLastChangeIsAVehicleEditWhichHasNoUpload() throws Exception {
        EventState state = download(2);
        UIEventEntry entry = state.getEntry(new ID(4L));
        AppEvent.editEventEntry(state, entry);
        AppEvent.editVehicle(state, entry.getVehicle(state));
        CompletableFuture<Void> done = new CompletableFuture<>();
        AppRequestCallback observer = observer(done);
        // Observers sit on a static list shared by every upload, so this one is added just for
        // this call and removed afterwards.
        AppStateUploadRequest.observers.add(observer);
        state.upload();
        try {
            done.get(10, TimeUnit.SECONDS);
        } finally {
            // Removal happens in finally, so the observer does not fire for later uploads even if
            // the wait times out.
            Platform.runLater(() -> AppStateUploadRequest.observers.remove(observer));
        }
        assertFalse(state.getUploadRequest().isInProgress());
        // Nothing is uploaded for a vehicle edit, yet the upload still has to finish, and that
        // change stays queued.
        assertEquals(1, state.getUnsavedDataEventCount()); // the vehicle edit stays, to be seen in the upload window
    }

    @Test
    void uploadWhoseEarlierChangeFailsEndsFailedThoughTheLastOneIsSaved() throws Exception {
        EventState state = download(2);
        // Deleting penalty 999 fails on the server; the entry edit queued after it succeeds, but
        // the whole upload must still end as FAILED.
        AppEvent.deletePenalty(state, new UIPenalty(new ID(999L), new CreatePenaltySchema().eventId(2L).entryId(4L).type("cone"), null, new ID(4L))); // not on the server
        AppEvent.editEventEntry(state, state.getEntry(new ID(4L)));
        assertThrows(ExecutionException.class, () -> upload(state));
        assertEquals(AppStateUploadRequest.Status.FAILED, state.getUploadRequest().getStatus());
    }

    @Test
    void penaltyManagerAddsAndRemovesConesGatesAndDnf() throws Exception {
        EventState state = download(1);
        UIEventEntry entry = state.getEntry(new ID(3L));
        UIRunResult run = addRun(state, entry);
        PenaltyManager first = new PenaltyManager(state, false, entry.getId(), run, run.getPenalties(state));
        first.addCone();
        // Saved after apply: two cones and a dnf.
        first.addCone();
        first.addDNF();
        first.apply();

        PenaltyManager second = new PenaltyManager(state, false, entry.getId(), run, run.getPenalties(state));
        second.addGate();
        second.removeDNF();
        // Trace: starting from cone, cone and dnf, adding a gate, dropping the dnf, then adding
        // and removing a cone, and removing one more cone, leaves one cone and the gate.
        second.addCone();
        second.removeCone(); // takes back the cone just added
        second.removeCone(); // then removes a saved one
        assertEquals(List.of("cone", "gate"), types(second.getFinalPenalties()));
        second.apply();

        List<UIPenalty> penalties = run.getPenalties(state);
        assertEquals(List.of("cone", "gate"), types(penalties));
        // Sorted by type, so the cone is 2000 ms and the gate 10000 ms.
        assertEquals(List.of(2000, 10_000), penalties.stream().map(UIPenalty::getDurationMS).toList());
        // Every penalty here is tied to the run, so the entry has none of its own.
        assertTrue(entry.getPenalties(state, false).isEmpty());

        // Used again after apply, the manager starts from what it applied.
        second.removeGate();
        second.removeCone();
        second.apply();
        assertEquals(List.of(), types(run.getPenalties(state)));
    }

    @Test
    void runByNumberPassesOverATimeWithoutARunNumber() throws Exception {
        EventState state = download(1);
        UIEventEntry entry = state.getEntry(new ID(3L));
        // A run with no run number queued first; getByRunNumber must skip it and return the
        // numbered run itself, as assertSame checks.
        AppEvent.newRunResult(state, new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(1L), ID.createLocal()));
        UIRunResult run = addRun(state, entry);
        assertSame(run, UIRunResult.getByRunNumber(state, entry, 1));
    }

    /**
     * Queues a run with a local id, run number 1 and 45000 ms for the entry.
     */
    private static UIRunResult addRun(EventState state, UIEventEntry entry) {
        UIRunResult run = new UIRunResult(entry.getId(), new CreateRunResultSchema().eventId(state.eventId), ID.createLocal());
        run.setRunNumber(1);
        run.setDuration(45_000);
        AppEvent.newRunResult(state, run);
        return run;
    }

    /**
     * Sorted so that comparisons do not depend on list order.
     */
    private static List<String> types(List<UIPenalty> penalties) {
        return penalties.stream().map(UIPenalty::getType).sorted().toList();
    }

    static EventState download(long eventId) throws Exception {
        return download(new EventState(eventId));
    }

    /**
     * Fetches into the given state and waits up to 20 s; a failed fetch surfaces as
     * ExecutionException, and on success the same state is returned.
     */
    static EventState download(EventState state) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        new AppStateFetchRequest(state, observer(done)).fetch();
        done.get(20, TimeUnit.SECONDS);
        return state;
    }

    /**
     * Waits up to 20 s for the upload to call success, then requires that no unsaved changes
     * remain.
     */
    static void upload(EventState state) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        AppRequestCallback observer = observer(done);
        AppStateUploadRequest.observers.add(observer);
        state.upload();
        done.get(20, TimeUnit.SECONDS);
        Platform.runLater(() -> AppStateUploadRequest.observers.remove(observer));
        assertEquals(0, state.getUnsavedDataEventCount());
    }

    /**
     * Turns a request's success or failure into completing the future normally or with an
     * AssertionError.
     */
    private static AppRequestCallback observer(CompletableFuture<Void> done) {
        return new AppRequestCallback() {
            public void failed() {
                done.completeExceptionally(new AssertionError("request failed"));
            }

            public void success() {
                done.complete(null);
            }
        };
    }

    private static List<GetEventEntrySchema> entries(long eventId) throws Exception {
        return api(cb -> API.instance.dormerixApiEntryApiGetEventEntriesAsync(DC, TOK, eventId, cb));
    }

    private static List<GetRunResultSchema> runs(long eventId) throws Exception {
        return api(cb -> API.instance.dormerixApiRunResultApiGetEventRunResultsAsync(DC, TOK, eventId, cb));
    }

    private static List<GetPenaltySchema> penalties(long eventId) throws Exception {
        return api(cb -> API.instance.dormerixApiPenaltyApiGetEventPenaltiesAsync(DC, TOK, eventId, cb));
    }

    /**
     * Lets a lambda hand the callback to a generated async client method, which may throw
     * ApiException.
     */
    interface ApiCall<T> {
        void run(ApiCallback<T> cb) throws ApiException;
    }

    /**
     * Blocks up to 10 s for the callback's value; a server error arrives as an ExecutionException
     * wrapping the ApiException, and progress callbacks are ignored.
     */
    private static <T> T api(ApiCall<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.run(new ApiCallback<T>() {
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> headers) {
                result.completeExceptionally(e);
            }

            public void onSuccess(T value, int statusCode, Map<String, List<String>> headers) {
                result.complete(value);
            }

            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
