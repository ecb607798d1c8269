/*
 * Connects the active timing interface to the open event's run results. Start and finish readings
 * from the interface are matched to the queued auto-timing car with the lowest queueOrder, saved
 * through AppEvent, and mirrored to every registered TimesTable. Applied readings are kept in
 * startEvents and finishEvents so ignore commands can undo the newest first. UI actions publish
 * commands on the interface's commandBus, which the manager also subscribes to, so ignore requests
 * reach ignorePrevStart and ignorePrevFinish through the bus rather than by direct call.
 * handleConfigChange moves all subscriptions to a new interface only after that interface starts
 * listening.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timing_core.lib.TimeFormat;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Ties the local timing interface to:
 * * Automatically assign incoming times to cars (runs the heuristic of which car is up)
 * * Buttons/keys that listen for times out of chronological order, and corrects them.
 */
public class TimingManager {
    /**
     * Method references are stored once because each evaluation of this::method creates a new
     * object; keeping them lets the exact objects passed to subscribe be passed to unsubscribe
     * later.
     */
    private final Callback<Boolean> setAutoTimingStatusCB = this::setAutoTimingStatus;
    private final Callback<TimingEvent> handleNewAutoTimeCB = this::handleNewAutoTimeEvent;
    private final Callback<Void> ignoreLastTimeCommandCB = this::handleIgnoreLastTimeCommand;
    private final Callback<TimingCommand> handleCommandCB = this::handleCommand;
    private final Callback<String> timingMessageCB = this::setMessage;
    /**
     * Last reported connection state, replayed to tables added later.
     */
    private boolean isTimingConnected;
    private Integer lastAutoStartTimeMS;
    private Integer lastAutoFinishTimeMS;
    /**
     * Wall-clock times at which readings were received, used for debouncing; because they start at
     * 0, the first reading is never debounced.
     */
    private long lastAutoStartTimeWhenMS;
    private long lastAutoFinishTimeWhenMS;
    private final List<TimesTable> timesTables = new ArrayList<>(1);
    /**
     * Result that received the most recent auto finish; it is the target of the ignore-last-time
     * bus.
     */
    private UIRunResult lastAutoTimeResult;
    private final EventState eventState;
    /**
     * A reading arriving within 100 ms of the previous one of the same type is treated as bounce.
     */
    private static final int DEBOUNCE_MS = 100;
    /**
     * Applied readings in arrival order; the last element is the one an ignore command undoes.
     */
    private final LinkedList<TimingEvent> startEvents = new LinkedList<>();
    private final LinkedList<TimingEvent> finishEvents = new LinkedList<>();
    /**
     * Config whose interface currently holds this manager's subscriptions; it stays null until a
     * config starts listening, and the request methods do nothing while it is null.
     */
    private AutoTimingConfig lastTimingConfig;
    /**
     * Time of the last accepted manual button press, used for a 50 ms repeat guard.
     */
    private long lastManualStartTime = 0l;
    private long lastManualFinishTime = 0l;

    /**
     * Applies the global config if one exists and shows an error dialog when its interface fails
     * to start, then subscribes so later config changes go through handleConfigChange.
     */
    public TimingManager(EventState eventState) {
        this.eventState = eventState;

        AutoTimingConfig gConfig = GlobalState.getInstance().autoTimingConfig;
        if (gConfig != null) {
            boolean ok = handleConfigChange(gConfig);
            if (!ok) {
                ErrorDialog.showAndWait("Timing Device Failure", "Failed to Connect", "Could not connect to the timing console.\n1. Check that you're using the correct port on the computer.\n2. Check that the application is running in Administrator mode.");
            }
        } else {
            setAutoTimingStatus(false);
        }

        GlobalState.getInstance().timingConfigEventBus.subscribe(this::handleConfigChange);
    }

    /**
     * A new table gets the current connection state at once instead of waiting for the next
     * change.
     */
    public void addTable(TimesTable table) {
        this.timesTables.add(table);
        table.setAutoTimingStatus(this.isTimingConnected);
    }

    public void removeTable(TimesTable table) {
        this.timesTables.remove(table);
        // Do not update status - they will all be removed from the List at the same time.
    }

