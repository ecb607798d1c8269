/*
 * Shows a table of how many entries, and how many paid entries, fall in each competition class,
 * optionally filtered by payment options. The constructor builds a CheckComboBox of the event's
 * payment options, the three table columns and a label row, then calls render with no filter.
 * render recounts from eventState.entries each time, replacing the table items and the total-paid
 * label. It runs once at construction and again on every change to the checked options.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.PaymentOptionsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;

public class EntryCountsWindow {

    private final EventState eventState;
    private final TableView<EntryCounts> table = new TableView<>();
    private final VBox topArea = new VBox(10);
    /**
     * Holds only the total-paid label, which render clears and rebuilds on each call.
     */
    private final HBox topStats = new HBox(3);

    public EntryCountsWindow(EventState eventState) {
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();

        BorderPane pane = new BorderPane();
        Scene scene = new Scene(pane, 860, 480);

        stage.setTitle("Sideways Data - Entry Counts - " + eventState.event);
        stage.setScene(scene);
        stage.show();

        PaymentOptionsProvider paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);

        CheckComboBox<PaymentSelectOption> paymentOptionSelect = new CheckComboBox<>();
        paymentOptionSelect.setTitle("Filter by payment options.");
        // Maps a payment option ID to its select option, so the converter's fromString can return
        // the same instance that is in the item list.
        Map<Long, PaymentSelectOption> idToSelectOption = new HashMap<>();

        for (EventPaymentOptionSchema schema : eventState.event.getPaymentOptions()) {
            // The display text is looked up by ID in the provider's paymentOptionText map, so the
            // wording matches the entry form's dropdown.
            PaymentSelectOption option = new PaymentSelectOption(paymentOptionsProvider.paymentOptionText.get(schema.getId()), schema);
            idToSelectOption.put(option.option.getId(), option);

            paymentOptionSelect.getItems().add(option);
        }

        paymentOptionSelect.setConverter(new StringConverter<>() {
            @Override
            public String toString(PaymentSelectOption paymentSelectOption) {
                return paymentSelectOption.display;
            }

            @Override
            public PaymentSelectOption fromString(String s) {
                // Turns display text back into an option in two steps: text to ID through the
                // provider, then ID to option through the map above.
                long id = paymentOptionsProvider.getIdFromText(s);
                return idToSelectOption.get(id);
            }
        });

        // The change details are ignored. Each change re-renders from the full list of checked
        // options.
        paymentOptionSelect.getCheckModel().getCheckedItems().addListener(new ListChangeListener<>() {
            @Override
            public void onChanged(Change<? extends PaymentSelectOption> change) {
                // Update the table entries.
                render(paymentOptionSelect.getCheckModel().getCheckedItems());
            }
        });

        Label selectLabel = new Label("Filter");
        HBox selectBox = new HBox(10, selectLabel, paymentOptionSelect);
        selectBox.setAlignment(Pos.CENTER);

        topStats.setAlignment(Pos.CENTER);

        selectBox.setPadding(new Insets(10));
        topStats.setPadding(new Insets(0, 0, 10, 0));
        topArea.getChildren().addAll(selectBox, topStats);
        pane.setTop(topArea);

        TableColumn<EntryCounts, String> compClassCol = new TableColumn<>("Class Name");
        compClassCol.setCellValueFactory(p -> {
            // The value is computed when the cell reads it, and no change event ever fires.
            // Updates therefore reach the table only through the new item list that render sets.
            return new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    UICompClass compClass = p.getValue().compClass; // comp class can be null, indicating the entry has no assigned comp class.

                    if (compClass == null) {
                        return "No class selected.";
                    }

                    return compClass.toString();
                }
            };
        });
        compClassCol.setMinWidth(200);

        TableColumn<EntryCounts, Integer> totalColumn = new TableColumn<>("Total Entries");
        totalColumn.setCellValueFactory(p -> {
            return new ObservableValueBase<Integer>() {
                @Override
                public Integer getValue() {
                    return p.getValue().total;
                }
            };
        });
        totalColumn.setMinWidth(100);

        TableColumn<EntryCounts, Integer> totalPaidColumn = new TableColumn<>("Paid Entries");
        totalPaidColumn.setCellValueFactory(p -> {
            return new ObservableValueBase<Integer>() {
                @Override
                public Integer getValue() {
                    return p.getValue().paid;
                }
            };
        });
        totalPaidColumn.setMinWidth(100);

        table.getColumns().addAll(compClassCol, totalColumn, totalPaidColumn);
        pane.setCenter(table);

        // Passing null behaves like an empty selection: no filter, and every entry is counted.
        render(null);
    }

    /**
     * Counts entries per class, keeping only entries that pass the payment filter. The results
     * become a list sorted by class short name, plus a bold total of paid entries.
     */
    private void render(ObservableList<PaymentSelectOption> selectedPaymentOptions) {
        int totalPaidEntries = 0;
        // The returned UICompClass is used as the map key. A HashMap allows a null key, so all
        // entries without a class gather into one row.
        Map<UICompClass, EntryCounts> compClassEntryCountsMap = new HashMap<>();

        for (UIEventEntry entry : eventState.entries) {

            // If the payment option filter is applied...
            boolean optionMatches = false;
            // For example, with only option ID 3 checked, an entry with option 3 is kept, while
            // entries with option 5 or none are skipped.
            if (selectedPaymentOptions != null && !selectedPaymentOptions.isEmpty()) {
                // Ignore all entries without a payment option.
                if (entry.getPaymentOptionId() == null) {
                    continue;
                }

                for (PaymentSelectOption option : selectedPaymentOptions) {
                    // Keep the entry if at least one of the payment options matches.
                    if (Objects.equals(option.option.getId(), entry.getPaymentOptionId())) {
                        optionMatches = true;
                        break;
                    }
                }
            } else {
                // No filtering, this entry matches.
                optionMatches = true;
            }

            if (!optionMatches) {
                continue;
            }

            UICompClass compClass = entry.getCompClass(eventState);
            EntryCounts counts = compClassEntryCountsMap.get(compClass);
            if (counts == null) {
                counts = new EntryCounts();
                counts.compClass = compClass;
                compClassEntryCountsMap.put(compClass, counts); // mapping of comp class => entry count for given comp class
            }

            // total counts every entry that passed the filter. paid counts only those marked paid,
            // and totalPaidEntries adds up the paid count over all rows.
            counts.total++;
            if (entry.isPaid()) {
                counts.paid++;
                totalPaidEntries++;
            }
        }

        ObservableList<EntryCounts> sortedTableItems = FXCollections.observableArrayList(compClassEntryCountsMap.values());
        sortedTableItems.sort((t1, t2) -> {
            // A missing class sorts as the empty string, so the "No class selected." row comes
            // before any class whose short name is not empty.
            String t1ClassName = t1.compClass != null ? t1.compClass.getNameShort() : "";
            String t2ClassName = t2.compClass != null ? t2.compClass.getNameShort() : "";

            return t1ClassName.compareTo(t2ClassName);
        });

        // The whole item list is replaced, so rows for classes no longer matched by the filter
        // disappear.
        table.setItems(sortedTableItems);

        // Clearing first keeps a single label instead of adding a new one on each render.
        topStats.getChildren().clear();

        Label paidEntriesLabel = new Label("Total Paid Entries: " + totalPaidEntries);
        paidEntriesLabel.setStyle("-fx-font-weight: bold");
        topStats.getChildren().add(paidEntriesLabel);
    }

    /**
     * Mutable per-class tally, filled during one render and then shown as one table row.
     */
    private static class EntryCounts {
        int paid;
        int total;
        UICompClass compClass;
    }

    /**
     * Pairs the shown text with the payment option schema. The converter displays only the text,
     * and filtering compares the schema's ID.
     */
    private record PaymentSelectOption(String display, EventPaymentOptionSchema option) {
    }
}
