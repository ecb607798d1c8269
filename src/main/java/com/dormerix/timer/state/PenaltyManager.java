/*
 * Stages penalty changes for one entry or run result as additions, edits and removals against a
 * starting list, and turns them into AppEvents only when apply runs. Before apply,
 * getFinalPenalties shows the starting list minus removals plus additions. After apply, it reads
 * the penalties back from the event state. The cone, gate and DNF helpers take durations in
 * seconds from the event type's scoring settings, fall back to fixed defaults, and stage a penalty
 * in milliseconds.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.TextPromptDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class PenaltyManager {

    public final EventState eventState;
    /**
     * apply changes this list in place, so the caller's list sees the removals and additions.
     */
    public final List<UIPenalty> startingPenalties;
    public final List<UIPenalty> newPenalties = new ArrayList<>(1);
    public final List<UIPenalty> removedPenalties = new ArrayList<>(1);
    public final List<UIPenalty> updatedPenalties = new ArrayList<>(0);

    public boolean isApplied = false;
    public final boolean isInEntryContext;  // Whether the penalty can be added independent of a run result
    public final ID entryId;

    /**
     * Null when penalties are managed for an entry alone.
     */
    public final UIRunResult runResult;

    public PenaltyManager(EventState eventState, boolean isInEntryContext, ID entryId, @Nullable UIRunResult runResult, List<UIPenalty> startingPenalties) {
        this.eventState = eventState;
        this.isInEntryContext = isInEntryContext;
        this.entryId = entryId;
        this.runResult = runResult;

        this.startingPenalties = startingPenalties;
    }

    /**
     * Sends new, then edited, then deleted penalties through the AppEvent helpers. It then merges
     * the changes into startingPenalties and clears the staged lists, so a second call sends
     * nothing.
     */
    public void apply() {
        for (UIPenalty p : newPenalties) {
            AppEvent.newPenalty(eventState, p);
        }
        for (UIPenalty p : updatedPenalties) {
            AppEvent.editPenalty(eventState, p);
        }
        for (UIPenalty p : removedPenalties) {
            AppEvent.deletePenalty(eventState, p);
        }
        startingPenalties.removeAll(removedPenalties);
        startingPenalties.addAll(newPenalties);

        newPenalties.clear();
        updatedPenalties.clear();
        removedPenalties.clear();

        isApplied = true;
    }

    public List<UIPenalty> getFinalPenalties() {
        // After apply the result comes from the event state: the run result's penalties first,
        // then the entry's when in entry context.
        if (isApplied) {
            List<UIPenalty> result = new ArrayList<>();
            if (runResult != null) {
                result.addAll(runResult.getPenalties(eventState));
            }
            if (isInEntryContext) {
                UIEventEntry entry = eventState.getEntry(entryId);
                if (entry != null) {
                    result.addAll(entry.getPenalties(eventState, true));
                }
            }

            return result;
        }

        // Example: starting [c1, g1], removed [c1], new [c2] gives [g1, c2].
        List<UIPenalty> result = new ArrayList<>();
        for (UIPenalty p : startingPenalties) {
            if (!removedPenalties.contains(p)) {
                result.add(p);
            }
        }
        result.addAll(newPenalties);

        return result;
    }

    public void addCone() {
        // Defaults to 2 seconds, staged as 2000 ms.
        Integer coneSeconds = eventState.event.getType().getScoringConesPenaltySeconds();
        if (coneSeconds == null) {
            coneSeconds = 2;
        }

        String note = null;

        if (Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            TextPromptDialog dialog = new TextPromptDialog("Cone #", "Enter Cone #", "Which cone did they hit?");
            Optional<String> result = dialog.showAndWait();
            // A cancelled or closed prompt leaves the note null, and the cone is still added.
            if (!result.isEmpty()) {
                note = result.get();
            }
        }

        // Seconds become milliseconds with int arithmetic, which overflows above 2147483 seconds.
        addPenalty("cone", coneSeconds * 1000, note);
    }

    public void removeCone() {
        // When cone notes are prompted, removing by type is skipped, so this call does nothing.
        if (!Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            removePenalty("cone");
        }
    }

    public void addGate() {
        // Defaults to 10 seconds, staged as 10000 ms.
        Integer gateSeconds = eventState.event.getType().getScoringConesGateSeconds();
        if (gateSeconds == null) {
            gateSeconds = 10;
        }

        addPenalty("gate", gateSeconds * 1000, null);
    }

    public void removeGate() {
        removePenalty("gate");
    }

    public void addDNF() {
        // Defaults to 30 seconds, staged as 30000 ms.
        Integer dnfSeconds = eventState.event.getType().getScoringDnfPenaltySeconds();
        if (dnfSeconds == null) {
            dnfSeconds = 30;
        }

        addPenalty("dnf", dnfSeconds * 1000, null);
    }

    public void removeDNF() {
        removePenalty("dnf");
    }

    public void addPenalty(String type, Integer addedMs, String note) {
        // Outside entry context a penalty needs a run result that has an entry; otherwise an error
        // dialog is shown and nothing is staged.
        if (!isInEntryContext) {
            UIEventEntry entry = runResult != null ? runResult.getEntry(eventState) : null;
            if (entry == null) {
                ErrorDialog.showAndWait("No Entry", "Cannot Add Penalty", "A penalty cannot be added because there is no entry associated with this time.");
                return;
            }
        }

        // The timestamp records when the penalty was staged, not when apply sends it.
        String when = Dates.formatForServer(LocalDateTime.now());

        // Gets a locally created id and is linked to the run result when there is one.
        UIPenalty penalty = new UIPenalty(ID.createLocal(),
                new CreatePenaltySchema()
                        .durationMs(addedMs)
                        .eventId(eventState.event.getId())
                        .entryId(entryId.id)
                        .when(when)
                        .note(note)
                        .type(type),
                runResult != null ? runResult.getId() : null,
                entryId);
        newPenalties.add(penalty);

        isApplied = false;
    }

    public void editPenalty(UIPenalty penalty) {
        // Only stages the edit and leaves isApplied unchanged; staging the same penalty twice
        // sends two edit events.
        updatedPenalties.add(penalty);
    }

    public void removePenalty(String type) {
        // Removes at most one penalty. A staged new penalty of the type is undone first. Otherwise
        // the first starting penalty of that type not already marked is marked for removal.
        // Example: starting cones c1 and c2 with nothing new: the first call marks c1, the second
        // c2, the third does nothing.
        for (UIPenalty p : newPenalties) {
            if (p.getType().equals(type)) {
                // Removing during the loop is only possible because the method returns right
                // after.
                newPenalties.remove(p);
                isApplied = false;
                return;
            }
        }
        for (UIPenalty p : startingPenalties) {
            if (p.getType().equals(type)) {
                if (!removedPenalties.contains(p)) {
                    removedPenalties.add(p);
                    isApplied = false;
                    return;
                }
            }
        }
    }

    public void removePenalty(UIPenalty penalty) {
        // Staged penalties are matched with equals, while starting penalties below are matched by
        // identity.
        if (newPenalties.remove(penalty)) {
            isApplied = false;
            return;
        }
        for (UIPenalty p : startingPenalties) {
            if (p == penalty) {
                if (!removedPenalties.contains(p)) {
                    removedPenalties.add(p);
                    isApplied = false;
                    return;
                }
            }
        }
    }

}
