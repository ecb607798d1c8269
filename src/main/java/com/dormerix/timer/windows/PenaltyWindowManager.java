package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;

import java.util.List;

/**
 * Opens the penalties window of a time or of an entry, and applies the changes when they are confirmed.
 * The callback gets the penalties after the change, or null when the window was cancelled.
 */
public class PenaltyWindowManager {

    public void open(EventState eventState, UIRunResult runResult, Callback<List<UIPenalty>> cb) {
        open(new PenaltyManager(eventState, false, runResult.getEntryId(), runResult, runResult.getPenalties(eventState)), cb);
    }

    public void open(EventState eventState, UIEventEntry entry, Callback<List<UIPenalty>> cb) {
        open(new PenaltyManager(eventState, true, entry.getId(), null, entry.getPenalties(eventState, true)), cb);
    }

    private void open(PenaltyManager penaltyManager, Callback<List<UIPenalty>> cb) {
        new PenaltiesWindow(penaltyManager, ok -> {
            if (!ok) {
                cb.call(null);
                return;
            }

            penaltyManager.apply();
            cb.call(penaltyManager.getFinalPenalties());
        });
    }
}
