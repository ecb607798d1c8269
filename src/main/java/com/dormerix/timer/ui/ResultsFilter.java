/*
 * Builds a row of controls bound to a TimingTableConfig: a day picker, check boxes for display
 * options, and one box per modifier type of the event. The day picker lists every day from the
 * event's start to its end. Each control writes its value straight into the shared config and then
 * calls onChange. The listener therefore gets no value and must re-read the config.
 */
package com.dormerix.timer.ui;

import com.dormerix.model.ClassModifierSchema;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.state.EventState;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * The results options (the desktop counterpart of the on-site server's form). Each change updates the config, then calls onChange.
 */
public class ResultsFilter extends FlowPane {

    /**
     * Called after every change, by the day picker and by every check box.
     */
    private final EmptyCallback onChange;

    public ResultsFilter(TimingTableConfig config, EventState eventState, EmptyCallback onChange) {
        super(10, 5);
        this.onChange = onChange;
        setAlignment(Pos.CENTER_LEFT);

        ComboBox<TimesFilter.DayOption> dayComboBox = new ComboBox<>();
        TimesFilter.DayOption allOption = new TimesFilter.DayOption("All Days");
        dayComboBox.getItems().add(allOption);
        dayComboBox.setValue(allOption);
        // The config's chosen day as yyyy-MM-dd text, compared below with each option's display
        // text to preselect it; null leaves All Days selected.
        String selectedDay = config.dateFilter == null ? null
                : LocalDate.of(config.dateFilter.filterYear, config.dateFilter.filterMonth, config.dateFilter.filterDay).toString();
        OffsetDateTime cur = eventState.event.getStartDateTime();
        // Steps one day at a time until the end date's calendar day is passed, so both ends are
        // included; e.g. a start on the 1st and an end on the 3rd give three day options.
        while (!cur.toLocalDate().isAfter(eventState.event.getEndDateTime().toLocalDate())) {
            TimesFilter.DayOption option = new TimesFilter.DayOption(cur.getYear(), cur.getMonthValue(), cur.getDayOfMonth(), cur.toLocalDate().toString());
            dayComboBox.getItems().add(option);
            if (option.display.equals(selectedDay)) {
                dayComboBox.setValue(option);
            }
            cur = cur.plusDays(1);
        }
        dayComboBox.setOnAction(e -> {
            config.dateFilter = dayComboBox.getValue().filter;
            onChange.call();
        });

        getChildren().addAll(new Label("Filter:"), dayComboBox);
        addCheckBox("Split by Day", config.shouldScoreByDay, v -> config.shouldScoreByDay = v);
        addCheckBox("Ignore No Time", config.ignoreNoTime, v -> config.ignoreNoTime = v);
        addCheckBox("Show Raw Values", config.showRawScoreValues, v -> config.showRawScoreValues = v);
        addCheckBox("Show Vehicles", config.showVehicle, v -> config.showVehicle = v);
        addCheckBox("Show Overall", config.showOverallPlace, v -> config.showOverallPlace = v);

        // One box per modifier type of this event; at most one is used.
        List<ClassModifierSchema> modifiers = eventState.event.getType().getModifiers();
        if (modifiers != null) {
            // Modifiers for different classes can share a type, so a LinkedHashSet keeps one box
            // per type in first-seen order.
            Set<String> types = new LinkedHashSet<>();
            for (ClassModifierSchema m : modifiers) {
                types.add(m.getType());
            }
            List<CheckBox> modifierBoxes = new ArrayList<>();
            for (String type : types) {
                // Checked stores this type; unchecking stores null, so no modifier applies.
                CheckBox box = addCheckBox("Use " + type.toUpperCase(), type.equals(config.useModifierType), v -> config.useModifierType = v ? type : null);
                modifierBoxes.add(box);
                // Checking one box unchecks the others, keeping at most one type selected.
                // setSelected does not fire onAction, so only the clicked box's setter runs, and
                // the config keeps that type rather than being reset to null by the boxes being
                // cleared.
                box.selectedProperty().addListener((o, was, now) -> {
                    if (now) modifierBoxes.forEach(other -> other.setSelected(other == box));
                });
            }
        }
    }

    /**
     * Adds a box showing value and, on each user toggle, passes the new state to setter before
     * calling onChange; returns the box so callers can attach listeners.
     */
    private CheckBox addCheckBox(String text, boolean value, Consumer<Boolean> setter) {
        CheckBox box = new CheckBox(text);
        box.setSelected(value);
        box.setOnAction(e -> {
            setter.accept(box.isSelected());
            onChange.call();
        });
        getChildren().add(box);
        return box;
    }
}
