/*
 * Pushes every unsaved change in an EventState to the server as a chain of upload jobs, one per
 * AppEvent, and tracks the outcome in a Status. upload turns each event into a job, links the jobs
 * in event order and starts the first. Each job's onDone runs on the JavaFX application thread; it
 * marks its event saved on success, records FAILED on error, and only the last job decides between
 * complete and handleFailed. Progress, messages, success and failure go to the static observers
 * list, which all instances share.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.upload.AddEventEntryJob;
import com.dormerix.timer.state.upload.AddPenaltyJob;
import com.dormerix.timer.state.upload.AddRunResultJob;
import com.dormerix.timer.state.upload.AddVehicleJob;
import com.dormerix.timer.state.upload.DeleteEventEntryJob;
import com.dormerix.timer.state.upload.DeletePenaltyJob;
import com.dormerix.timer.state.upload.DeleteRunResultJob;
import com.dormerix.timer.state.upload.EditEventEntryJob;
import com.dormerix.timer.state.upload.EditPenaltyJob;
import com.dormerix.timer.state.upload.EditRunResultJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

public class AppStateUploadRequest implements SyncRequestContext {
	/**
	 * PENDING until upload sets STARTED, then SUCCESS, FAILED or CANCELLED; failure handling never
	 * overwrites CANCELLED.
	 */
	private Status status;
	
	
	public final EventState state;

	/**
	 * Static, so registered observers get callbacks from every upload request, not from one
	 * instance.
	 */
	public static final List<AppRequestCallback> observers = new ArrayList<>(0);
	private RequestJob<AppStateUploadRequest, ?> rootJob = null;
	private RequestJob<AppStateUploadRequest, ?> lastJob = null;
	private float progress;
	private final List<String> messages = new ArrayList<>(0);
	
	public AppStateUploadRequest(EventState state) {
		this.state = state;
		status = Status.PENDING;
	}
	
	public void upload() {
		status = Status.STARTED;

		RequestJob<AppStateUploadRequest, ?> prevJob = null;
		
		// Jobs are chained in list order, so changes reach the server in the order they were
		// queued.
		List<AppEvent> events = this.state.getUnsavedDataEvents();
		for(int i = 0; i < events.size(); i++) {
			AppEvent event = events.get(i);	
			
			RequestJob<AppStateUploadRequest, ?> job = createUploadJobFromEvent(event);
			
			//If an unknown event type is encountered the job will be null.
			if(job != null) {
				job.setOnDone(result ->{
					// The handler body runs on the JavaFX application thread, so the saved flag
					// and status change happen there.
					Platform.runLater( () -> {
						if(result.success) {
							this.state.setEventSaved(event);
							// Example: events [AddEntry, EditVehicle, AddPenalty] give two jobs;
							// if the entry job fails, status becomes FAILED, and when the penalty
							// job, which is lastJob, then succeeds, failure is reported instead of
							// success.
							if(job == this.lastJob && status == Status.FAILED) {
								this.handleFailed(); // an earlier change failed
							}else if(job == this.lastJob) {
								complete();
							}
						}else {		
							// A cancelled request keeps CANCELLED instead of becoming FAILED.
							if(!this.isCancelled()) {
								status = Status.FAILED;
							}
							if(job == this.lastJob) {
								this.handleFailed();
							}
						}
						this.recalculateBroadcastProgress();
					});
			    });
					
				if(this.rootJob == null) {
					this.rootJob = job;
				}
				
				if(prevJob != null) {
					prevJob.next(job);
				}
				prevJob = job;
			}
		}
		
		//The last job, not the last event, completes the request: some events have no job.
		this.lastJob = prevJob;

		//If there are no events to submit then complete immediately.
		if (this.rootJob != null) {
			// Only the first job is started here; the rest follow through the next links.
			this.rootJob.timeAndExecute();
		}
		else {
			// With no jobs, success is reported at once, unless the request was cancelled first.
			this.complete();
		}
	}
	
	
	
	private RequestJob<AppStateUploadRequest, ?> createUploadJobFromEvent(AppEvent event){
		// requireNonNull throws for an event with no type. EditVehicle shares the default branch,
		// so it is logged and yields null, and that event is left out of the chain.
		switch(Objects.requireNonNull(event.type)) {
		case AddEntry:
            return new AddEventEntryJob(this, event.uiEventEntry);
		case AddPenalty:
            return new AddPenaltyJob(this, event.uiPenalty);
		case AddRunResult:
            return new AddRunResultJob(this, event.uiRunResult);
		case AddVehicle:
			return new AddVehicleJob(this, event.uiVehicle);
		case DeleteEntry:
            return new DeleteEventEntryJob(this, event.uiEventEntry);
		case DeletePenalty:
            return new DeletePenaltyJob(this, event.uiPenalty);
		case DeleteRunResult:
            return new DeleteRunResultJob(this, event.uiRunResult);
		case EditEntry:
            return new EditEventEntryJob(this, event.uiEventEntry);
		case EditPenalty:
            return new EditPenaltyJob(this, event.uiPenalty);
		case EditRunResult:
            return new EditRunResultJob(this, event.uiRunResult);
		case EditVehicle:
		default:
			Logger.log(this.getClass().getName(), "ERROR: Not sure how to upload " + event.type);
			return null;
		}
	}
	
	public Status getStatus() {
		return this.status;
	}
	
	public float getProgress() {
		return this.progress;
	}
	
	public List<String> getProgressMessages(){
		// Returns the live list, which sendMessage appends to on the JavaFX thread.
		return this.messages;
	}
    
	private void complete() {
		// A cancelled request is reported to observers as failed, and status stays CANCELLED
		// because handleFailed leaves it unchanged.
		if(this.status.equals(Status.CANCELLED)) {
			this.handleFailed(); // a cancelled upload did not succeed
			return;
		}
        this.status = Status.SUCCESS;
        Platform.runLater( ()-> {
        	for(AppRequestCallback observer: AppStateUploadRequest.observers) {
        		observer.success();
        	}
        });
    
    }

	@Override
	public void recalculateBroadcastProgress() {
		if(this.status.equals(Status.CANCELLED)) {
			return;
		}
		
        // Reads rootJob, which stays null when no event produced a job.
        this.progress = this.rootJob.getAllProgress();
        System.out.println("Progress " + this.progress);
        
        Platform.runLater( () -> {
        	for(AppRequestCallback observer: AppStateUploadRequest.observers) {
        		observer.setProgress(this.progress);
        	}
        });

	}

	@Override
	public void sendMessage(String message) {
		if(this.status.equals(Status.CANCELLED)) {
			return;
		}
		
		Platform.runLater(() -> {
			// The message is recorded on the JavaFX thread before observers are told, so
			// getProgressMessages includes it by the time they run.
			this.messages.add(message);
			for(AppRequestCallback observer: AppStateUploadRequest.observers) {
				observer.sendMessage(message);
			}
		});
		
	}

	@Override
	public void handleFailed() {
		if(!this.status.equals(Status.CANCELLED)) {
			this.status = Status.FAILED;
		}
		
		Platform.runLater(() -> {
			for(AppRequestCallback observer: AppStateUploadRequest.observers) {
				observer.failed();
			}
		});		
	}

	

	public enum Status{
		PENDING,
		STARTED, 
		FAILED,
		SUCCESS,
		CANCELLED
    }

	public void cancel() {
		// Only sets the flag: later progress and message broadcasts are dropped, and a later
		// complete reports failure.
		this.status = Status.CANCELLED;
		
	}

	public boolean isInProgress() {
		return this.status.equals(Status.STARTED);
	}

	@Override
	public boolean isCancelled() {
		return this.status == Status.CANCELLED;
	}

}
