/*
 * Turns an event's competition classes into display strings for a choice list and maps a chosen
 * string back to its class ID. Lookup matches on the same toString text used to fill the list, so
 * the first class with that text wins and unknown text gives null.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEvent;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CompClassOptionsProvider {

    private final UIEvent event;
    public final ObservableList<String> compClassesList;

    public CompClassOptionsProvider(UIEvent event) {
        this.compClassesList = FXCollections.observableArrayList();
        this.event = event;

        for (UICompClass uicc : event.getCompClasses()) {
            this.compClassesList.add(uicc.toString());
        }
    }

    public Long getIdFromText(String text) {
        for (UICompClass uicc : event.getCompClasses()) {
            if (uicc.toString().equals(text)) {
                return uicc.getId();
            }
        }
        return null;
    }

}
