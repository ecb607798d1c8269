/*
 * Wraps one timed run that exists either as a saved server record or as a pending create request,
 * reading from the saved record first and writing to whichever is present. Lookups scan
 * EventState: getEntry finds the owning entry, getPenalties collects penalties whose run-result
 * link equals this id, and the static getById and getByRunNumber search state.runResults. The
 * run's timestamp string is parsed lazily into epoch milliseconds and cached in whenMS; setWhen
 * clears that cache. Display helpers join the formatted duration with penalty text and the event
 * type's run label.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UIRunResult {
	private GetRunResultSchema runResult;
	private CreateRunResultSchema unsavedResult;
	@NotNull
	private ID id;
	@NotNull
	private ID entryId;

	public boolean isPendingCommit;
	public boolean isAutoTiming;
	public boolean isAutoStarted;
	public Integer queueOrder;
	/**
	 * Cached epoch milliseconds of getWhen(); 0 means not yet computed, and transient keeps it out
	 * of serialization.
	 */
	public transient long whenMS;

	private UIRunResult() {
		runResult = null;
		unsavedResult = null;
		id = null;
		entryId = null;
	}

	public UIRunResult(GetRunResultSchema runResult) {
		this.runResult = runResult;
		this.unsavedResult = null;
		this.id = new ID(runResult.getId());
		this.entryId = new ID(runResult.getEntryId());
	}

	public UIRunResult(ID entryId, CreateRunResultSchema unsavedResult, ID id) {
		this.runResult = null;
		this.unsavedResult = unsavedResult;
		this.id = id;
		this.entryId = entryId;
	}

	/**
	 * Copies the schemas and entry id only; id, the public flags and the cached whenMS keep their
	 * current values.
	 */
	public void updateFrom(UIRunResult newRunResult) {
		runResult = newRunResult.runResult;
		unsavedResult = newRunResult.unsavedResult;
		entryId = newRunResult.entryId;
	}

	public UIEventEntry getEntry(EventState state) {
		ID entryId = getEntryId();
		if (entryId == null) { return null; }
		for (UIEventEntry entry : state.entries) {
			if (entryId.equals(entry.getId())) {
				return entry;
			}
		}
		return null;
	}

	public List<UIPenalty> getPenalties(EventState state) {
		List<UIPenalty> penalties = new ArrayList<>(0);
		for (UIPenalty penalty : state.penalties) {
			// Collects in state order every penalty whose run-result link equals this result's id.
			if (getId().equals(penalty.getRunResultId())) {
				penalties.add(penalty);
			}
		}
		return penalties;
	}

	public static UIRunResult getById(EventState state, ID id) {
		for (UIRunResult result : state.runResults) {
			if (result.getId().equals(id)) {
				return result;
			}
		}
		return null;
	}

	public static UIRunResult getByRunNumber(EventState state, UIEventEntry entry, int runNumber) {
		for (UIRunResult result : state.runResults) {
			// Boxes runNumber so it can be compared with the nullable run number; a result matches
			// only when both the run number and the entry id agree.
			if (Integer.valueOf(runNumber).equals(result.getRunNumber()) && result.getEntryId().equals(entry.getId())) {
				return result;
			}
		}
		return null;
	}

	public void setRunNumber(Integer runNumber) {
		if (runResult != null) { runResult.setRunNumber(runNumber); }
		if (unsavedResult != null) { unsavedResult.setRunNumber(runNumber); }
	}

	public void setDuration(Integer duration) {
		if (runResult != null) { runResult.setDurationMs(duration); }
		if (unsavedResult != null) { unsavedResult.setDurationMs(duration); }
	}

	public void setNote(String note) {
		if (runResult != null) { runResult.setNote(note); }
		if (unsavedResult != null) { unsavedResult.setNote(note); }
	}

	public String getWhen() {
		if (runResult != null) { return runResult.getWhen(); }
		if (unsavedResult != null) { return unsavedResult.getWhen(); }
		return null;
	}

	public void setWhen(String when) {
		if (runResult != null) { runResult.setWhen(when); }
		if (unsavedResult != null) { unsavedResult.setWhen(when); }
		// Clears the cache so the next getWhenMS call parses the new timestamp.
		whenMS = 0;
	}

	/**
	 * On a cache miss, converts the server timestamp through Dates.serverToLocal and reads that
	 * local date-time as UTC to get epoch millis. Any failure prints the trace and leaves 0, so
	 * the next call tries again.
	 */
	public long getWhenMS() {
		if (whenMS == 0) {
			try {
				LocalDateTime when = Dates.serverToLocal(getWhen());
				whenMS = when.toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return whenMS;
	}

	public String humanReadableDuration(EventState state, boolean withPenalties, Durations.Format format) {
		// A missing duration returns "0" with no penalty text, even when withPenalties is set.
		if (getDurationMs() == null) { return "0"; }

		String duration = Durations.humanReadableFormat(getDurationMs(), format);
		if (withPenalties) {
			List<UIPenalty> penalties = getPenalties(state);
			// The penalty text from UIPenalty.humanReadableFormat, such as "DNF +" and a total, is
			// appended directly to the duration.
			duration += UIPenalty.humanReadableFormat(penalties);
		}
		return duration;
	}

	/**
	 *
	 * @return unique ID
	 */
	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	/**
	 *
	 * @return ID of UIEventEntry
	 */
	public ID getEntryId() {
		return entryId;
	}

	public void setEntryId(ID entryId) {
		this.entryId = entryId;
		if (unsavedResult != null) { unsavedResult.setEntryId(entryId.id); }
	}

	/**
	 * Saved status depends only on the id's inner value being non-null.
	 */
	public boolean isSaved() {
		return id.id != null;
	}

	public Integer getRunNumber() {
		if (runResult != null) { return runResult.getRunNumber(); }
		if (unsavedResult != null) { return unsavedResult.getRunNumber(); }
		return null;
	}

	public String getNote() {
		if (runResult != null) { return runResult.getNote(); }
		if (unsavedResult != null) { return unsavedResult.getNote(); }
		return null;
	}

	/**
	 * Replaces "[number]" in the event type's format with a space and the run number; for example
	 * "Run[number]" with run 2 gives "Run 2".
	 */
	public String getFormattedRunNumber(EventState state) {
		return state.event.getType().getRunResultFormat().replace("[number]", " " + getRunNumber());
	}

	public Integer getDurationMs() {
		if (runResult != null) { return runResult.getDurationMs(); }
		if (unsavedResult != null) { return unsavedResult.getDurationMs(); }
		return null;
	}

	/**
	 * Fills in the entry id only when the request has none yet, then returns the held request
	 * itself.
	 */
	public CreateRunResultSchema toCreate() {
		if (this.unsavedResult.getEntryId() == null && getEntryId() != null) {
			this.unsavedResult.setEntryId(getEntryId().id);
		}
		return unsavedResult;
	}

	/**
	 * Same shape as the penalty version: saved fields first, pending fields second, null when
	 * neither exists, with the entry id taken from this wrapper.
	 */
	public UpdateRunResultSchema toUpdate() {
		if (runResult != null) {
			return new UpdateRunResultSchema()
					.entryId(getEntryId() != null ? getEntryId().id : null)
					.when(runResult.getWhen())
					.runNumber(runResult.getRunNumber())
					.durationMs(runResult.getDurationMs())
					.note(runResult.getNote())
					;
		} else if (unsavedResult != null) {
			return new UpdateRunResultSchema()
					.entryId(getEntryId() != null ? getEntryId().id : null)
					.when(unsavedResult.getWhen())
					.runNumber(unsavedResult.getRunNumber())
					.durationMs(unsavedResult.getDurationMs())
					.note(unsavedResult.getNote())
					;
		}
		return null;
	}

	/**
	 * Uses the entry's readable text or " Entry Missing", then adds the run label only when a run
	 * number is set, which keeps getFormattedRunNumber from receiving a null number.
	 */
	public String toReadable(EventState state) {
		String sb = "";
		UIEventEntry entry = getEntry(state);
		if (entry != null) {
			sb += entry.toReadable(state);
		} else {
			sb += " Entry Missing";
		}
		if (this.getRunNumber() != null) {
			sb += " " + getFormattedRunNumber(state);
		}
		return sb;
	}

}
