/*
 * Builds the HTML for the timing results page with j2html: a form of controls followed by one
 * wrapper per table. createTable fills a day selector from the event's date span and marks the
 * option that matches the configured filter. It adds checkboxes for the display settings and for
 * each modifier type the event defines. Each table is drawn as a normal table with sortable header
 * cells, or in mobile mode as stacked two-column rows per result. Mobile rows are built by
 * matching heading and row cells by index, and sort markers come from the configured sort list.
 */
package com.dormerix.timing_core.lib;

import com.google.gson.Gson;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.EventType;

import j2html.TagCreator;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.FormTag;
import j2html.tags.specialized.LabelTag;
import j2html.tags.specialized.SpanTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TrTag;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class HTMLRenderer {
    /**
     * Serializes each date option into the option's value attribute, so the value carries the
     * display text and the year, month and day fields.
     */
    private static final Gson gson = new Gson();

    public static DivTag createTable(TimingData timingData, TimingTable timingTable, TimingTableConfig config, OffsetDateTime startTime, OffsetDateTime endTime) {
        FormTag form = TagCreator.form().withClass("controls")
            .with(
                TagCreator.div().withId("day-filter").with(
                    TagCreator.select().attr("name", "dateFilter").with(
                        TagCreator.each(
                            getDateOptions(startTime, endTime),
                            o -> TagCreator.option(o.displayValue)
                                .attr("value", gson.toJson(o))
                                .condAttr(o.equals(config.dateFilter), "selected", "true"))
                    )
                ),
                TagCreator.div().withClass("options").with(
                    getFormOptions(config, timingData.event.type)
                )
            );

        List<DivTag> tableArr = new ArrayList<>(timingTable.tables.size());
        for (Table table : timingTable.tables) {
            // Both the mobile and the full table are built before iffElse picks one, because Java
            // evaluates both arguments; titles come first as h2 headings.
            DivTag tableDiv = TagCreator.div().withClass("table-wrapper")
                .with(
                    TagCreator.each(table.titles, t -> TagCreator.h2(t)),
                    TagCreator.iffElse(config.mobileMode, createMobileTable(table, config), createFullTable(table, config)) 
                );
            tableArr.add(tableDiv);
        }


        DivTag tables = TagCreator.div().withClass("tables").with(
            tableArr
        );

        return TagCreator.div().with(
           form, tables
        );
    }

    /**
     * Returns a plain sort span when no sort applies to the column. Otherwise the first config
     * whose type matches the column marks the span ascending or descending.
     */
    private static SpanTag getSortSpanTag(ColType type, List<SortConfig> sorts) {
        if (sorts == null) {
            return TagCreator.span("").withClass("sort");
        }
        for (SortConfig s : sorts) {
            if (s.type == type) {
                return TagCreator.span("").withClasses("sort",
                    TagCreator.iffElse(s.dir == SortDir.ASC, "sort-asc", "sort-desc")
                );
            }
        }
        return TagCreator.span("").withClass("sort");
    }


    /**
     * One entry of the day selector; the All Days option leaves every filter field null.
     */
    private static class DateOption {
        String displayValue;
        Integer filterYear;
        Integer filterMonth;
        Integer filterDay;
        /**
         * This overloads Object.equals rather than overriding it and compares only the three date
         * fields. All Days therefore matches a filter whose year, month and day are all null.
         */
        public boolean equals(TimingDateFilter f) {
            if (f == null) {
                return false;
            }
            return  Objects.equals(this.filterYear, f.filterYear) &&
                    Objects.equals(this.filterMonth, f.filterMonth) &&
                    Objects.equals(this.filterDay, f.filterDay);
        }
    }

    /**
     * Produces All Days followed by one option per calendar day, from the start day to the end day
     * inclusive; without both bounds only All Days is returned.
     */
    private static  List<DateOption>  getDateOptions(OffsetDateTime startTime, OffsetDateTime endTime) {
        List<DateOption> options = new ArrayList<>(1);
        DateOption allDays = new DateOption();
        allDays.displayValue = "All Days";
        options.add(allDays);
        if (startTime == null || endTime == null) {
            return options;
        }

        OffsetDateTime it = startTime;
        // Days are compared as local dates in each time's own offset. A span that touches two
        // calendar days yields two day options even when it is shorter than 24 hours.
        while (!it.toLocalDate().isAfter(endTime.toLocalDate())) {
            DateOption d = new DateOption();
            d.displayValue = it.toLocalDate().toString();
            d.filterYear = it.getYear();
            d.filterMonth = it.getMonthValue();
            d.filterDay = it.getDayOfMonth();
            options.add(d);
            it = it.plusDays(1);
        }
        return options;
    }

    /**
     * The six display checkboxes come first, each checked when its config flag is set.
     */
    private static List<LabelTag> getFormOptions(TimingTableConfig config, EventType type) {
        List<LabelTag> options = new ArrayList<>(7);
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "shouldScoreByDay").condAttr(config.shouldScoreByDay, "checked", "true"),
            TagCreator.span("Split by Day")
        ));
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "ignoreNoTime").condAttr(config.ignoreNoTime, "checked", "true"),
            TagCreator.span("Ignore No Time")
        ));
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "showRawScoreValues").condAttr(config.showRawScoreValues, "checked", "true"),
            TagCreator.span("Show Raw Values")
        ));
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "showVehicle").condAttr(config.showVehicle, "checked", "true"),
            TagCreator.span("Show Vehicles")
        ));
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "showOverallPlace").condAttr(config.showOverallPlace, "checked", "true"),
            TagCreator.span("Show Overall")
        ));
        options.add(TagCreator.label(
            TagCreator.input().attr("type", "checkbox").attr("name", "mobileMode").condAttr(config.mobileMode, "checked", "true"),
            TagCreator.span("Mobile Mode")
        ));


        // Render only the modifier types that exist for this event.
        if (type.modifiers != null) {
            // A set removes repeated modifier types so each type gets one checkbox. The checkbox
            // is named useModifierType- plus the type and is checked when the type equals the
            // selected one. HashSet order means these checkboxes have no fixed order on the page.
            Set<String> uniqueTypes = new HashSet<>();
            for (CompClassModifier m : type.modifiers) {
                uniqueTypes.add(m.type);
            }
            for (String s : uniqueTypes) {
                options.add(TagCreator.label(
                    TagCreator.input().attr("type", "checkbox").attr("name", "useModifierType-" + s).condAttr(Objects.equals(s, config.useModifierType), "checked", "true"),
                    TagCreator.span("Use " + s.toUpperCase())
                ));
            }
        }
        return options;
    }

    /**
     * Header cells carry their column type as data-type next to a sort marker. Body cells render
     * null content as empty text and get a colspan only when it is positive.
     */
    private static TableTag createFullTable(Table table, TimingTableConfig config) {
        return TagCreator.table(
            TagCreator.thead(
                TagCreator.tr(
                    TagCreator.each(
                        table.heading.cells, h -> TagCreator.th(
                            TagCreator.div(TagCreator.join(
                                TagCreator.span(h.content),
                                getSortSpanTag(h.colType, config.sorts)
                            )).withClass("thc")
                        ).attr("data-type", h.colType)
                    )
                )
            ),
            TagCreator.tbody(
                TagCreator.each(
                    table.rows, r -> TagCreator.tr(
                        TagCreator.each(
                            r.cells, c -> TagCreator.td(c.content != null ? c.content : "")
                                .condAttr(c.colspan > 0, "colspan", String.valueOf(c.colspan))
                        )
                    )
                )
            )
        );
    }

    /**
     * Class, entry number and driver name columns form each mobile group's heading line instead of
     * getting label rows of their own.
     */
    private static boolean isRowSepHeading(ColType ct) {
        if (ct == null) {
            return false;
        }
        switch (ct) {
            case CLASS:
            case ENTRY_NUMBER:
            case DRIVER_NAME:
                return true;
            default:
                return false;
        }
    }

    /**
     * Joins the row's values for those columns in heading order with single spaces between them. A
     * missing value adds no text, though a separator may still be written before it.
     */
    private static String createRowSepHeading(HeadingRow heading, Row r) {
        StringBuilder sb = new StringBuilder();
        List<HeadingCell> cells = heading.cells;
        for (int i = 0; i < cells.size(); i++) {
            HeadingCell cell = cells.get(i);
            if (isRowSepHeading(cell.colType)) {
                if (!sb.isEmpty()) {
                    sb.append(" ");
                }
                String content = getRowCellValue(r, i);
                if (content != null) {
                    sb.append(content);
                }
            }
        }
        return sb.toString();
    }


    /**
     * Returns null both for an index past the row's cells and for null content, so rows shorter
     * than the heading are tolerated.
     */
    private static String getRowCellValue(Row r, int i) {
        return r.cells.size() > i && r.cells.get(i).content != null ? r.cells.get(i).content : null;
    }

    /**
     * Emits a heading row spanning both columns, then one row for each other column that has a
     * value. Each of those rows pairs the column label and sort marker with the value.
     */
    private static List<TrTag> getMobileRows(HeadingRow heading, Row r, TimingTableConfig config) {
        List<TrTag> rows = new ArrayList<>(10);

        TrTag rowSepHeading = TagCreator.tr(
            TagCreator.td(createRowSepHeading(heading, r))
                .attr("colspan", 2)
        );


        rows.add(rowSepHeading);
        boolean allEmpty = true;
        List<HeadingCell> cells = heading.cells;
        for (int i = 0; i < cells.size(); i++) {
            HeadingCell cell = cells.get(i);
            if (isRowSepHeading(cell.colType)) {
                // header not in the mobile view
                continue;
            }

            String rowVal = getRowCellValue(r, i);
            // Columns without a value are skipped rather than shown as empty rows.
            if (rowVal == null) {
                continue;
            }
            allEmpty = false;
            rows.add(TagCreator.tr(
                TagCreator.td(TagCreator.div(
                    TagCreator.join(
                        TagCreator.span(cell.content),
                        getSortSpanTag(cell.colType, config.sorts)
                    )
                ).withClass("thc")),
                TagCreator.td(rowVal)
            ).attr("data-type", cell.colType));

        }
        if (allEmpty) {
            List<TrTag> single = new ArrayList<>(1);
            single.add(rowSepHeading);
            return single;
        }

        return rows;
    }


    /**
     * Every row's group goes into a single tbody with no thead, since each group carries its own
     * labels.
     */
    private static TableTag createMobileTable(Table table, TimingTableConfig config) { 
        TableTag tableTag = new TableTag();
        TbodyTag body = new TbodyTag();

        List<TrTag> allRows = new ArrayList<>();
        for (Row r : table.rows) {
            List<TrTag> tr = getMobileRows(table.heading, r, config);
            if (tr != null) {
                allRows.addAll(tr);
            }
        }
        tableTag.with(body.with(allRows));

        return tableTag;
    }

}
