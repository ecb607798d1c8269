/*
 * Builds and runs the main event window: a menu bar and toolbar on top, one of three lazily
 * created tables (entries, times, results) in the centre, and a bottom bar holding that table's
 * own toolbar plus the upload progress and status button. start() must run before the other
 * methods, because it creates the stage, timing manager, upload button, progress label and bottom
 * bar that they read. Two daemon timers poll server availability: one uploads every 30 seconds,
 * the other looks for newly registered entries every 5 minutes and offers to download them. All
 * uploads go through one shared UploadWindow, and event-bus and upload-observer callbacks keep the
 * progress label and upload button text current until the stage closes.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Exporter;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.auto_timing.TimingManager;
import com.dormerix.timer.mainwindow_components.EntriesTable;
import com.dormerix.timer.mainwindow_components.ResultsTable;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.server.OnSiteServer;
import com.dormerix.timer.server.ServerManager;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.ButtonGroup;
import com.dormerix.timer.ui.ImageAssets;
import com.dormerix.timer.ui.ImageTextButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The main window of the application, being the interface between events
 * and the user.
 */

public class MainWindow {

    /** The scene *in the current window*. */
    private Scene scene;

    /** The window's root node. */
    private final BorderPane root = new BorderPane();

    /** The menu bar at the top. */
    private final MenuBar menuBar = new MenuBar();

    /** The loading indicator shown over the current table. */
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    /** The progress bar shown at the bottom of the window for uploads. */
    private final ProgressBar progressBar = new ProgressBar(0);

    /** The currently displayed table. */
    private BaseTable currentTable;

    /** The entries table, if instantiated. */
    private EntriesTable entriesTable;

    /** The times table, if instantiated. */
    private TimesTable timesTable;

    /** The results table, if instantiated. */
    private ResultsTable resultsTable;

    /** The text shown on top of the progress bar, for example the upload status. */
    private Label progressText;

    /** The upload button sub text to show when there is nothing to upload. */
    private static final String buttonNothingToUploadMessage = "No Changes";

    /** The progress bar text to show when there is nothing to upload. */
    private static final String progressBarNothingToUploadMessage = "Nothing to upload...";

    /** The state of this event. */
    private final EventState eventState;

    /** The upload button in the main toolbar. */
    private ImageTextButton uploadButton;

    /** The buttons stuck to the bottom right of the screen. */
    private VBox bottomRightButtons;

    /** The bottom region of the main window, where extra buttons for different table views appear. */
    private HBox bottom;

    /** The upload window. */
    private UploadWindow uploadWindow;

    /** The group of buttons that control the tab pages. */
    private ButtonGroup buttonGroup;

    /** The times button. */
    private ImageTextButton timesButton;

    /** The stage of this window. */
    private Stage stage;

    /**
     * Created in start() from the event state and handed to every TimesTable and TimesListWindow
     * built here, so all times views of this window share one manager.
     */
    private TimingManager timingManager;

    /**
     * Null while no on-site server runs; the Server menu toggles it between a running instance and
     * null, and the status window receives whatever value it holds at click time.
     */
    private OnSiteServer onSiteServer;

