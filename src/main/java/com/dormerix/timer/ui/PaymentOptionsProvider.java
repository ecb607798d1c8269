/*
 * Builds, from an event's payment options, an observable list of option names for a choice control
 * and a map from option id to name. getIdFromText maps a chosen name back to its id by scanning
 * the event's options again.
 */
package com.dormerix.timer.ui;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.objects.UIEvent;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PaymentOptionsProvider {

    private final UIEvent event;
    public final ObservableList<String> paymentOptions;
    public final Map<Long, String> paymentOptionText = new HashMap<>();

    public PaymentOptionsProvider(UIEvent event) {
        this.paymentOptions = FXCollections.observableArrayList();
        this.event = event;

        for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
            this.paymentOptions.add(option.getName());
            // If two options share an id, the later name replaces the earlier one in the map.
            this.paymentOptionText.put(option.getId(), option.getName());
        }
    }

    public Long getIdFromText(String text) {
        for (EventPaymentOptionSchema option : event.getPaymentOptions()) {
            // The first option with a matching name wins. Text that matches no option, including
            // null, returns null.
            if (option.getName().equals(text)) {
                return option.getId();
            }
        }
        return null;
    }

}
