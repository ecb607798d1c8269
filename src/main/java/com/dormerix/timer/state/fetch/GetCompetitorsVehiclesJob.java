/*
 * Fetches vehicles for each distinct non-local competitor in the request and gathers them in a map
 * keyed by competitor ID. One GetCompetitorVehiclesJob per competitor is linked into a chain
 * through next, and only the first is started. Each child's done handler updates the shared
 * counters and progress and stores any non-null list. The handler of the last child created
 * resolves this job with the map. With no competitors, the job resolves immediately with an empty
 * map.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetCompetitorsVehiclesJob
    extends RequestJob<AppStateFetchRequest, Map<ID, List<UIVehicle>>> {
  GetCompetitorVehiclesJob root = null;
  int jobCount = 0;
  int jobsDone = 0;

  public GetCompetitorsVehiclesJob(AppStateFetchRequest request) {
    super("competitors vehicles", request);
  }

  @Override
  public GetCompetitorsVehiclesJob execute() {
    try {
      // Unique competitor ids
      final Set<Long> competitorIds = new HashSet<>();
      if (request.competitors != null) {
        for (UICompetitor competitor : request.competitors) {
          if (!competitor.getId().isLocal()) {
            competitorIds.add(competitor.getId().id);
          }
        }
      }

      GetCompetitorVehiclesJob last = null;
      jobCount = competitorIds.size();
      HashMap<ID, List<UIVehicle>> result = new HashMap<>();

      Iterator<Long> iterator = competitorIds.iterator();
      while (iterator.hasNext()) {
        final long competitorId = iterator.next();
        GetCompetitorVehiclesJob job =
            new GetCompetitorVehiclesJob(this.request, competitorId);
        // This is checked after next(), so it is true only for the final id. That job's handler
        // resolves this job.
        final boolean done = !iterator.hasNext();
        job.setOnDone(
            r -> {
              jobsDone++;
              this.setProgress(((float) jobsDone / jobCount) * 100f);
              if (r.result != null) {
                // A new ID is built from the long to use as the key. A competitor whose lookup
                // returned no list gets no entry at all.
                result.put(new ID(competitorId), r.result);
              }
              if (done) {
                sendMessage(
                    String.format(
                        "Done getting vehicles (%s)...", result.size()));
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
    // True once every child has reported. With zero children it is true immediately, because both
    // counters are 0.
    return jobsDone == jobCount;
  }
}