    /**
     * Only stores the state; no window, timer or subscription exists until start() is called.
     */
    public MainWindow(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Builds the whole window and starts its background work. Handlers are wired before the scene
     * exists, which works because they only run later on user action; stage is assigned first
     * because many of those handlers capture it.
     */
    public void start() {
        stage = StageProvider.createStage();

        if (GlobalState.getInstance().autoTimingConfig != null) {
            GlobalState.getInstance().autoTimingConfig.getTimingInterface();
        }

        Menu optionsMenu = new Menu("Options");
        Menu exportMenu = new Menu("Export");
        Menu extrasMenu = new Menu("Extras");
        Menu toolsMenu = new Menu("Tools");
        Menu serverMenu = new Menu("Server");
        Menu helpMenu = new Menu("Help");

        MenuItem setupItem = new MenuItem("Timing Device Setup");
        MenuItem resetLogoutItem = new MenuItem("Reset & Logout");
        // Logout receives this window's stage so it can act on the window the user is in.
        resetLogoutItem.setOnAction(e -> Logout.resetAndLogout(stage));
        optionsMenu.getItems().addAll(setupItem, resetLogoutItem);

        MenuItem exportEntriesItem = new MenuItem("Export Entries");
        MenuItem exportTimesItem = new MenuItem("Export Times");
        MenuItem exportResultsItem = new MenuItem("Export Results");
        // The export builds the entries table on demand if the Entries tab was never opened,
        // filling it once on creation; an already created table is exported as it currently
        // stands.
        exportEntriesItem.setOnAction(e -> {
            Exporter.doExport(stage,
                    "Save Entries",
                    String.format("entries-%s.csv", eventState.event),
                    eventState,
                    List.of(getEntriesTablePopulated().tableView)
            );
        });
        exportTimesItem.setOnAction(e -> {
            Exporter.doExport(stage,
                    "Save Times",
                    String.format("times-%s.csv", eventState.event),
                    eventState,
                    List.of(getTimesTablePopulated().tableView)
            );
        });
        exportResultsItem.setOnAction(e -> {
            // Refreshes the results first, because getResultsTablePopulated only updates a table
            // it has just created; without this an existing results table would be exported
            // unrefreshed. The results table can hold several views, all of which go to the
            // exporter.
            getResultsTable().update(eventState);
            Exporter.doExport(stage,
                    "Save Results",
                    String.format("results-%s.csv", eventState.event),
                    eventState,
                    new ArrayList<>(getResultsTablePopulated().getTableViews())
            );
        });
        exportMenu.getItems().addAll(exportEntriesItem, exportTimesItem, exportResultsItem);

        MenuItem funStatsItem = new MenuItem("Fun Stats");
        funStatsItem.setOnAction(e -> new FunStatsWindow(eventState));
        extrasMenu.getItems().add(funStatsItem);

        MenuItem entryCountsItem = new MenuItem("Entry Counts");
        entryCountsItem.setOnAction(event -> new EntryCountsWindow(eventState));

        MenuItem runGroupCreatorItem = new MenuItem("Run Group Creator");
        runGroupCreatorItem.setOnAction(event -> new RunGroupsWindow(eventState));

        toolsMenu.getItems().addAll(entryCountsItem, runGroupCreatorItem);

        String startServerText = "Start On-Site Server";
        String stopServerText = "Stop Server";

        MenuItem serverStatusItem = new MenuItem("Server Status");
        // The status item is only in the menu while a server is running, so onSiteServer is
        // non-null whenever this handler fires.
        serverStatusItem.setOnAction(event -> new ServerStatusWindow(onSiteServer));

        MenuItem startServerItem = new MenuItem(startServerText);
        // One item toggles the server: when onSiteServer is null it asks for confirmation and
        // starts one, otherwise it stops the running one. The item text and the presence of the
        // status item follow the same null check, so they stay in step with the field.
        startServerItem.setOnAction(e -> {
            if (onSiteServer == null) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Server Start");
                alert.setHeaderText("Confirm");
                alert.setContentText("The on-site server is only for when you want to run live timing on a local network, where a public internet is not available.\n\nOtherwise, competitors can find the live timing directly via livetiming.example/results\n\nContinue to start server?");
                if (alert.showAndWait().get() == ButtonType.OK) {
                    // A null result means the start failed; onSiteServer stays null, so the next
                    // click offers to start again.
                    onSiteServer = ServerManager.create(eventState);

                    if (onSiteServer != null) {
                        new ServerStartedWindow(onSiteServer.getURL());
                        startServerItem.setText(stopServerText);
                        // Index 0 places the status item above the start/stop item.
                        serverMenu.getItems().add(0, serverStatusItem);
                    }
                    else {
                        ErrorDialog.showAndWait("Failed to Start Server", "Failure", "The server failed to start. Please contact support.");
                    }
                }
            } else {
                // After stopping, the field is reset to null and the menu restored, so the next
                // click starts a fresh server.
                onSiteServer.stop();
                onSiteServer = null;
                startServerItem.setText(startServerText);
                serverMenu.getItems().remove(serverStatusItem);
            }
        });
        serverMenu.getItems().add(startServerItem);

        MenuItem aboutItem = new MenuItem("About");
        aboutItem.setOnAction(e -> {
            new AboutWindow();
        });
        helpMenu.getItems().add(aboutItem);

        menuBar.getMenus().addAll(optionsMenu, exportMenu, extrasMenu, toolsMenu, serverMenu, helpMenu);

        // Must exist before any times table or times window is created, since both receive it.
        timingManager = new TimingManager(eventState);
        setupItem.setOnAction(e -> new AutoTimingConfigWindow().show());

        // Periodically upload when the server is available; the counter discards stale availability results
        Timer uploadTimer = new Timer(true);
        // Fixed-rate schedule on a daemon timer thread: first run immediately, then every 30 000
        // ms; as a daemon it does not keep the JVM alive after the windows close.
        uploadTimer.scheduleAtFixedRate(new TimerTask() {
            int statusCounter = 0;

            @Override
            public void run() {
                // Each tick gets a sequence number, and the availability callback acts only if no
                // newer tick has started since. Example: if tick 3's check answers after tick 4
                // began, 3 != 4 and the answer is dropped, so a slow old answer cannot trigger an
                // extra upload.
                ++statusCounter;

                final int finalStatusCount = statusCounter;

                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (finalStatusCount == statusCounter) {
                        if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                            // Upload work touches JavaFX controls, so it is posted to the FX
                            // thread; passing false keeps the periodic upload from popping up the
                            // upload window.
                            Platform.runLater(() -> {
                                doUpload(false);
                            });
                        }
                        else {
                            Platform.runLater(() -> {
                                // When the server is not available only the labels are refreshed,
                                // which is how the bottom text switches to OFFLINE or the
                                // "(offline)" suffix.
                                updateUploadStatus();
                            });
                        }
                    }
                });
            }
        }, 0, 30_000); // Try every 30 seconds

        // Cancel the upload timer when the window is closed
        StageCloseManager.addCloseListener(stage, s -> {
            // The timer would otherwise keep polling and uploading for a window that no longer
            // exists.
            uploadTimer.cancel();
        });

        // ---------------------

        // Every 5 minutes, check the server for entries registered after the latest known entry.

        Timer entriesTimer = new Timer(true);
        // Second daemon timer: first check 5 seconds after start, then every 5 minutes (300 000
        // ms).
        entriesTimer.scheduleAtFixedRate(new TimerTask() {
            int statusCounter = 0;

            // True while the download prompt is showing; ticks during that time return early, so a
            // second prompt is not stacked on the first.
            boolean isPromptOpen = false;

            @Override
            public void run() {
                // The counter is bumped before the prompt check, so a request still in flight when
                // a tick is skipped is also discarded when it answers.
                statusCounter += 1;
                int finalStatusCounter = statusCounter;

                if (isPromptOpen) return;

                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    // A newer tick has started since this check was sent, so this answer is stale.
                    if (finalStatusCounter != statusCounter) return;

                    if (status != ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        return;
                    }

                    // The entry scan and request run on the FX thread instead of the checker's
                    // callback thread.
                    Platform.runLater(() -> {
                        // Find the ID of the most recently added entry
                        Long latestEntryId = -1L;

                        // Keeps the largest ID seen. Example: IDs 4, 9, 7 give -1 → 4 → 9, and 7
                        // is skipped because 9 >= 7, so 9 is sent.
                        for (UIEventEntry entry : eventState.entries) {
                            // Skip the check entirely while any entry has no ID yet
                            if (entry.getId().id == null) return;

                            if (latestEntryId != null && latestEntryId >= entry.getId().id) {
                                continue;
                            }

                            latestEntryId = entry.getId().id;
                        }

                        try {
                            // Asynchronous request authenticated with the device code and token
                            // from GlobalState; it asks for this event's entries after
                            // latestEntryId and answers through the callback below, not on the FX
                            // thread.
                            API.instance.dormerixApiEntryApiGetEventEntriesAfterEntryAsync(
                                    GlobalState.getInstance().deviceCode,
                                    GlobalState.getInstance().token,
                                    eventState.eventId,
                                    latestEntryId,
                                    new ApiCallback<>() {
                                @Override
                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                    // Failures are only logged; the next tick retries.
                                    Logger.log("MainWindow", "Failed to check for latest entries.");
                                    e.printStackTrace();
                                }
                                @Override
                                public void onSuccess(List<GetEventEntrySchema> list, int statusCode, Map<String, List<String>> responseHeaders) {
                                    Logger.log("MainWindow", "Checked for latest entries. Found: " + list.size());

                                    // Found stuff!
                                    if (!list.isEmpty()) {
                                        // Set before posting the prompt, so a tick arriving before
                                        // the dialog appears is already skipped.
                                        isPromptOpen = true;

                                        Platform.runLater(() -> {
                                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                            String eventName = eventState.event.toString();
                                            alert.setTitle("New Entries to Download For " +eventName);
                                            alert.setHeaderText("Download New Entries?");
                                            alert.setContentText(String.format("There are new registered entries for %s. Download them now?",eventName));

                                            // showAndWait blocks this FX task until the user
                                            // answers; only OK starts a download, while Cancel or
                                            // closing the dialog just dismisses it.
                                            Optional<ButtonType> result = alert.showAndWait();

                                            if (result.isPresent()) {
                                                if (result.get() == ButtonType.OK) {
                                                    doDownload();
                                                }
                                            }

                                            // Cleared whatever the answer so checks resume; if the
                                            // user declined, latestEntryId is unchanged and the
                                            // same new entries are found and offered again on the
                                            // next tick.
                                            isPromptOpen = false;
                                        });
                                    }
                                }
                                @Override
                                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                                }
                                @Override
                                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                                }
                            });
                        } catch (ApiException e) {
                            // Thrown when the request cannot be sent at all; handled the same way
                            // as an asynchronous failure.
                            Logger.log("MainWindow", "Failed to check for latest entries.");
                            e.printStackTrace();
                        }
                    });
                });
            }
        }, Duration.ofSeconds(5).toMillis(), Duration.ofMinutes(5).toMillis());

        // Cancel the entries timer when the window is closed
        StageCloseManager.addCloseListener(stage, s -> {
            entriesTimer.cancel();
        });

        // ---------------------

        VBox topBox = new VBox();

        // The top toolbar

        ToolBar toolBar = new ToolBar();
        // The padding gives the large image buttons room inside the toolbar.
        toolBar.paddingProperty().set(new Insets(10));

        ImageTextButton openEventButton = new ImageTextButton(ImageAssets.get("event"), "Open Event");
        ImageTextButton downloadButton = new ImageTextButton(ImageAssets.get("download"), "Download");
        // The third argument is the sub text; updateUploadStatus later swaps it between the
        // no-changes text and "Upload Scheduled".
        uploadButton = new ImageTextButton(ImageAssets.get("upload"), "Upload", buttonNothingToUploadMessage);

        ImageTextButton entriesButton = new ImageTextButton(ImageAssets.get("racer"), "Entries");
        timesButton = new ImageTextButton(ImageAssets.get("chronometer"), "Times");
        ImageTextButton resultsButton = new ImageTextButton(ImageAssets.get("racing-flag"), "Results");

        // Window opener buttons on the right
        ImageTextButton newLastTimeWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer"), "New Last Time Window");
        ImageTextButton newTimesWindowButton = new ImageTextButton(ImageAssets.get("open-window-with-timer-table"), "New Times Window");
        ImageTextButton newResultsWindowButton = new ImageTextButton(ImageAssets.get("table-column"), "New Results Window");

        // Only the three tab buttons are grouped, so one of them at a time shows as active; the
        // download, upload and window-opener buttons stay outside the group.
        buttonGroup = new ButtonGroup(List.of(entriesButton, timesButton, resultsButton), "lightgray","darkgray");

        Region spacer = new Region();
        // The spacer grows to take all free width, pushing the three window-opener buttons to the
        // right end of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolBar.getItems().addAll(
                openEventButton,
                downloadButton, uploadButton,
                entriesButton, timesButton, resultsButton,
                spacer,
                newLastTimeWindowButton,
                newTimesWindowButton,
                newResultsWindowButton
                );

        // The menu bar sits above the toolbar in a single top box, since the BorderPane top slot
        // takes one node.
        topBox.getChildren().addAll(menuBar,toolBar);
        root.setTop(topBox);

        // ----------------------------------------

        buttonGroup.setActive(entriesButton);

        // When the cached status already says available, the download starts without another
        // network check; otherwise one check decides between downloading on the FX thread and
        // showing an error.
        downloadButton.setOnAction(e -> {
            // Check that the server is up
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doDownload();
            }
            else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(()->{
                            doDownload();
                        });
                    }
                    else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });

        // Same pattern as download, but the upload window is shown because the user asked for the
        // upload explicitly.
        uploadButton.setOnAction(event -> {
            // Check that the server is up
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                doUpload(true);
            }
            else {
                ServerAvailableChecker.checkIsServerAvailable(status -> {
                    if (status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        Platform.runLater(()->{
                            doUpload(true);
                        });
                    }
                    else {
                        Platform.runLater(() -> ErrorDialog.showAndWait("Server Not Available", "Server Not Available", "The server is not available. Please check your connection and try again."));
                    }
                });
            }
        });

        newLastTimeWindowButton.setOnAction(e -> {
            new LastTimeWindow(eventState);
        });

        newTimesWindowButton.setOnAction(e -> {
            // The new times window shares this window's timing manager and event state.
            new TimesListWindow(timingManager, eventState);
        });

        newResultsWindowButton.setOnAction(e -> {
            // This window is passed along so the results window can call back into it.
            new ResultsWindow(this, eventState);
        });

        // The title includes the event name when one is set.
        setTitle(stage);

        // Listens to events and manages the upload button panel
        setupEventBus();

        // ----------------------------------------

        openEventButton.setOnAction(event -> {
            // SelectEventWindow calls back with the chosen event's state; since this window
            // already has an event open, the user chooses between replacing it and opening a
            // second window.
            SelectEventWindow w = new SelectEventWindow(state -> {
                Dialog dlg = new Dialog();
                dlg.setTitle("Open Event");
                dlg.setHeaderText("Open in new window?");

                ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.OTHER);
                ButtonType closeExistingButton = new ButtonType("Close Existing",ButtonBar.ButtonData.OTHER);
                ButtonType openInNewWindowButton = new ButtonType("Open in New Window",ButtonBar.ButtonData.OTHER);

                dlg.getDialogPane().getButtonTypes().clear();
                dlg.getDialogPane().getButtonTypes().addAll(cancelButton, closeExistingButton, openInNewWindowButton);

                VBox contentBox = new VBox();
                contentBox.setSpacing(10);
                contentBox.getChildren().add(new Label(String.format("""
                        You already have an event open.
                        How do you want to open %s?""", state.event.toString())));

                dlg.getDialogPane().setContent(contentBox);

                // Maps each button to a string; any other outcome yields null, which makes
                // showAndWait return an empty Optional, so the ifPresent block is skipped and
                // nothing opens.
                dlg.setResultConverter(buttonType -> {
                    if (buttonType == openInNewWindowButton) {
                        return "New Window";
                    }
                    else if (buttonType == closeExistingButton) {
                        return "Replace";
                    }
                    else if (buttonType == cancelButton) {
                        return "Cancel";
                    }

                    return null;
                });

                dlg.showAndWait().ifPresent(result -> {
                    // Cancel leaves this window as it is and opens nothing.
                    if (result.equals("Cancel")) {
                        dlg.close();
                        return;
                    }

                    // Replace closes this stage through StageCloseManager, the manager that this
                    // window's timers and subscriptions registered their close listeners with,
                    // then falls through to open the new window exactly as New Window does.
                    if (result.equals("Replace")) {
                        // Close old main window stage
                        StageCloseManager.close(stage);
                    }

                    // Either choice builds a fresh MainWindow with its own stage, timers and
                    // subscriptions.
                    MainWindow mw = new MainWindow(state);
                    mw.start();
                });
            });
            w.showWindow();
        });

        // Each tab button swaps in its table, marks itself active, then refreshes the table from
        // eventState, so a tab shows current data every time it is opened.
        entriesButton.setOnAction(event -> {
            set(getEntriesTable());
            buttonGroup.setActive(entriesButton);
            entriesTable.update(eventState);
        });

        timesButton.setOnAction(event -> {
            set(getTimesTable());
            buttonGroup.setActive(timesButton);
            timesTable.update(eventState);
        });

        resultsButton.setOnAction(event -> {
            set(getResultsTable());
            buttonGroup.setActive(resultsButton);
            resultsTable.update(eventState);
        });

        // Hidden until setLoading(true) is called during a download.
        loadingIndicator.setVisible(false);

        scene = new Scene(root);
        stage.setScene(scene);

        // The bottom progress bar

        progressText = new Label("");
        // The minimum width keeps the bar readable even when the bottom toolbar takes most of the
        // row.
        progressBar.setPadding(new Insets(5));
        progressBar.setMinWidth(200);
        progressText.setStyle("-fx-font-size: 10px;");

        Button showUploadStatusButton = new Button("Show Upload Status");
        showUploadStatusButton.setStyle("-fx-font-size: 12px;");
        showUploadStatusButton.setPadding(new Insets(6));
        showUploadStatusButton.setOnAction(event -> {
            // Shares the single lazily created UploadWindow with doUpload, so the status shown
            // belongs to the same uploader the timers use.
            if (uploadWindow == null) uploadWindow = new UploadWindow(eventState);
            uploadWindow.showWindow();
        });

        // Stack pane so text can be overlaid on top of progress bar
        StackPane progressPane = new StackPane(progressBar, progressText);
        // Both nodes are centred in the stack, so the status text sits over the middle of the bar.
        StackPane.setAlignment(progressBar, Pos.CENTER);
        StackPane.setAlignment(progressText, Pos.CENTER);

        progressPane.setAlignment(Pos.BASELINE_RIGHT);

        // The buttons at the bottom right of the screen are always displayed and static
        bottomRightButtons = new VBox(5, progressPane, showUploadStatusButton);
        // This same VBox is re-added to the bottom bar by every set() call; JavaFX moves a node
        // out of its old parent when it is added to a new one.
        bottomRightButtons.setPadding(new Insets(10));
        HBox.setHgrow(showUploadStatusButton, Priority.NEVER);
        HBox.setHgrow(progressPane, Priority.NEVER);
        bottomRightButtons.setAlignment(Pos.CENTER);

        // In general, this is the bar that appears at the bottom of every page
        // ... and since this gets changed for lots of things, it has to be dynamically populated/changed
        bottom = new HBox();
        // No top padding, so the bottom bar sits right under the table.
        bottom.setPadding(new Insets(0,10,5,10));

        // The bottom is always set to this panel
        root.setBottom(bottom);

        stage.show();
        // Maximising after show makes the window open full screen.
        stage.setMaximized(true);

        set(getEntriesTable());

        // Fills only tables that already exist, which at this point is just the entries table set
        // above.
        populateTables();

        // Sets the initial label and button sub text from the current count of unsaved changes.
        updateUploadStatus();
    }

    // Switch to the times table and select the given run result
    public void switchToRunResultSelected(UIRunResult runResult) {
        stage.toFront();
        // The populated getter builds and fills the table if needed and the update below refreshes
        // an existing one, so the run result is present before scrollToAndSelect looks for it.
        TimesTable timesTable = getTimesTablePopulated();
        set(timesTable);
        buttonGroup.setActive(timesButton);

        timesTable.update(eventState);
        timesTable.scrollToAndSelect(runResult);
    }

    /**
     * Recomputes the bottom label and upload button sub text from the unsaved change count and the
     * cached server status; called after every app event and upload callback.
     */
    private void updateUploadStatus() {
        // Throws if eventState is null.
        int unsavedDataEventCount = Objects.requireNonNull(eventState).getUnsavedDataEventCount();
        if (unsavedDataEventCount == 0) {
            // Only NOT_AVAILABLE shows OFFLINE; any other status, such as AVAILABLE, shows the
            // nothing-to-upload text.
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                progressText.setText("OFFLINE");
            }
            else {
                progressText.setText(progressBarNothingToUploadMessage);
            }
            uploadButton.setSubText(buttonNothingToUploadMessage);
        }
        else {
            // Pluralises by count: 1 gives "1 change to upload", 3 gives "3 changes to upload",
            // and when offline 3 gives "3 changes to upload (offline)".
            String message = String.format("%s %s to upload", unsavedDataEventCount, unsavedDataEventCount == 1 ? "change" : "changes");

            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                message += " (offline)";
            }

            progressText.setText(message);
            uploadButton.setSubText("Upload Scheduled");
        }
    }

    /**
     * Subscribes this window to app events and upload progress, and registers the matching
     * unsubscribe for when the stage closes; called once from start() after the upload button
     * exists.
     */
    private void setupEventBus() {
        Callback<AppEvent> callback = e -> {
            // Every event refreshes the labels, because any event can change the unsaved count.
            updateUploadStatus();

            switch (e.type) {
                // Upload shortly after any run result or penalty change
                case AddPenalty:
                case EditPenalty:
                case DeletePenalty:
                case AddRunResult:
                case DeleteRunResult:
                case EditRunResult:
                    // Only run result and penalty changes trigger an upload, one second later, and
                    // only when the cached status already says available; otherwise the 30-second
                    // timer picks the changes up. Each qualifying event gets its own one-shot
                    // daemon timer.
                    if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.AVAILABLE) {
                        new Timer(true).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Platform.runLater(() -> {
                                    doUpload(false);
                                });
                            }
                        }, 1000);
                    }
                    break;
            }
        };
        GlobalState.getInstance().eventBus.subscribe(callback);

        // Mirrors upload progress onto this window's bottom bar and refreshes the labels when a
        // message, failure or success is reported.
        AppRequestCallback observer = new AppRequestCallback() {
            @Override
            public void setProgress(float progress) {
                MainWindow.this.setProgress(progress);

                // Progress uses a 0 to 100 scale; at 100 or more the bar stays full for 2.5
                // seconds and is then reset to empty on the FX thread.
                if (progress >= 100) {
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> MainWindow.this.setProgress(0));
                        }
                    }, 2500);
                }
            }

            @Override
            public void sendMessage(String message) {
                updateUploadStatus();
            }

            @Override
            public void failed() {
                updateUploadStatus();
            }

            @Override
            public void success() {
                updateUploadStatus();
            }
        };
        // The observer list is static and outlives this window, which is why it must be removed
        // again on close.
        AppStateUploadRequest.observers.add(observer);

        // Stop following events and uploads when the window is closed
        StageCloseManager.addCloseListener(stage, s -> {
            // Without these removals, a closed window would keep receiving events and upload
            // callbacks.
            GlobalState.getInstance().eventBus.unsubscribe(callback);
            AppStateUploadRequest.observers.remove(observer);
            // The upload window's observer is removed here as well because this window created
            // that upload window.
            if (uploadWindow != null) AppStateUploadRequest.observers.remove(uploadWindow.observer);
        });
    }

    /**
     * Set the currently active table. This changes too many things
     * to handle them individually, so just adding an extra method call here to handle
     * all the things that need to change when the table changes.
     * @param table the table to show
     */
    private void set(BaseTable table) {
        // currentTable is null on the first call, so there is nothing to disable yet.
        if (currentTable != null) {
            // Disable shortcuts for the old one
            currentTable.setShortcutsEnabled(false);
        }

        // Enable shortcuts for the new one
        table.setShortcutsEnabled(true);

        // A new StackPane wraps the table on each call with the shared loading indicator layered
        // over it; adding the indicator moves it out of the previous table's pane.
        StackPane stackPane = new StackPane(table);
        stackPane.getChildren().add(loadingIndicator);
        root.setCenter(stackPane);

        // A table without its own toolbar returns null, which selects the second layout below.
        Pane toolbar = table.getToolbar();

        // A fresh spacer per call, since a node can only be in one parent at a time.
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);

        // Yep so the code below does the following:
        // Add the toolbar in the table first
        // Then add a spacer object to fill the space
        // Then add the bottom right buttons
        // Because HBox.setHgrow(region, Priority.ALWAYS) is used,
        // the spacer expands to fill the space, meaning the left toolbar is to the left
        // and the bottom right buttons are forced to the right.

        if (toolbar != null) {
            // Padding is reapplied each time the table is shown; it is idempotent.
            toolbar.setPadding(new Insets(5));
            bottom.getChildren().clear();
            bottom.getChildren().addAll(
                    toolbar,
                    region, // Spacer
                    bottomRightButtons
            );

            StackPane.setAlignment(toolbar, Pos.CENTER_LEFT);
            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }
        else {
            bottom.getChildren().clear();
            bottom.getChildren().addAll(
                    region, // Fill the space to the left of the buttons
                    bottomRightButtons
            );

            StackPane.setAlignment(bottomRightButtons, Pos.CENTER_RIGHT);
        }

        // Recorded last so the next call can switch this table's shortcuts off.
        currentTable = table;
    }

    /** Set the loading state of the current table. */
    public void setLoading(boolean isLoading) {
        // Shows or hides the spinner over whichever table is current, since set() moves the
        // indicator into each new table's pane.
        loadingIndicator.setVisible(isLoading);
    }

    /**
     * Opens the download window, covers the table with the spinner while downloading, and
     * refreshes the tables when done.
     */
    public void doDownload() {
        DownloadWindow w = new DownloadWindow(eventState);
        w.showWindow();

        setLoading(true);

        // The completion handler ignores the success flag: it always hides the spinner and
        // refreshes every existing table.
        w.download(success -> {
            setLoading(false);
            populateTables();
        }, true);
    }

    /**
     * Uploads through one shared UploadWindow, created on first use; the 30-second timer and edit
     * events call this with false so uploads run without popping up the window.
     */
    public void doUpload(boolean showWindow) {
        if (uploadWindow == null) uploadWindow = new UploadWindow(eventState);

        if (showWindow) {
            uploadWindow.showWindow();
        }

        // After the upload finishes the runnable closes the window, whether or not it was shown.
        uploadWindow.upload("Upload Success - Close", () -> {
            uploadWindow.close();
        });
    }

    /**
     * Creates the table on first use without filling it; callers that display it call update
     * themselves.
     */
    private EntriesTable getEntriesTable() {
        if (entriesTable == null) entriesTable = new EntriesTable(scene, eventState);
        return entriesTable;
    }

    /**
     * Unlike getEntriesTable, fills the table when it creates it; an existing table is returned as
     * is.
     */
    private EntriesTable getEntriesTablePopulated() {
        if (entriesTable == null) {
            entriesTable = new EntriesTable(scene, eventState);
            entriesTable.update(eventState);
        }
        return entriesTable;
    }

    private TimesTable getTimesTable() {
        // The times table needs the shared timing manager, so start() must have created it first.
        if (timesTable == null) timesTable = new TimesTable(timingManager, scene, eventState);
        return timesTable;
    }

    private TimesTable getTimesTablePopulated() {
        if (timesTable == null) {
            timesTable = new TimesTable(timingManager, scene, eventState);
            timesTable.update(eventState);
        }
        return timesTable;
    }

    private ResultsTable getResultsTable() {
        // The results table receives this window rather than the scene and event state.
        if (resultsTable == null) resultsTable = new ResultsTable(this);
        return resultsTable;
    }

    private ResultsTable getResultsTablePopulated() {
        if (resultsTable == null) {
            resultsTable = new ResultsTable(this);
            resultsTable.update(eventState);
        }
        return resultsTable;
    }

    /** Populate tables if they exist. */
    private void populateTables() {
        // Tables never opened are skipped; they get filled when first created or shown.
        if (entriesTable != null) entriesTable.update(eventState);
        if (timesTable != null) timesTable.update(eventState);
        if (resultsTable != null) resultsTable.update(eventState);
    }

    private void setTitle(Stage stage) {
        // A missing state or event falls back to the plain title.
        if (eventState == null || eventState.event == null) {
            stage.setTitle("Event Timer");
        }
        else {
            stage.setTitle("Event Timer - " + eventState.event.toString());
        }
    }

    /** Sets the progress value of the progress bar. */
    public void setProgress(float progress) {
        // The bar expects 0 to 1, so the 0 to 100 value is scaled: 50 becomes 0.5 and 100 becomes
        // a full bar.
        progressBar.setProgress(progress / 100);
    }
}
