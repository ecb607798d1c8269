/*
 * Records one pending data change as a type plus the UI object it applies to, and queues it on an
 * EventState. Each static factory builds an event with a single payload field set to match its
 * AppEventType and hands it to state.addDataEvent, so callers never hold the event themselves.
 * toReadable later turns a queued event into a label by reading the payload field that matches the
 * type. AppStateUploadRequest relies on the same type-to-field pairing to choose an upload job.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.Objects;

/**
 * AppEvent stores everything about a change to the state to be either saved or posted back to the server.
 * 
 * The AppEvent has an AppEventType to communicate what it is trying to do, together with the object
 * that the change applies to.
 *
 */
public class AppEvent {
	/**
	 * Set by every factory; the public no-arg constructor leaves it null, and then toReadable and
	 * the upload switch throw NullPointerException.
	 */
	public AppEventType type;
	/**
	 * The factories set only the payload field that matches type; the other three stay null.
	 */
	public UIPenalty uiPenalty;
	public UIRunResult uiRunResult;
	public UIEventEntry uiEventEntry;
	public UIVehicle uiVehicle;

	/**
	 * Leaves every field null; a caller using it must set type and the matching payload field
	 * before the event is read.
	 */
	public AppEvent(){
	}
	
	private AppEvent(AppEventType type)
	{
		this.type = type;
	}
	
	 /**
	  * Queues an AddPenalty event; each factory below follows the same build-then-addDataEvent
	  * steps and differs only in the type and in which field carries the object.
	  */
	 public static void newPenalty(EventState state, UIPenalty penalty) {
		 AppEvent appEvent = new AppEvent(AppEventType.AddPenalty);
		 appEvent.uiPenalty = penalty;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void editPenalty(EventState state, UIPenalty penalty) {
		 AppEvent appEvent = new AppEvent(AppEventType.EditPenalty);
		 appEvent.uiPenalty = penalty;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void deletePenalty(EventState state, UIPenalty penalty) {
		 AppEvent appEvent = new AppEvent(AppEventType.DeletePenalty);
		 appEvent.uiPenalty = penalty;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void newRunResult(EventState state, UIRunResult runResult) {
		 AppEvent appEvent = new AppEvent(AppEventType.AddRunResult);
		 appEvent.uiRunResult = runResult;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void deleteRunResult(EventState state, UIRunResult runResult) {
		 AppEvent appEvent = new AppEvent(AppEventType.DeleteRunResult);
		 appEvent.uiRunResult = runResult;
		 state.addDataEvent(appEvent);
	 }

	 
	 public static void editRunResult(EventState state, UIRunResult runResult) {
		 AppEvent appEvent = new AppEvent(AppEventType.EditRunResult);
		 appEvent.uiRunResult = runResult;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void newEventEntry(EventState state, UIEventEntry entry) {
		 AppEvent appEvent = new AppEvent(AppEventType.AddEntry);
		 appEvent.uiEventEntry = entry;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void deleteEventEntry(EventState state, UIEventEntry entry) {
		 AppEvent appEvent = new AppEvent(AppEventType.DeleteEntry);
		 appEvent.uiEventEntry = entry;
		 state.addDataEvent(appEvent);
	 }

	 
	 public static void editEventEntry(EventState state, UIEventEntry entry) {
		 AppEvent appEvent = new AppEvent(AppEventType.EditEntry);
		 appEvent.uiEventEntry = entry;
		 state.addDataEvent(appEvent);
	 }
	 
	 public static void addVehicle(EventState state, UIVehicle vehicle) {
		 AppEvent appEvent = new AppEvent(AppEventType.AddVehicle);
		 appEvent.uiVehicle = vehicle;
		 state.addDataEvent(appEvent);
	 }
	 public static void editVehicle(EventState state, UIVehicle vehicle) {
		 AppEvent appEvent = new AppEvent(AppEventType.EditVehicle);
		 appEvent.uiVehicle = vehicle;
		 state.addDataEvent(appEvent);
	 }
	 
	 public void save() {
		 
	 }
	 
	 public void isSaved() {
		 
	 }
	 
	 public void isSaving() {
		 
	 }
	 
	 
	 /**
	  * Returns a relatively userfriendly way to describe the action being taken. 
	  */
	 public String toReadable(EventState state) {
		 // requireNonNull makes a missing type throw before any branch runs; each branch then
		 // dereferences only the payload field its type uses, so an event whose matching field is
		 // null throws as well.
		 switch(Objects.requireNonNull(type)) {
		case AddEntry:
			return "Add Entry:" + uiEventEntry.toReadable(state);
		case AddPenalty:
			return "Add Penalty:" + uiPenalty.toReadable(state);
		case AddRunResult:
			return "Add Run Result:" + uiRunResult.toReadable(state);
		case AddVehicle:
			// Vehicles are described with toString rather than toReadable(state), so the state is
			// not consulted for them.
			return "Add Vehicle:" + uiVehicle.toString();
		case DeleteEntry:
			return "Delete Entry:" + uiEventEntry.toReadable(state);
		case DeletePenalty:
			return "Delete Penalty:" + uiPenalty.toReadable(state);
		case DeleteRunResult:
			return "Delete Run Result:" + uiRunResult.toReadable(state);
		case EditEntry:
			return "Update Entry:" + uiEventEntry.toReadable(state);
		case EditPenalty:
			return "Edit Penalty:" + uiPenalty.toReadable(state);
		case EditRunResult:
			return "Update Run Result:" + uiRunResult.toReadable(state);
		case EditVehicle:
			return "Edit Vehicle:" + uiVehicle.toString();
		// Every current AppEventType constant has a case above, so this branch is reached only if
		// a constant is added without its own label.
		default:
			return "Missing text definition.";
		 
		 }
	 }
	
	
	/**
	 * Eleven kinds of change; vehicles have add and edit but no delete.
	 */
	public enum AppEventType{
		 AddPenalty,
		 EditPenalty,
		 DeletePenalty,
		 AddRunResult,
		 DeleteRunResult,
		 EditRunResult,
		 AddEntry,
		 DeleteEntry,
		 EditEntry,
		 AddVehicle,
		 EditVehicle
	}
}
