/*
 * Converts event entries to and from their display strings by scanning the display items built
 * from the current event state. Entries are matched by id, and text is matched by exact string
 * equality.
 */
package com.dormerix.timer.mainwindow_components.cells;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.UIEventEntryWithDisplay;

import javafx.util.StringConverter;

public class UIEventEntryStringConverter extends StringConverter<UIEventEntry> {
    private EventState eventState;

    public UIEventEntryStringConverter(EventState eventState) {
        this.eventState = eventState;
    }

    /**
     * Replaces the state, so later conversions search the new event's entries.
     */
    public void update(EventState eventState) {
        this.eventState = eventState;
    }

    @Override
    public String toString(UIEventEntry eventEntry) {
        for (UIEventEntryWithDisplay item : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            if (item.eventEntry.getId().equals(eventEntry.getId())) {
                return item.display;
            }
        }

        // An entry whose id has no matching display item, such as one absent from the current
        // state, shows as ERROR.
        return "ERROR";
    }

    @Override
    public UIEventEntry fromString(String text) {
        for (UIEventEntryWithDisplay item : UIEventEntryWithDisplay.getDisplayItems(eventState)) {
            if (item.display.equals(text)) {
                return item.eventEntry;
            }
        }

        // Text that matches no display string converts to null.
        return null;
    }
}
