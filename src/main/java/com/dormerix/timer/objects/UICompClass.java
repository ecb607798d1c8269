/*
 * Wraps a competition class schema for display and delegates id and names to it. Equality and
 * hashing use only the id, so two wrappers around different schema objects with the same id count
 * as equal.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CompClassSchema;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UICompClass {

  @NotNull
  private final CompClassSchema compClass;

  public UICompClass(@NotNull CompClassSchema compClass) {
    this.compClass = compClass;
  }

  public Long getId() {
    return compClass.getId();
  }

  public String getNameShort() {
    return compClass.getNameShort();
  }

  public String getName() {
    return compClass.getName();
  }

  @Override
  public String toString() {
    // Renders the short name followed by the full name in parentheses, for example "ABC (Some
    // Class)".
    return compClass.getNameShort() + " (" + compClass.getName() + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UICompClass uicc = (UICompClass)o;
    return Objects.equals(getId(), uicc.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getId());
  }

}
