/*
 * Turns timing events that devices post to the server into start and finish times, polling the
 * server on a daemon timer with a two-second gap between requests. A configuration form lets the
 * user pick which registered device is the start trigger and which is the finish trigger; the
 * chosen ids live in the loaded mobile config and are written to disk by saveState. Each accepted
 * event from the start device is queued, and each event from the finish device is paired with the
 * oldest queued start to produce an elapsed time. Commands on the command bus can drop a queued
 * start or inject a manual start or finish, and handled device events are reported back to the
 * server as consumed.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.DeviceSchema;
import com.dormerix.model.GetMyDevicesSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.jetbrains.annotations.Nullable;

/**
 * AutoTimingConfig.getTimingInterface stores the instance it creates in the shared device holder
 * and returns the stored one while the holder has it, so the queue and trigger choices below
 * persist across callers.
 */
public class DormeRixMobile extends TimingInterface {

    /**
     * Daemon timer, so a pending poll never keeps the JVM from exiting; each scheduled poll runs
     * on the timer's single background thread.
     */
    private final Timer timer = new Timer(true);
    private final DormeRixMobileConfig mobileConfig;
    /**
     * Queued start events, oldest first; each accepted finish consumes the head. It is a
     * concurrent queue because poll callbacks, command-bus handlers and close() all touch it,
     * possibly from different threads.
     */
    private final Queue<GetTimingEventSchema> starts = new ConcurrentLinkedQueue<>();

    /**
     * Server times of the last accepted start and finish, used for debounce; starting at 0 lets
     * the first event of each kind through.
     */
    private long lastStartMS = 0;
    private long lastFinishMS = 0;
    /**
     * Id of the last event received, sent with every poll; -1 until the first batch arrives.
     */
    private long lastId = -1;
    /**
     * Static, so it is fixed once when the class is first initialized and shared by every
     * instance; events whose server time is earlier than this are skipped.
     */
    private static final long ignoreBeforeMS = System.currentTimeMillis();
    /**
     * One player is reused for every beep; playSound rewinds it each time.
     */
    private final MediaPlayer mediaPlayer;

    /**
     * The constructor only loads the saved trigger choices and prepares the sound; nothing
     * contacts the server until startListening or getConfigUI.
     */
    public DormeRixMobile(AutoTimingConfig config) {
        super(config, -1);
        mobileConfig = DormeRixMobileConfig.loadFromDiskOrCreateDefault();

        mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
    }