    private void setAutoTimingStatus(boolean isTimingConnected){
        this.isTimingConnected = isTimingConnected;
        for (TimesTable table : timesTables) {
            table.setAutoTimingStatus(isTimingConnected);
        }
    }

    private void setMessage(String message) {
        for (TimesTable table : timesTables) {
            table.setMessage(message);
        }
    }

    private void reRenderResult(UIRunResult r) {
        for (TimesTable table : timesTables) {
            table.reRenderResult(r);
        }
    }
    public void scrollTo(UIRunResult result) {
        for (TimesTable table : timesTables) {
            table.scrollTo(result);
        }
    }

    public void scrollToBottom() {
        for (TimesTable table : timesTables) {
            table.scrollBottom();
        }
    }

    public void refresh() {
        for (TimesTable table : timesTables) {
            table.refresh();
        }
    }

    private void updateCarCountOnCourse() {
        for (TimesTable table : timesTables) {
            table.updateCarCountOnCourse();
        }
    }

    // Run when we get a new time from the local timer
    private void handleNewAutoTimeEvent(TimingEvent timingEvent) {
        // Readings tagged with another event's id are dropped; a reading with a null eventId is
        // accepted for the current event.
        if (timingEvent.eventId != null && !timingEvent.eventId.equals(eventState.eventId)) {
            Logger.log("TimingManager", String.format("Ignoring event from %s as current event is %s.", timingEvent.eventId, eventState.eventId));
            return;
        }
        long msNow = System.currentTimeMillis();
        if (timingEvent.type == TimingEvent.TimingEventType.FINISH) {
            long msSinceLast = msNow - lastAutoFinishTimeWhenMS;
            // A finish counts as a duplicate only if its time equals the last finish and it
            // arrives within DEBOUNCE_MS. For example, 45230 ms twice within 60 ms is dropped, but
            // a different time 60 ms later is kept.
            if (Objects.equals(lastAutoFinishTimeMS, timingEvent.ms) && msSinceLast < DEBOUNCE_MS) {
                Logger.log("TimingManager", String.format("Duplicate time %s in %sms!!!", timingEvent.ms, msSinceLast));
                return;
            }
            lastAutoFinishTimeMS = timingEvent.ms;
            lastAutoFinishTimeWhenMS = msNow;

            // Find the best run result to apply this to
            UIRunResult applyTime = null;
            // Finishes go to any auto-timing car without a duration, started or not, preferring
            // the lowest queueOrder: queueOrders 5, 3, 7 select 3. When either queueOrder is null,
            // the later result in the list replaces the choice.
            for (UIRunResult r : eventState.runResults) {
                if (!r.isAutoTiming) continue;

                if (r.getDurationMs() == null) {
                    if (applyTime == null || applyTime.queueOrder == null || r.queueOrder == null || applyTime.queueOrder > r.queueOrder) {
                        applyTime = r;
                    }
                }
            }


            if (applyTime != null) {
                // Applying a finish takes the car out of auto timing and stamps the finish moment,
                // so the car no longer matches later readings.
                applyTime.setDuration(timingEvent.ms);
                applyTime.isAutoTiming = false;
                applyTime.isAutoStarted = false;
                applyTime.isPendingCommit = false;
                applyTime.setWhen(Dates.formatForServer(LocalDateTime.now()));
                AppEvent.editRunResult(eventState, applyTime);
                // The link to the result lets ignorePrevFinish restore this exact car.
                timingEvent.appliedToRunResult = applyTime;
                finishEvents.add(timingEvent);
                this.reRenderResult(applyTime);
                this.scrollTo(applyTime);
                lastAutoTimeResult = applyTime;
                setMessage("");
                updateCarCountOnCourse();
            } else {
                setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(timingEvent.ms)));
            }
        } else {
            // Note: we never know which start-finish pair events belong to. So here we'll just be heuristic.
            long msSinceLast = msNow - lastAutoStartTimeWhenMS;
            // Unlike finishes, any start within DEBOUNCE_MS of the previous one is dropped,
            // whatever its time.
            if (msSinceLast < DEBOUNCE_MS) {
                Logger.log("TimingManager", String.format("Debounced start time %s in %sms!!!", timingEvent.ms, msSinceLast));
                return;
            }
            lastAutoStartTimeMS = timingEvent.ms;
            lastAutoStartTimeWhenMS = msNow;

            // Find the best run result to apply this to
            UIRunResult applyTime = null;
            for (UIRunResult r : eventState.runResults) {
                if (!r.isAutoTiming) continue;

                // Starts go only to cars not yet started and without a duration, with the same
                // queueOrder preference as finishes.
                if (r.isAutoStarted) continue;
                if (r.getDurationMs() != null) continue;

                if (applyTime == null || applyTime.queueOrder == null || r.queueOrder == null || applyTime.queueOrder > r.queueOrder) {
                    applyTime = r;
                }
            }


            if (applyTime != null) {
                // Only the started flag changes; the car stays in auto timing so a later finish
                // can still select it.
                applyTime.isAutoStarted = true;
                AppEvent.editRunResult(eventState, applyTime);
                timingEvent.appliedToRunResult = applyTime;
                startEvents.add(timingEvent);
                this.reRenderResult(applyTime);
                this.scrollTo(applyTime);
                setMessage("");
                updateCarCountOnCourse();
            } else {
                setMessage("No car queued for start. If you queue the car now it will still get timed on finish.");
            }
        }

    }
    /**
     * Asks commandBus listeners to ignore the newest start; with no recorded start it still
     * publishes, using a start event that has no time and carries only the current event id.
     */
    public void requestIgnorePrevStart() {
        if (lastTimingConfig == null) {
            return;
        }
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        try {
            TimingEvent prevStart = this.startEvents.getLast();
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, prevStart));
        } catch (NoSuchElementException e) {
            // Publish the command anyway, even without a locally recorded start.
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, new TimingEvent(null, null, eventState.eventId, TimingEvent.TimingEventType.START)));
        }
    }
    /**
     * Publishes an ignore request for the newest recorded finish; when none is recorded, getLast
     * throws and the exception is swallowed, so nothing is published.
     */
    public void requestIgnorePrevFinish() {
        if (lastTimingConfig == null) {
            return;
        }
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        try {
            TimingEvent prevFinish = this.finishEvents.getLast();
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, prevFinish));
        } catch (NoSuchElementException e) {}
    }

    /**
     * Ignores presses within 50 ms of the previous one. It publishes a manual start with a fresh
     * negative local id only when some auto-timing car is neither started nor finished, and
     * otherwise shows a message.
     */
    public void requestManualStart() {
        if (lastTimingConfig == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastManualStartTime < 50l) {
            return;
        }
        lastManualStartTime = now;
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();

        // Check if there are any queued cars that can be started
        boolean anyQueued = false;
        for (UIRunResult r : eventState.runResults) {
            if (!r.isAutoTiming) continue;
            if (r.isAutoStarted || r.getDurationMs() != null) continue;
            anyQueued = true;
            break;
        }
        if (anyQueued) {
            TimingCommand manualStartCommand = new TimingCommand(TimingCommand.CommandType.MANUAL_START, new TimingEvent(TimingEvent.createLocalId(), null, eventState.eventId, TimingEvent.TimingEventType.START));
            timingInterface.commandBus.publish(manualStartCommand);
        } else {
            setMessage("No car queued.");
        }

    }

    /**
     * Uses the same 50 ms guard as manual start but has no queue check: every press that passes
     * the guard publishes a manual finish with a fresh local id.
     */
    public void requestManualFinish() {
        if (lastTimingConfig == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastManualFinishTime < 50l) {
            return;
        }
        lastManualFinishTime = now;
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        TimingCommand manualFinishCommand = new TimingCommand(TimingCommand.CommandType.MANUAL_FINISH, new TimingEvent(TimingEvent.createLocalId(), null, eventState.eventId, TimingEvent.TimingEventType.FINISH));
        timingInterface.commandBus.publish(manualFinishCommand);
    }

    /**
     * Removes the newest start with pollLast, which returns null on an empty list. If its car is
     * still in auto timing, the started flag is cleared and the change is marked pending commit;
     * otherwise the start leaves the history without changing the car.
     */
    private void ignorePrevStart() {
        try {
            TimingEvent event = this.startEvents.pollLast();
            if (event != null) {
                UIRunResult result = event.appliedToRunResult;
                if (result.isAutoTiming) {
                    result.isAutoStarted = false;
                    result.isPendingCommit = true;
                    AppEvent.editRunResult(eventState, result);
                    this.reRenderResult(result);
                    this.scrollTo(result);
                    setMessage("Ignored start");
                    updateCarCountOnCourse();
                } else {
                    setMessage("NO-OP - last start has finish");
                }
            } else {
                setMessage("No more starts to ignore.");
            }
        } catch (NoSuchElementException e) {}
    }
    /**
     * Removes the newest finish and puts its car back into auto timing as already started,
     * clearing its duration and timestamp so the next finish reading can select it again; on an
     * empty list removeLast throws and the exception ends the call without a message.
     */
    private void ignorePrevFinish() {
        try {
            TimingEvent event = this.finishEvents.removeLast();
            if (event != null) {
                UIRunResult result = event.appliedToRunResult;
                result.isAutoStarted = true; // If they ignored finish, then it must be queued again
                result.isAutoTiming = true;
                result.isPendingCommit = true;
                result.setDuration(null);
                result.setWhen(null);
                AppEvent.editRunResult(eventState, result);
                this.reRenderResult(result);
                this.scrollTo(result);
                setMessage("Ignored finish");
                updateCarCountOnCourse();
            } else {
                setMessage("No more finishes to ignore.");
            }
        } catch (NoSuchElementException e) {}
    }


    /**
     * Clears the duration of the result that got the most recent auto finish and returns it to
     * auto timing; isAutoStarted and the finish timestamp are left unchanged, unlike
     * ignorePrevFinish, and the finish stays in finishEvents.
     */
    private void handleIgnoreLastTimeCommand(Void ignored) {
        if (lastAutoTimeResult != null) {
            // Remove the time. Retains the order in the queue and the fact that it is an autotiming car.
            lastAutoTimeResult.setDuration(null);
            lastAutoTimeResult.isAutoTiming = true;
            lastAutoTimeResult.isPendingCommit = true;
            AppEvent.editRunResult(eventState, lastAutoTimeResult);
            this.reRenderResult(lastAutoTimeResult);
            updateCarCountOnCourse();
        }
    }

    /**
     * Acts only on the two ignore types; other command types do nothing in this handler.
     */
    private void handleCommand(TimingCommand cmd) {
        switch (cmd.type) {
            case IGNORE_PREV_START:
                this.ignorePrevStart();
                break;
            case IGNORE_PREV_FINISH:
                this.ignorePrevFinish();
                break;
        }

    }

    /**
     * Starts the new interface's listener first; only if that succeeds are all five callbacks
     * moved from the previous interface to the new one and the config recorded. On failure,
     * including a null interface, the status becomes disconnected, the old subscriptions stay in
     * place and false is returned.
     */
    public boolean handleConfigChange(AutoTimingConfig newConfig) {
        TimingInterface timingInterface = newConfig.getTimingInterface();
        if (timingInterface != null) {
            boolean ok = timingInterface.startListening();
            if (ok) {
                if (this.lastTimingConfig != null) {
                    this.lastTimingConfig.getTimingInterface().connectionEventBus.unsubscribe(this.setAutoTimingStatusCB);
                    this.lastTimingConfig.getTimingInterface().messagesEventBus.unsubscribe(this.timingMessageCB);
                    this.lastTimingConfig.getTimingInterface().timesEventBus.unsubscribe(this.handleNewAutoTimeCB);
                    this.lastTimingConfig.getTimingInterface().ignoreLastTimeEventBus.unsubscribe(this.ignoreLastTimeCommandCB);
                    this.lastTimingConfig.getTimingInterface().commandBus.unsubscribe(this.handleCommandCB);
                }

                // If we get here, we're ok.
                this.setAutoTimingStatus(true);
                timingInterface.connectionEventBus.subscribe(this.setAutoTimingStatusCB);

                timingInterface.messagesEventBus.subscribe(this.timingMessageCB);

                timingInterface.timesEventBus.subscribe(this.handleNewAutoTimeCB);
                timingInterface.ignoreLastTimeEventBus.subscribe(this.ignoreLastTimeCommandCB);
                timingInterface.commandBus.subscribe(this.handleCommandCB);

                this.lastTimingConfig = newConfig;
                return true;
            }
        }
        this.setAutoTimingStatus(false);
        return false;
    }
    public AutoTimingConfig getTimingConfig() {
        return this.lastTimingConfig;
    }
}
