// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EventTypeSchema {
  @SerializedName("name") private String name;
  @SerializedName("name_short") private String nameShort;
  @SerializedName("classes") private List<CompClassSchema> classes = new ArrayList<>();
  @SerializedName("modifiers") private List<ClassModifierSchema> modifiers = new ArrayList<>();
  @SerializedName("default_questions") private List<QuestionSchema> defaultQuestions = new ArrayList<>();
  @SerializedName("allows_co_driver") private Boolean allowsCoDriver;
  @SerializedName("run_result_format") private String runResultFormat;
  @SerializedName("no_time_means_slowest_in_class") private Boolean noTimeMeansSlowestInClass;
  @SerializedName("time_mod_ms_missing_time") private Integer timeModMsMissingTime;
  @SerializedName("scoring_dnf_penalty_seconds") private Integer scoringDnfPenaltySeconds;
  @SerializedName("scoring_dnf_use_slowest_time_in_class") private Boolean scoringDnfUseSlowestTimeInClass;
  @SerializedName("scoring_type") private String scoringType;
  @SerializedName("score_by_most_common_run_count") private Boolean scoreByMostCommonRunCount;
  @SerializedName("scoring_cones_penalty_seconds") private Integer scoringConesPenaltySeconds;
  @SerializedName("scoring_cones_prompt_note") private Boolean scoringConesPromptNote;
  @SerializedName("scoring_cones_gate_seconds") private Integer scoringConesGateSeconds;
  @SerializedName("scoring_enable_cones") private Boolean scoringEnableCones;

  public String getName() { return name; }
  public String getNameShort() { return nameShort; }
  public List<CompClassSchema> getClasses() { return classes; }
  public List<ClassModifierSchema> getModifiers() { return modifiers; }
  public List<QuestionSchema> getDefaultQuestions() { return defaultQuestions; }
  public Boolean getAllowsCoDriver() { return allowsCoDriver; }
  public String getRunResultFormat() { return runResultFormat; }
  public Boolean getNoTimeMeansSlowestInClass() { return noTimeMeansSlowestInClass; }
  public Integer getTimeModMsMissingTime() { return timeModMsMissingTime; }
  public Integer getScoringDnfPenaltySeconds() { return scoringDnfPenaltySeconds; }
  public Boolean getScoringDnfUseSlowestTimeInClass() { return scoringDnfUseSlowestTimeInClass; }
  public String getScoringType() { return scoringType; }
  public Boolean getScoreByMostCommonRunCount() { return scoreByMostCommonRunCount; }
  public Integer getScoringConesPenaltySeconds() { return scoringConesPenaltySeconds; }
  public Boolean getScoringConesPromptNote() { return scoringConesPromptNote; }
  public Integer getScoringConesGateSeconds() { return scoringConesGateSeconds; }
  public Boolean getScoringEnableCones() { return scoringEnableCones; }
}
