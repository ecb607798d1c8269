/*
 * Tests that HTMLRenderer's page includes a form that reflects the table config (selected day,
 * checkboxes, modifier choice) and, in mobile mode, renders each entry as its own block of rows.
 */
package com.dormerix.timing_core;

import static org.junit.jupiter.api.Assertions.*;

import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class HTMLRendererTest {

    @Test
    void pageHasAFormShowingTheConfigAndAMobileTable() {
        Fixture f = new Fixture(null);
        // Three modifiers but only two types, pax and street, so the form shows two modifier
        // checkboxes, as checked at 743.
        f.type.modifiers = List.of(new CompClassModifier("pax", 0.8, 1L), new CompClassModifier("pax", 0.9, 2L),
                new CompClassModifier("street", 0.5, 2L));
        f.runs(f.entry(1, "Ann"), 50000);
        TimingTableConfig config = Fixture.config();
        config.dateFilter = DaysTest.day(2026, 6, 1);
        config.showVehicle = true;
        config.mobileMode = true;
        config.useModifierType = "street";

        // The event runs from 31 May to 1 June, which sets the days the form can offer.
        String html = HTMLRenderer.createTable(f.data, new TimingTable(config, f.data), config,
                OffsetDateTime.parse("2026-05-31T08:00:00-05:00"), OffsetDateTime.parse("2026-06-01T18:00:00-05:00")).render();

        // The split gives one more piece than there are matches, so exactly one option is
        // selected: the filtered day.
        assertEquals(1, html.split("selected=").length - 1);
        assertTrue(html.contains("selected=\"true\">2026-06-01</option>"));
        assertTrue(html.contains("name=\"showVehicle\" checked=\"true\""));
        // ignoreNoTime was not set, so its checkbox is rendered without checked.
        assertTrue(html.contains("name=\"ignoreNoTime\"><span>"));
        assertEquals(2, html.split("name=\"useModifierType-").length - 1);
        assertTrue(html.contains("name=\"useModifierType-street\" checked=\"true\"><span>Use STREET</span>"));
        // mobile: one block per entry, a line per column
        assertFalse(html.contains("<thead>"));
        assertTrue(html.contains("<tr><td colspan=\"2\">A 1 Ann</td></tr>"));
        assertTrue(html.contains("<tr data-type=\"PLACE_CLASS\"><td><div class=\"thc\"><span>Place</span> <span class=\"sort\"></span></div></td><td>1</td></tr>"));
    }
}
