/*
 * Wraps one penalty that exists either as a saved server record (GetPenaltySchema) or as a pending
 * create request (CreatePenaltySchema). Getters read the saved record first and fall back to the
 * pending one, while setters write to whichever of the two is present. Links to the run result and
 * the entry are held in separate ID fields, and toCreate and toUpdate copy them into outgoing
 * request objects. Static helpers select penalties by type string and turn a list into a
 * summed-time text with DNF markers. toReadable resolves the entry through EventState to build a
 * display line.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class UIPenalty {

	private GetPenaltySchema penalty;
	private CreatePenaltySchema unsavedPenalty;

	@NotNull
	private ID id;
	private ID runResultId;
	private ID entryId;

	private UIPenalty() {
		penalty = null;
		id = null;
		runResultId = null;
		unsavedPenalty = null;
		entryId = null;
	}

	public UIPenalty(GetPenaltySchema penalty) {
		this.penalty = penalty;
		this.unsavedPenalty = null;
		this.id = new ID(penalty.getId());
		// The run-result link is optional in the saved record and stays null when absent, while
		// the entry id is always wrapped.
		this.runResultId = penalty.getRunResultId() != null ? new ID(penalty.getRunResultId()) : null;
		this.entryId = new ID(penalty.getEntryId());
	}

	public UIPenalty(ID id, CreatePenaltySchema unsavedPenalty, ID runResultId, ID entryId) {
		this.penalty = null;
		this.unsavedPenalty = unsavedPenalty;
		this.id = id;
		this.runResultId = runResultId;
		this.entryId = entryId;
	}

	/**
	 * Copies both schemas and both links but not id, so this object keeps its own id while taking
	 * on new content.
	 */
	public void updateFrom(UIPenalty newPenalty) {
		penalty = newPenalty.penalty;
		unsavedPenalty = newPenalty.unsavedPenalty;
		runResultId = newPenalty.runResultId;
		entryId = newPenalty.entryId;
	}

	/**
	 * Pushes the current link ids into the held request and returns that same instance, not a
	 * copy; links that are null are left untouched in the request.
	 */
	public CreatePenaltySchema toCreate() {
		if (runResultId != null && runResultId.id != null) { unsavedPenalty.setRunResultId(runResultId.id); }
		if (entryId != null && entryId.id != null) { unsavedPenalty.setEntryId(entryId.id); }
		return unsavedPenalty;
	}

	/**
	 * Builds a fresh request from the saved record if present, otherwise from the pending one;
	 * entry and run-result ids come from this wrapper's fields, not the schema, and the result is
	 * null when neither schema is set.
	 */
	public UpdatePenaltySchema toUpdate() {
		if (penalty != null) {
			return new UpdatePenaltySchema()
					.durationMs(penalty.getDurationMs())
					.note(penalty.getNote())
					.type(penalty.getType())
					.eventId(penalty.getEventId())
					.entryId(entryId != null ? entryId.id : null)
					.runResultId(runResultId != null ? runResultId.id : null)
					;
		} else if (unsavedPenalty != null) {
			return new UpdatePenaltySchema()
					.durationMs(unsavedPenalty.getDurationMs())
					.note(unsavedPenalty.getNote())
					.type(unsavedPenalty.getType())
					.eventId(unsavedPenalty.getEventId())
					.entryId(entryId != null ? entryId.id : null)
					.runResultId(runResultId != null ? runResultId.id : null)
					;
		}
		return null;
	}

	public ID getId() {
		return id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	public ID getRunResultId() {
		return runResultId;
	}

	/**
	 * Writes the new link down into both schemas; passing null clears the link in each.
	 */
	public void setRunResultId(ID runResultId) {
		this.runResultId = runResultId;
		if (penalty != null) { penalty.setRunResultId(this.runResultId != null ? this.runResultId.id : null); }
		if (unsavedPenalty != null) { unsavedPenalty.setRunResultId(this.runResultId != null ? this.runResultId.id : null); }
	}

	public ID getEntryId() {
		return entryId;
	}

	public void setEntryId(ID entryId) {
		this.entryId = entryId;
		if (unsavedPenalty != null) { unsavedPenalty.setEntryId(this.entryId.id); }
	}

	/**
	 * Saved values win over pending ones; null only when neither schema is set or the value itself
	 * is null.
	 */
	public Integer getDurationMS() {
		if (penalty != null) { return penalty.getDurationMs(); }
		if (unsavedPenalty != null) { return unsavedPenalty.getDurationMs(); }
		return null;
	}

	public void setDurationMS(Integer durationMS) {
		if (penalty != null) { penalty.setDurationMs(durationMS); }
		if (unsavedPenalty != null) { unsavedPenalty.setDurationMs(durationMS); }
	}

	public String getType() {
		if (penalty != null) { return penalty.getType(); }
		if (unsavedPenalty != null) { return unsavedPenalty.getType(); }
		return null;
	}

	public String getNote() {
		if (penalty != null) { return penalty.getNote(); }
		if (unsavedPenalty != null) { return unsavedPenalty.getNote(); }
		return null;
	}

	public void setNote(String note) {
		if (penalty != null) { penalty.setNote(note); }
		if (unsavedPenalty != null) { unsavedPenalty.setNote(note); }
	}

	public String getWhen() {
		if (penalty != null) { return penalty.getWhen(); }
		if (unsavedPenalty != null) { return unsavedPenalty.getWhen(); }
		return null;
	}

	public void setWhen(String when) {
		if (penalty != null) { penalty.setWhen(when); }
		if (unsavedPenalty != null) { unsavedPenalty.setWhen(when); }
	}

	/**
	 * Calls type.equals, so penalties with a null type never match; the returned list is new and
	 * keeps input order.
	 */
	public static List<UIPenalty> filterType(List<UIPenalty> all, String type) {
		List<UIPenalty> result = new ArrayList<>(0);
		for (UIPenalty penalty : all) {
			if (type.equals(penalty.getType())) {
				result.add(penalty);
			}
		}
		return result;
	}

	/**
	 * Returns the first match in list order, or null when none matches.
	 */
	public static UIPenalty getOneByType(List<UIPenalty> all, String type) {
		for (UIPenalty penalty : all) {
			if (type.equals(penalty.getType())) {
				return penalty;
			}
		}
		return null;
	}

	/**
	 * Example: penalties of 2000 ms and 3000 ms where one has type "dnf" give " DNF" then " +"
	 * plus the formatted 5000 ms, and the final trim removes the leading space. Null durations are
	 * skipped, and a total of zero adds no time part, so an empty list yields "".
	 */
	public static String humanReadableFormat(List<UIPenalty> penalties) {
		int penaltyTotalMS = 0;
		StringBuilder sb = new StringBuilder();
		for (UIPenalty penalty : penalties) {
			if (penalty.getDurationMS() != null) {
				penaltyTotalMS += penalty.getDurationMS();
			}
			if ("dnf".equals(penalty.getType())) {
				sb.append(" DNF");
			}
		}
		if (penaltyTotalMS > 0) {
			String friendly = Durations.humanReadableFormat(penaltyTotalMS, Durations.Format.HMS);
			sb.append(" +").append(friendly);
		}
		return sb.toString().trim();
	}

	@Override
	public String toString() {
		return readableDuration();
	}

	public String readableDuration() {
		return Durations.humanReadableFormat(getDurationMS(), Durations.Format.HMS);
	}

	/**
	 * Produces the entry's names followed directly by "#number" or "(no number)", then a space and
	 * the duration; when the entry is not found the text is just a space and the duration.
	 */
	public String toReadable(EventState state) {
		String sb = "";
		UIEventEntry entry = state.getEntry(getEntryId());
		if (entry != null) {
			sb += entry.getNames(state);
			String number = entry.getVehicleNumberDisplay();
			if (number != null) {
				sb += "#" + number;
			} else {
				sb += "(no number)";
			}
		}
		sb += " " + readableDuration();
		return sb;
	}

}
