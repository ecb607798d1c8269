// Stand-in for the maker's generated API client, written from the program's calls.
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class QuestionSchema {
  @SerializedName("id") private Long id;
  @SerializedName("question") private String question;

  public Long getId() { return id; }
  public String getQuestion() { return question; }
}
