// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class EntryAttributeSchema {
  @SerializedName("question_id") private Long questionId;
  @SerializedName("value") private String value;

  public Long getQuestionId() { return questionId; }
  public void setQuestionId(Long questionId) { this.questionId = questionId; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
