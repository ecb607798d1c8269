/*
 * Opens a window that splits an event's entries into run groups by competition class and shows
 * them as a tree of groups with per-class counts. The user types a maximum group size and presses
 * Enter or Apply. Each time, render rebuilds the whole tree from eventState.entries. The
 * constructor calls it once with no limit. render packs whole classes greedily into groups, in the
 * order set by compareClasses and getClassPriority, so a class is never split across groups. A
 * total entry count is shown above the table.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class RunGroupsWindow {
  private final EventState eventState;

  /**
   * Each row holds a TreeNodeData. render replaces the root outright instead of editing the
   * existing tree.
   */
  private final TreeTableView<TreeNodeData> treeTable = new TreeTableView<>();
  private final VBox topArea = new VBox(10.0);
  /**
   * Holds only the statistics label. render clears it and adds a fresh label, so repeated renders
   * never stack labels.
   */
  private final HBox topStats = new HBox(3.0);

  public RunGroupsWindow(EventState eventState) {
    this.eventState = eventState;

    // Setup the stage and root layout
    Stage stage = StageProvider.createStage();
    BorderPane root = new BorderPane();
    Scene scene = new Scene(root, 860, 480);
    stage.setTitle("Sideways Data - Run Groups - " + eventState.event.toString());
    stage.setScene(scene);
    stage.show();

    // Create split controls
    Label splitLabel = new Label("Max Entries Per Group:");
    TextField splitInput = new TextField();
    splitInput.setPromptText("Enter a number");
    splitInput.setMaxWidth(100);

    // Pressing Enter in the input triggers a re-render
    splitInput.setOnAction(e -> render(splitInput.getText()));

    Button splitButton = new Button("Apply");
    // Apply does the same as Enter. Both pass the raw text, so parsing and fallback happen in
    // parseMaxEntries.
    splitButton.setOnAction(e -> render(splitInput.getText()));

    // Add a horizontal box to hold split controls
    HBox splitControlsBox = new HBox(10.0, splitLabel, splitInput, splitButton);
    splitControlsBox.setAlignment(Pos.CENTER);
    splitControlsBox.setPadding(new Insets(10));

    // Add additional spacing at the top for statistics
    topStats.setAlignment(Pos.CENTER);
    topArea.getChildren().addAll(splitControlsBox, topStats);
    topStats.setPadding(new Insets(0, 0, 10, 0));

    root.setTop(topArea);

    // Set up the TreeTableView
    setupTreeTable();
    root.setCenter(treeTable);

    // Render with no initial split
    render(null);
  }

  private void setupTreeTable() {
    TreeTableColumn<TreeNodeData, String> groupColumn = new TreeTableColumn<>("Group / Class");
    groupColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().nameProperty());
    groupColumn.setPrefWidth(300);

    TreeTableColumn<TreeNodeData, Integer> countColumn = new TreeTableColumn<>("Count");
    // asObject turns the Number-typed IntegerProperty into an ObservableValue<Integer>, which the
    // Integer column needs.
    countColumn.setCellValueFactory(cellData -> cellData.getValue().getValue().countProperty().asObject());
    countColumn.setPrefWidth(100);

    treeTable.getColumns().addAll(groupColumn, countColumn);
  }

  private void render(String splitSizeText) {
    // Null, blank or non-numeric text gives Integer.MAX_VALUE, so every class fits into one group.
    int splitSize = parseMaxEntries(splitSizeText);

    // Keys are compared by the number after "Group ", so "Group 10" sorts after "Group 2" rather
    // than before it as string order would. This keeps groups in the order they were created. A
    // key without a number maps to Integer.MAX_VALUE.
    Map<String, List<UIEventEntry>> groupedData = new TreeMap<>(Comparator.comparingInt(a -> {
      try {
        return Integer.parseInt(a.replace("Group ", "").trim());
      } catch (NumberFormatException e) {
        return Integer.MAX_VALUE; // Handle invalid numbers
      }
    }));

    int groupCounter = 1;
    List<UIEventEntry> currentGroup = new ArrayList<>();
    int currentGroupSize = 0;

    // Sort entries by class
    List<UIEventEntry> remainingEntries = new ArrayList<>(eventState.entries);
    // Sorting places each class's entries together, in priority order. Entries with no class sort
    // last and are then skipped.
    remainingEntries.sort(Comparator.comparing(
            entry -> entry.getCompClass(eventState),
            Comparator.nullsLast(this::compareClasses)
    ));

    // Iterates a copy because remainingEntries shrinks inside the loop. Once a class has been
    // taken, its later entries find countForClass of 0 and add nothing, so each class is really
    // handled at its first entry.
    for (UIEventEntry entry : new ArrayList<>(remainingEntries)) {

      UICompClass compClass = entry.getCompClass(eventState);
      // Entries without a class are left out of every group, but they still count in the Total
      // Entries label.
      if (compClass == null) {
        continue;
      }

      int countForClass = (int) remainingEntries.stream()
              .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
              .count();

      // Example with splitSize 10 and sorted classes A=4, B=5, C=3, D=12. A and B make 9. Adding C
      // would make 12, so Group 1 (A, B) is closed and C starts a new group. D is over 10 by
      // itself, so Group 2 (C) is closed and D becomes Group 3 alone.
      if (currentGroupSize + countForClass > splitSize || countForClass > splitSize) {
        if (!currentGroup.isEmpty()) {
          // The list is copied because currentGroup is cleared and reused right after.
          groupedData.put("Group " + groupCounter++, new ArrayList<>(currentGroup));
          currentGroup.clear();
          currentGroupSize = 0;
        }

        // A class larger than the limit is never split. It becomes one oversized group of its own.
        if (countForClass > splitSize) {
          List<UIEventEntry> classEntries = remainingEntries.stream()
                  .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
                  .collect(Collectors.toList());
          groupedData.put("Group " + groupCounter++, classEntries);
          // Removing the class stops its remaining entries from being counted or added again.
          remainingEntries.removeAll(classEntries);
          continue;
        }
      }

      List<UIEventEntry> classEntries = remainingEntries.stream()
              .filter(e -> Objects.equals(e.getCompClass(eventState), compClass))
              .collect(Collectors.toList());
      currentGroup.addAll(classEntries);
      currentGroupSize += countForClass;
      remainingEntries.removeAll(classEntries);
    }

    // Stores the last, partly filled group. No copy is needed because the list is not reused.
    if (!currentGroup.isEmpty()) {
      groupedData.put("Group " + groupCounter++, currentGroup);
    }

    // The root's count is the number of groups, while each group node's count is its number of
    // entries.
    TreeItem<TreeNodeData> root = new TreeItem<>(new TreeNodeData("Run Groups", groupedData.size()));
    root.setExpanded(true);

    groupedData.forEach((group, entries) -> {
      TreeItem<TreeNodeData> groupNode = new TreeItem<>(new TreeNodeData(group, entries.size()));
      groupNode.setExpanded(true);

      // groupingBy builds a HashMap, so the class rows under a group come in no set order, unlike
      // the groups themselves. Classes that share a short name are merged into one row.
      Map<String, Long> classCountMap = entries.stream()
              .filter(e -> (e.getCompClass(eventState)) != null)
              .collect(Collectors.groupingBy(e -> e.getCompClass(eventState).getNameShort(), Collectors.counting()));

      classCountMap.forEach((className, count) -> {
        TreeItem<TreeNodeData> classNode = new TreeItem<>(new TreeNodeData(className, count.intValue()));
        groupNode.getChildren().add(classNode);
      });

      root.getChildren().add(groupNode);
    });

    treeTable.setRoot(root);

    // Update statistics at the top
    topStats.getChildren().clear();
    Label statsLabel = new Label("Total Entries: " + eventState.entries.size());
    statsLabel.setStyle("-fx-font-weight: bold");
    topStats.getChildren().add(statsLabel);
  }

  /**
   * Orders by getClassPriority, lowest first, then alphabetically by short name when priorities
   * match. render never passes null here, because nullsLast handles null classes before this is
   * called.
   */
  private int compareClasses(UICompClass a, UICompClass b) {
    if (a == null || b == null) return 0;
    int priorityA = getClassPriority(a.getNameShort());
    int priorityB = getClassPriority(b.getNameShort());
    if (priorityA != priorityB) return Integer.compare(priorityA, priorityB);
    return a.getNameShort().compareTo(b.getNameShort());
  }

  /**
   * Priority adds a suffix rank to a prefix offset. The suffix rank is 0 for F, R or 2, 10 for
   * SxS, and 1 otherwise. The prefix offset is 0 for S, 1 for P and 2 for M. For example "SF"
   * gives 0, "PR" gives 1, "M" gives 3 and "PSxS" gives 11. A code starting with none of these
   * letters gets Integer.MAX_VALUE and sorts after every known code.
   */
  private int getClassPriority(String classCode) {
    int priority = 1;

    if (classCode.endsWith("SxS")) priority = 10;
    else if (classCode.endsWith("F") || classCode.endsWith("R") || classCode.endsWith("2")) priority = 0;

    if (classCode.startsWith("S")) return priority;
    else if (classCode.startsWith("P")) return priority + 1;
    else if (classCode.startsWith("M")) return priority + 2;

    return Integer.MAX_VALUE; // For unknown classes
  }

  /**
   * Integer.parseInt throws NumberFormatException for null, for non-digits and for surrounding
   * spaces, so all such input means no limit. A value of zero puts each class in its own group.
   */
  private int parseMaxEntries(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }

  // Wrapper class for TreeTableView data
  private static class TreeNodeData {
    /**
     * Both fields are JavaFX properties, so the cell value factories can return them directly.
     */
    private final SimpleStringProperty name;
    private final SimpleIntegerProperty count;

    public TreeNodeData(String name, int count) {
      this.name = new SimpleStringProperty(name);
      this.count = new SimpleIntegerProperty(count);
    }

    public SimpleStringProperty nameProperty() {
      return name;
    }

    public SimpleIntegerProperty countProperty() {
      return count;
    }
  }
}