    /**
     * Fetches the account's devices asynchronously and passes cb a two-field form, or null when
     * the request fails or cannot be sent, so cb may run after this method has returned.
     */
    @Override
    public void getConfigUI(Callback<@Nullable SimpleForm> cb) {
        // Show the config form that allows choosing the start and finish trigger.
        try {
            ApiCallback<GetMyDevicesSchema> callback = new ApiCallback<GetMyDevicesSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    cb.call(null);
                }

                @Override
                public void onSuccess(GetMyDevicesSchema getMyDevicesSchema, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Create the form.
                    List<FormField> fields = new ArrayList<>(3);

                    @SuppressWarnings("unchecked") ComboBox<DeviceOption> startCombo = new ComboBox();
                    @SuppressWarnings("unchecked") ComboBox<DeviceOption> finishCombo = new ComboBox();

                    List<DeviceOption> options = new ArrayList<>(getMyDevicesSchema.getDevices().size());
                    for (DeviceSchema ds : getMyDevicesSchema.getDevices()) {
                        options.add(new DeviceOption(ds));
                    }

                    // Both combos share one list, so they offer the same devices, and nothing
                    // stops the same device being picked for both.
                    ObservableList<DeviceOption> listOptions = FXCollections.observableArrayList();
                    listOptions.addAll(options);

                    startCombo.setItems(listOptions);
                    finishCombo.setItems(listOptions);

                    // A choice goes straight into mobileConfig but reaches disk only when
                    // saveState runs; clearing a combo stores null.
                    startCombo.setOnAction(event -> {
                        if (startCombo.getValue() != null) {
                            mobileConfig.startTriggerDeviceId = startCombo.getValue().schema.getId();
                        } else {
                            mobileConfig.startTriggerDeviceId = null;
                        }
                    });
                    finishCombo.setOnAction(event -> {
                        if (finishCombo.getValue() != null) {
                            mobileConfig.finishTriggerDeviceId = finishCombo.getValue().schema.getId();
                        } else {
                            mobileConfig.finishTriggerDeviceId = null;
                        }
                    });

                    // Preselects the saved device; if it is no longer among the returned devices,
                    // orElse(null) leaves the combo empty.
                    if (mobileConfig.startTriggerDeviceId != null) {
                        startCombo.setValue(options
                                .stream()
                                .filter((x) -> Objects.equals(x.schema.getId(), mobileConfig.startTriggerDeviceId))
                                .findFirst()
                                .orElse(null)
                        );
                    }

                    if (mobileConfig.finishTriggerDeviceId != null) {
                        finishCombo.setValue(options
                                .stream()
                                .filter((x) -> Objects.equals(x.schema.getId(), mobileConfig.finishTriggerDeviceId))
                                .findFirst()
                                .orElse(null));
                    }

                    fields.add(new FormField("Start Trigger", startCombo, null));
                    fields.add(new FormField("Finish Trigger", finishCombo, null));

                    cb.call(new SimpleForm(fields));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };

            // The request is sent asynchronously; an ApiException here means it could not be sent
            // at all, and cb still receives null.
            API.instance.dormerixApiDeviceApiGetMyDevicesAsync(GlobalState.getInstance().deviceCode, callback);
        } catch (ApiException e) {
            e.printStackTrace();
            cb.call(null);
        }
    }

    /**
     * Writes the trigger choices made in the form to disk.
     */
    @Override
    public void saveState() {
        mobileConfig.save();
    }

    /**
     * Stops the poll chain at its next tick through the explicit-close flag checked in
     * scheduleNext; a response already in flight is still processed.
     */
    @Override
    public void close() {
        explicitlyClosed = true;
        amListening = false;
        // Drop any pending starts.
        starts.clear();
    }

    /**
     * Always returns true; a second call while listening neither subscribes again nor starts a
     * second poll chain.
     */
    @Override
    public boolean startListening() {
        if (amListening) {
            Logger.log("DormeRixMobile", "Warning! Tried to start listening when already listening.");
            return true;
        }

        // Subscribe to commands.
        commandBus.subscribe(command -> {
            switch (command.type) {
                case IGNORE_PREV_START:
                    // With a remote id, removes that specific start wherever it sits in the queue;
                    // without one, drops the oldest start.
                    if (command.timingEvent.remoteId != null) {
                        starts.removeIf(x -> x.getId().equals(command.timingEvent.remoteId));
                    } else {
                        starts.poll();
                    }
                    return;
                case MANUAL_START:
                    // Fake a start with the provided ID.
                    GetTimingEventSchema startSchema = new GetTimingEventSchema();
                    // This synthetic start skips debounce, is not reported as consumed and leaves
                    // lastStartMS unchanged; its time is the current UTC time in server format, so
                    // triggerFinish can parse it like a server event.
                    startSchema.setId(command.timingEvent.remoteId);
                    startSchema.setEventId(command.timingEvent.eventId);
                    startSchema.setWhen(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC"))));
                    triggerStart(startSchema);
                    return;
                case MANUAL_FINISH:
                    // Fake a finish with the provided ID and right now.
                    GetTimingEventSchema finishSchema = new GetTimingEventSchema();
                    finishSchema.setId(command.timingEvent.remoteId);
                    finishSchema.setEventId(command.timingEvent.eventId);
                    // Now is formatted to the server format and parsed back, so the finish time
                    // goes through the same conversion as a stored start; checkDebounce false
                    // means a manual finish always pairs when a start is queued.
                    triggerFinish(finishSchema, Dates.serverToMS(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC")))), false);
                    return;
                default:
                    break;
            }
        });

        // Start a timer that runs to fetch events.
        scheduleNext();

        amListening = true;
        return true;
    }

    /**
     * Schedules one poll 2000 ms out; failure, success and a thrown error all call scheduleNext
     * again, so polls form a chain with a two-second gap after each response rather than a fixed
     * rate, and a single chain has only one request outstanding at a time.
     */
    private void scheduleNext() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This check before each request is what ends the chain after close().
                if (isExplicitlyClosed()) {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    return;
                }

                try {
                    String deviceCode = GlobalState.getInstance().deviceCode;
                    String userToken = GlobalState.getInstance().token;
                    API.instance.dormerixApiTimingEventApiGetMyUnconsumedTimingEventsAsync(
                            deviceCode,
                            userToken,
                            lastId,
                            new ApiCallback<List<GetTimingEventSchema>>() {
                                @Override
                                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                                    scheduleNext();
                                }

                                @Override
                                public void onSuccess(List<GetTimingEventSchema> timingEventSchemas, int statusCode, Map<String, List<String>> responseHeaders) {
                                    try {
                                        Logger.log("DormeRixMobile", String.format("Got %s timing events...", timingEventSchemas.size()));

                                        for (GetTimingEventSchema t : timingEventSchemas) {
                                            // lastId advances for every event, including ones
                                            // skipped below, so after the loop it holds the last
                                            // event of the batch.
                                            lastId = t.getId();
                                            Long deviceId = t.getDeviceId();
                                            long epochMS = Dates.serverToMS(t.getWhen());
                                            if (epochMS < ignoreBeforeMS) {
                                                continue;
                                            }

                                            // The start check runs first, so if one device is
                                            // picked for both triggers every event from it counts
                                            // as a start. Debounce compares event times: with
                                            // debounceTimeMS 500 and lastStartMS 10,000, an event
                                            // at 10,300 is ignored (500 > 300) and one at 10,600
                                            // is accepted.
                                            if (Objects.equals(mobileConfig.startTriggerDeviceId, deviceId)) {
                                                // First check debounce, between the events' own times.
                                                if (config.debounceTimeMS != null && config.debounceTimeMS > (epochMS - lastStartMS)) {
                                                    handleMessage("Extra start ignored - less than debounce.");
                                                } else {
                                                    lastStartMS = epochMS;
                                                    // Only accepted starts are reported as consumed;
                                                    // debounced starts are not.
                                                    trackEventUsed(t);
                                                    triggerStart(t);
                                                }
                                            } else if (Objects.equals(mobileConfig.finishTriggerDeviceId, deviceId)) {
                                                // Finish events are reported consumed whatever
                                                // triggerFinish decides, even when no start was
                                                // queued or the finish bounced.
                                                triggerFinish(t, epochMS, true);
                                                trackEventUsed(t);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // A failure stops the rest of this batch but still reaches
                                        // scheduleNext below, so polling continues.
                                        e.printStackTrace();
                                    }
                                    scheduleNext();
                                }

                                @Override
                                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                                }

                                @Override
                                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                                }
                            });
                } catch (Throwable e) {
                    e.printStackTrace();
                    scheduleNext();
                }
            }
        }, 2000);
    }

    /**
     * Queues the start for pairing, announces it with the server id and event id but no elapsed
     * time, and posts a full-volume beep to the JavaFX application thread.
     */
    private void triggerStart(GetTimingEventSchema t) {
        // Add to start times.
        starts.add(t);
        handleMessage("Start triggered.");
        handleNewTimingEvent(new TimingEvent(t.getId(), null, t.getEventId(), TimingEvent.TimingEventType.START));
        Platform.runLater(() -> {
            playSound(1.0);
        });
    }

    /**
     * Pairs the finish with the oldest queued start; with checkDebounce it also compares against
     * the previous accepted finish using the events' own times. Example: a start stamped
     * 12:00:00.000 and a finish at 12:01:05.250 give elapsedMS 65,250. No minimum time is applied
     * here.
     */
    private void triggerFinish(GetTimingEventSchema t, long epochMS, boolean checkDebounce) {
        GetTimingEventSchema start = starts.peek();
        if (start != null) {
            // First check debounce, between the events' own times; a bounce leaves the start for the next finish.
            if (checkDebounce && config.debounceTimeMS != null && config.debounceTimeMS > (epochMS - lastFinishMS)) {
                handleMessage("Extra finish ignored - less than debounce.");
            } else {
                // Removes the exact object peek returned; lastFinishMS moves only for finishes
                // that pair.
                starts.remove(start);
                lastFinishMS = epochMS;
                // The int cast holds differences up to about 24.8 days.
                int elapsedMS = (int) (epochMS - Dates.serverToMS(start.getWhen()));
                handleNewTimingEvent(new TimingEvent(t.getId(), elapsedMS, t.getEventId(), TimingEvent.TimingEventType.FINISH));
                Platform.runLater(() -> {
                    playSound(0.6);
                });
            }
        } else {
            handleMessage("Finish ignored - no start.");
        }
    }

    /**
     * Marks the event consumed on the server; the request is asynchronous and any failure,
     * immediate or in the callback, is only printed or ignored, so the poll loop never waits on
     * it.
     */
    private void trackEventUsed(GetTimingEventSchema t) {
        // On a background thread, alert the server.
        String deviceCode = GlobalState.getInstance().deviceCode;
        String userToken = GlobalState.getInstance().token;
        UpdateTimingEventSchema schema = new UpdateTimingEventSchema();
        schema.setId(t.getId());
        schema.setIsConsumed(true);
        try {
            API.instance.dormerixApiTimingEventApiUpdateTimingEventAsync(deviceCode, userToken, t.getId(), schema, new ApiCallback<GetTimingEventSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Ignore.
                }
                @Override
                public void onSuccess(GetTimingEventSchema getTimingEventSchema, int statusCode, Map<String, List<String>> responseHeaders) {
                    // no-op
                }
                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    // no-op
                }
                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // no-op
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping and seeking to zero before play restarts the clip from the beginning, cutting short
     * a beep that is still playing.
     */
    private void playSound(double volume) {
        mediaPlayer.setVolume(volume);
        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.seek(Duration.ZERO);
        mediaPlayer.play();
    }
}
