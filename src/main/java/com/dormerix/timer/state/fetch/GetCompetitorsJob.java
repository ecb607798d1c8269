/*
 * Collects the distinct, server-backed drivers of the request's entries and fetches each one with
 * a GetCompetitorJob. The jobs are linked into a chain with next, and only the first is started.
 * Each job's done handler increments the shared counters, updates progress and adds any non-null
 * competitor to a shared list. The handler of the job created last resolves this job with that
 * list. When there is nothing to fetch, the job resolves at once with an empty list.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetCompetitorsJob
    extends RequestJob<AppStateFetchRequest, List<UICompetitor>> {
  /**
   * First job in the chain. It stays null when there is nothing to fetch.
   */
  GetCompetitorJob root = null;
  /**
   * jobCount is fixed before any job starts. jobsDone grows once per finished child and drives
   * both progress and isDone.
   */
  int jobCount = 0;
  int jobsDone = 0;

  public GetCompetitorsJob(AppStateFetchRequest request) {
    super("competitors", request);
  }

  @Override
  public GetCompetitorsJob execute() {
    try {
      // Unique competitors
      final Set<ID> competitorIds = new HashSet<>();
      // Entries without a resolvable driver, and drivers with local ids, are skipped. The set
      // keeps each id once even when a driver has several entries.
      if (request.entries != null) {
        for (UIEventEntry entry : request.entries) {
          if (entry.getDriver(this.request.state) != null) {
            ID id = entry.getDriver(this.request.state).getId();
            if (!id.isLocal()) {
              competitorIds.add(id);
            }
          }
        }
      }

      GetCompetitorJob last = null;
      jobCount = competitorIds.size();
      ArrayList<UICompetitor> result = new ArrayList<>(competitorIds.size());

      int i = 0;
      for (ID competitorId : competitorIds) {
        // Marks the last id in iteration order; for three ids it is the one seen when i == 2. That
        // job's handler is the one that resolves this job.
        final boolean done = i == competitorIds.size() - 1;
        i++;
        GetCompetitorJob job =
            new GetCompetitorJob(this.request, competitorId);
        job.setOnDone(
            r -> {
              jobsDone++;
              // Progress is the share of children finished. For example, 3 of 4 gives 75%.
              this.setProgress(((float) jobsDone / jobCount) * 100f);
              if (r.result != null) {
                result.add(r.result);
              }
              if (done) {
                sendMessage(
                    String.format(
                        "Done getting event competitors (%s)...",
                        result.size()));
                this.resolve(new RequestJobResult<>(true, result));
              }
            });
        if (last == null) {
          root = job;
        } else {
          last.next(job);
        }
        last = job;
      }
      if (root != null) {
        root.timeAndExecute();
      } else {
        this.setProgress(100f);
        this.resolve(new RequestJobResult<>(true, result));
      }
    } catch (Throwable t) {
      t.printStackTrace();
      this.reject();
    }

    return this;
  }

  @Override
  public boolean isDone() {
    // With no children both counters are 0, so the job reports done straight away.
    return jobsDone == jobCount;
  }
}
