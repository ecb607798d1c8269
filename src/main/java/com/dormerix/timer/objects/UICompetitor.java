/*
 * Presents a competitor that either came from the server or is still unsaved, and reads the name
 * from whichever schema is set. The id is fixed at construction and alone drives equality and
 * hashing. That lets updateFrom swap the underlying data without disturbing lookups keyed by id in
 * the event state maps.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateCompetitorSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.Objects;

public class UICompetitor {

  private GetCompetitorSchema competitor;
  private CreateCompetitorSchema unsavedCompetitor;

  private final ID id;

  private UICompetitor() {
    competitor = null;
    unsavedCompetitor = null;
    id = null;
  }

  public UICompetitor(GetCompetitorSchema competitor) {
    this.competitor = competitor;
    this.unsavedCompetitor = null;
    // A saved competitor's id is built from its schema id, while unsaved ones receive theirs from
    // the caller.
    this.id = new ID(competitor.getId());
  }

  public UICompetitor(CreateCompetitorSchema unsavedCompetitor, ID id) {
    this.competitor = null;
    this.unsavedCompetitor = unsavedCompetitor;
    this.id = id;
  }

  /**
   * Copies both schema references but keeps this object's own id, so equality and its place in
   * maps stay unchanged.
   */
  public void updateFrom(UICompetitor competitor) {
    this.competitor = competitor.competitor;
    this.unsavedCompetitor = competitor.unsavedCompetitor;
  }

  public static UICompetitor getById(EventState state, ID id) {
    return state.competitorsById.get(id);
  }

  public ID getId() {
    return id;
  }

  public List<UIVehicle> getVehicles(EventState state) {
    return state.vehiclesByCompetitor.get(id);
  }

  /**
   * The saved schema wins when both are set, and the result is null when neither is.
   */
  public String getName() {
    if (competitor != null) return competitor.getName();
    if (unsavedCompetitor != null) return unsavedCompetitor.getName();
    return null;
  }

  @Override
  public String toString() {
    String name = getName();
    if (name == null) name = "";
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UICompetitor competitor = (UICompetitor)o;
    return Objects.equals(id, competitor.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
