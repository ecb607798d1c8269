/*
 * Builds a results table for a timed event from a TimingTableConfig and TimingData, all inside the
 * constructor. Headings come from config flags and the event's scoring type. Run results are
 * grouped per entry and marked scorable. Each entry then becomes a Row holding descriptive cells,
 * a Total or Best cell, and one cell per run, padded to the widest entry. Later passes fill in
 * class and overall places and diffs through cell references kept on each row, color the fastest
 * cell, and append run headings. Finally, rows may be sorted and class divider rows inserted. The
 * constructor also writes into the config (default sorts, the summaries flag) and into each
 * RunResult (isScorable, scorable_run_number).
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.Penalty;
import com.dormerix.timing_core.dto.RunResult;
import com.dormerix.timing_core.dto.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Generates a structured table representation of timing results.
 * The table contains headings, rows with cells,
 * and optional fields such as overall place and time differences.
 */
public class Table
{
    /** The heading row for the table. */
    public HeadingRow heading = new HeadingRow();

    /** All rows in the table. */
    public List<Row> rows = new ArrayList<Row>();

    /** Title lines displayed above the table. All data is optional.
     * If no data is set this array will be empty.
     * */
    public List<String> titles = new ArrayList<String>( 1 );

    /**
     * Per-run summaries keyed by run result id, filled while rows are built; stays null unless
     * config.populateRunResultSummariesByID or config.setupPreReqsForFunStats is set.
     */
    public Map<ID, RunResultSummary> runResultSummaries;

    /**
     * Creates a new Table instance from the provided configuration and timing data.
     *
     * @param config Configuration settings controlling table layout and behavior.
     * @param data   Timing data containing competitors, vehicles, and results.
     */
    public Table( TimingTableConfig config, TimingData data )
    {
        if ( data.title != null )
            this.titles.add( data.title );

        boolean doSortingByClass = false;
        boolean doSortingByOverall = false;

        if ( config.doSorting )
        {
            // The default sort list is stored on the config object itself, so the caller's config
            // keeps it after this constructor returns.
            if ( config.sorts == null )
            {
                config.sorts = new ArrayList<>(2);
                // The defaults order by class descending, then by place within the class
                // ascending.
                config.sorts.add( new SortConfig (ColType.CLASS, SortDir.DESC) );
                config.sorts.add( new SortConfig (ColType.PLACE_CLASS, SortDir.ASC) );
            }

            // figure out whether class or overall sorting is enabled
            for ( var sort : config.sorts )
            {
                // DIFF_OVERALL counts as overall sorting too; this flag later switches the
                // scorable test from the per-class rule to isRunScorableOverall. A list holding
                // both CLASS and PLACE_OVERALL sets both flags.
                if ( sort.type == ColType.PLACE_OVERALL || sort.type == ColType.DIFF_OVERALL)
                    doSortingByOverall = true;
                else if ( sort.type == ColType.CLASS )
                    doSortingByClass = true;
            }
        }

        // Heading order fixes the order of cells in every row, because each row is built by
        // walking heading.cells.
        this.heading.cells.add( new HeadingCell( "Class #", ColType.CLASS ) );
        this.heading.cells.add( new HeadingCell( "#", ColType.ENTRY_NUMBER ) );
        this.heading.cells.add( new HeadingCell( "Driver", ColType.DRIVER_NAME ) );

        if ( data.event.type.allows_co_driver )
            this.heading.cells.add( new HeadingCell( "Co-Driver", ColType.CO_DRIVER_NAME ) );

        if ( config.showVehicle )
            this.heading.cells.add( new HeadingCell( "Vehicle", ColType.VEHICLE ) );

        // A null scoring type is treated like "CM", meaning the event is scored by the total of
        // runs; any other value scores by the best single run.
        boolean isCMEvent = (data.event.type.scoring_type == null || data.event.type.scoring_type.equals("CM") );

        if ( config.showPlace )
            this.heading.cells.add( new HeadingCell( "Place", ColType.PLACE_CLASS ) );
        if ( config.showPlaceDiff )
            this.heading.cells.add( new HeadingCell( "Diff", ColType.DIFF_PLACE ) );
        if ( config.showOverallPlace )
            this.heading.cells.add( new HeadingCell( "Place Overall", ColType.PLACE_OVERALL ) );
        if ( config.showOverallDiff )
            this.heading.cells.add( new HeadingCell( "Diff (Overall)", ColType.DIFF_OVERALL ) );
        // Exactly one of Total or Best is added, matching the one non-null cell of totalCell and
        // bestCell below.
        if ( isCMEvent )
            this.heading.cells.add( new HeadingCell( "Total", ColType.TOTAL_TIME ) );
        else
            this.heading.cells.add( new HeadingCell( "Best", ColType.BEST_TIME ) );

        // make a map of the classes by id, for quicker lookup
        Map<Long, CompClass> classes = new HashMap<Long, CompClass>();
        // Keyed by the raw long id, so later lookups unwrap an entry's class ID with `.id`.
        for ( CompClass cc : data.event.type.classes )
        {
            classes.put( cc.id, cc );
        }

        // make a map of competitors by id for quicker lookup
        Map<ID, Competitor> allCompetitors = new HashMap<ID, Competitor>();
        for ( Competitor c : data.competitors )
        {
            allCompetitors.put( c.id, c );
        }

        // make a map of vehicles by id for quicker lookup
        Map<ID, Vehicle> allVehicles = new HashMap<ID, Vehicle>();
        for ( Vehicle v : data.vehicles )
        {
            allVehicles.put( v.id, v );
        }

        // build a map to group run results by entry
        Map<ID, List<RunResult>> runResultsByEntry = new HashMap<ID, List<RunResult>>();
        // Ends as the largest number of kept runs for any single entry, after the date filter. For
        // example, entries with 3 and 5 runs give 5 run columns; it drives both padding and the
        // count of run headings.
        int maxRuns = 0;
        for ( RunResult rr : data.runResults )
        {
            // exclude dates if we're set up that way.
            if ( config.dateFilter != null && !config.dateFilter.matches( rr.when ) )
            {
                // Results filtered out here never get a cell, a summary or a scorable mark.
                continue;
            }
            List<RunResult> rrs = runResultsByEntry.get (rr.entry_id );
            if ( rrs == null )
            {
                rrs = new ArrayList<RunResult>();
                rrs.add( rr );
                runResultsByEntry.put(rr.entry_id, rrs );
            }
            else
            {
                rrs.add( rr );
            }

            if (rrs.size() > maxRuns )
                maxRuns = rrs.size();
        }

        if ( config.setupPreReqsForFunStats )
        {
            // Fun stats need the per-run summaries, so the flag is forced on, again on the
            // caller's config object.
            config.populateRunResultSummariesByID = true;
        }

        if ( config.populateRunResultSummariesByID )
        {
            // Capacity is sized from every run result, including ones the date filter dropped.
            runResultSummaries = new HashMap<ID, RunResultSummary>(data.runResults.size());
        }

        // the fastest scorable time (the total, or the best run in a best-time event) and the cell showing it
        int fastestOverallTime = Integer.MAX_VALUE;
        Cell fastestCell = null;

        // used to keep track of the rows of each class in the first pass so we can do the math
        // for determining results and stuff
        Map<ID, List<Row>> rowsByClass = new HashMap<>(10);
        // Null when overall place is hidden; rows are only added to it under the same flag.
        List<Row> overallRows = (config.showOverallPlace)? new ArrayList<>() : null;

        // pre-pass that marks which runs are scorable
        for ( Entry entry : data.entries )
        {
            List<RunResult> entriesRunResults = runResultsByEntry.get(entry.id );
            if ( entriesRunResults == null )
            {
                continue; // nothing to do
            }
            // Sorts the list held in the map in place, so the row pass below also sees runs in
            // run_number order.
            Collections.sort(entriesRunResults, (a,b)-> {
                return Integer.compare( a.run_number, b.run_number);
            } );

            // runNum is the 1-based position in the sorted list rather than rr.run_number, so gaps
            // or filtered runs shift it. scorableNum counts only scorable runs: scorable,
            // unscorable, scorable yields scorable_run_number 1 then 2.
            int runNum = 1;
            int scorableNum = 1;
            for ( RunResult rr : entriesRunResults )
            {
                // This must finish before rows are built, since the row pass reads rr.isScorable
                // and scorableRunCount depends on it.
                rr.isScorable = (doSortingByOverall)? data.isRunScorableOverall( config.useModifierType, runResultsByEntry, runNum, rr ) :
                    data.isRunScorable( config.useModifierType, runResultsByEntry, entry.entry_class_id, runNum, rr );
                if ( rr.isScorable )
                    rr.scorable_run_number = scorableNum++;

                runNum++;
            }
        }

        for ( Entry e : data.entries )
        {
            Double classModifier = data.getClassModifierCached( config.useModifierType, e.entry_class_id );
            Row row = new Row();
            row.entry = e;
            // A missing class id leaves entryClass null, which shows as "N/A" in the class column.
            CompClass entryClass = (e.entry_class_id != null)?classes.get(e.entry_class_id.id ):null;
            Vehicle vehicle = (e.vehicle_id != null)?allVehicles.get(e.vehicle_id):null;

            int entry_best_time_ms = 0;
            int entry_best_raw_time_ms = 0;
            int entry_best_penalties_ms = 0;
            boolean entry_best_DNF = false;
            int entry_total_scorable_time_ms = 0;
            int entry_total_raw_time_ms = 0;
            int total_penalties_ms = 0;
            int entry_total_DNFs = 0;
            boolean hasTotalTime = false;

            // A positive entry-level total_time stands in for run totals. Run cells are still
            // shown, but accumulating best and totals and tallying unassociated penalties are
            // skipped. Only the Total column draws on it; in a best-time event the best stays 0.
            if ( e.total_time != null && e.total_time > 0 )
            {
                entry_total_raw_time_ms = e.total_time;
                entry_total_scorable_time_ms = e.total_time;
                hasTotalTime = true;
            }

            // to determine total time and best time
            List<RunResult> resultsForThisEntry = runResultsByEntry.get (e.id);
            List<Penalty> expandedPenaltiesForThisEntry = data.getPenaltiesForEntryCached (e.id);

            // to artificially create a column called "Total" or "Best"
            Cell totalCell = ( isCMEvent )? new Cell () : null;
            // Exactly one of totalCell and bestCell is non-null, chosen by the scoring type.
            Cell bestCell = ( isCMEvent )? null : new Cell ();

            // for collecting cells until we know how many we need to pad to
            List<Cell> timing_cells = new ArrayList<Cell>();

            // Used later to decide whether the entry may take a class or overall place at all.
            int scorableRunCount = 0;
            // The unassociated-penalty tally sits inside this block, so an entry with no kept runs
            // adds no penalties either.
            if ( resultsForThisEntry != null )
            {
                for ( RunResult rr : resultsForThisEntry )
                {

                    // count some stuff to keep stats
                    if ( rr.isScorable )
                        scorableRunCount++;

                    Cell cell = new Cell ( );
                    cell.runResult = rr;
                    RunResultSummary run_result_summary = rr.toSummary( config.useModifierType, e, data, true, classModifier );
                    // With showRawScoreValues the cell shows plain seconds of the scorable time;
                    // otherwise it shows the summary's own display string.
                    cell.content = (config.showRawScoreValues)? TimeFormat.toSeconds(run_result_summary.scorable_time_ms) : run_result_summary.scorable_display;
                    cell.sortableValue = run_result_summary.scorable_time_ms; // sort on the numeric value, otherwise we'd be sorting on the string value.
                    if ( config.populateRunResultSummariesByID )
                        runResultSummaries.put(rr.id, run_result_summary );

                    if ( !hasTotalTime && rr.isScorable )
                    {
                        // Non-positive scorable times never become the best, and 0 means "unset".
                        // For example, scorable times 45200, 43900 and 0 give a best of 43900.
                        if ( run_result_summary.scorable_time_ms > 0 && ( entry_best_time_ms == 0 || entry_best_time_ms > run_result_summary.scorable_time_ms ) )
                        {
                            entry_best_time_ms = run_result_summary.scorable_time_ms;
                            entry_best_raw_time_ms = run_result_summary.raw_time_ms;
                            entry_best_penalties_ms = run_result_summary.penalties_ms;
                            entry_best_DNF = run_result_summary.penaltySummary.dnf;
                        }

                        // Keep track of totals
                        entry_total_raw_time_ms += run_result_summary.raw_time_ms;
                        // Totals include every scorable run, even one whose scorable time is 0.
                        total_penalties_ms += run_result_summary.penalties_ms;
                        entry_total_scorable_time_ms += run_result_summary.scorable_time_ms;
                        // The DNF count is later passed to formatWithPenalty, which prints "(DNF
                        // xN)" when it exceeds 1.
                        if ( run_result_summary.penaltySummary.dnf )
                            entry_total_DNFs++;

                    }

                    // Every kept run gets a cell whether scorable or not, so run columns line up
                    // by position.
                    timing_cells.add( cell );
                }

                // tally unassociated penalties here
                if ( expandedPenaltiesForThisEntry != null && !hasTotalTime)
                {
                    for ( Penalty penalty : expandedPenaltiesForThisEntry )
                    {
                        // we skip penalties with run results attached because they are counted above.
                        if ( penalty.run_result_id != null )
                            continue;
                        // The same date filter used for runs also applies to penalties not tied to
                        // a run.
                        if ( config.dateFilter != null && !config.dateFilter.matches( penalty.when ))
                            continue;

                        // A penalty with a duration adds to both the penalty total and the
                        // scorable total. In a best-time event these totals do not affect the
                        // row's score, which uses the best run.
                        if ( penalty.duration_ms  != null )
                        {
                            total_penalties_ms += penalty.duration_ms;
                            entry_total_scorable_time_ms += penalty.duration_ms;
                        }
                        // Notes go on whichever of the Total and Best cells exists; a penalty
                        // carrying only a note adds no time.
                        if ( penalty.note != null && !penalty.note.isEmpty() )
                        {
                            if ( bestCell != null )
                            {
                                bestCell.addInfo(penalty.note);
                            }
                            if ( totalCell != null )
                            {
                                totalCell.addInfo(penalty.note);
                            }
                        }
                    }
                }
            }

            // If needed, filter out entries that have no time.
            if ( config.ignoreNoTime && entry_total_scorable_time_ms == 0 )
            {
                // This test uses the total scorable time even in best-time events. A skipped entry
                // gets no row, place or fastest mark, though its run summaries were already
                // stored.
                continue;
            }

            // make sure enough timing cells have been attached to match the number of runs for the table.
            while ( timing_cells.size() < maxRuns )
            {
                // Padding keeps every row's run columns equal in number to the run headings added
                // later.
                timing_cells.add(new Cell() );
            }

            // The row's score is the total for CM events and the best run otherwise; places, diffs
            // and the fastest time all compare this value.
            row.total_scorable_time = ( isCMEvent )? entry_total_scorable_time_ms : entry_best_time_ms;

            if ( totalCell != null )
            {
                // For example, raw 90000, penalties 2000 and one DNF format as "90.0s (DNF)
                // +2.0s".
                String content = (config.showRawScoreValues)? TimeFormat.toSeconds(entry_total_scorable_time_ms): TimeFormat.formatWithPenalty( entry_total_raw_time_ms, total_penalties_ms, entry_total_DNFs );
                totalCell.content ( content );

                // sorting should be by total scorable time
                totalCell.sortable ( Integer.valueOf( entry_total_scorable_time_ms ));
            }
            if ( bestCell != null )
            {
                // The DNF flag of the best run becomes a count of 1 or 0 for the formatter.
                String content = (config.showRawScoreValues)? TimeFormat.toSeconds(entry_best_time_ms) :  TimeFormat.formatWithPenalty( entry_best_raw_time_ms, entry_best_penalties_ms, entry_best_DNF ? 1 : 0 );
                bestCell.content ( content );

                // sorting should be by scorable time
                bestCell.sortable ( Integer.valueOf( entry_best_time_ms ));
            }

            // remember the fastest entry and the cell showing its time
            if ( row.total_scorable_time > 0 && row.total_scorable_time < fastestOverallTime )
            {
                // The strict comparison keeps the first entry in data.entries order on a tie, and
                // a score of 0 is never the fastest; the comparison spans all classes.
                fastestOverallTime = row.total_scorable_time;
                fastestCell = (totalCell != null)? totalCell : bestCell;
            }

            // RUN headings are not added until later, so this loop only builds the fixed columns.
            for ( HeadingCell cellHead : heading.cells )
            {
                switch (cellHead.colType)
                {
                    case CLASS:
                        String class_name = "N/A";
                        if ( entryClass != null )
                            class_name = entryClass.getReadable();
                        row.cells.add( new Cell().content(class_name).sortable(class_name));
                        break;
                    case ENTRY_NUMBER:
                        // The cell displays the formatted number but sorts on the raw
                        // vehicle_number.
                        row.cells.add( new Cell().content(e.getDisplayVehicleNumber()).sortable(e.vehicle_number));
                        break;
                    case PLACE_CLASS:
                        Cell placeCell = new Cell();
                        // Place and diff cells are left empty here; the row keeps a reference so
                        // the passes after all rows exist can fill them.
                        row.placeClassCell = placeCell;
                        row.cells.add( placeCell );
                        break;
                    case PLACE_OVERALL:
                        Cell overallPlaceCell = new Cell();
                        row.placeOverallCell = overallPlaceCell;
                        row.cells.add( overallPlaceCell );
                        break;
                    case DIFF_PLACE:
                        Cell diffCell = new Cell();
                        row.diffCell = diffCell;
                        row.cells.add( diffCell );
                    break;
                    case DIFF_OVERALL:
                        Cell overall_diff_Cell = new Cell();
                        row.diffOverallCell = overall_diff_Cell;
                        row.cells.add( overall_diff_Cell );
                        break;

                    case DRIVER_NAME:
                        String readable_driver_name = e.getReadableDriverName( allCompetitors );
                        row.cells.add( new Cell().content(readable_driver_name).sortable(readable_driver_name));
                        break;
                    case CO_DRIVER_NAME:
                        // The co-driver name may be null, and it is used as both content and sort
                        // value.
                        String codriver_name = ( data.event.type.allows_co_driver )? e.getReadableCoDriverName( allCompetitors ) : null;
                        row.cells.add( new Cell().content(codriver_name).sortable(codriver_name));
                        break;
                    case VEHICLE:
                        String vehicle_name = "N/A";
                        if ( vehicle != null )
                            vehicle_name = vehicle.getReadable();
                        row.cells.add( new Cell().content(vehicle_name).sortable(vehicle_name));
                        break;
                    case TOTAL_TIME:
                        // This is the same object fastestCell may point to, so coloring it later
                        // shows in the row.
                        row.cells.add( totalCell );
                        break;
                    case BEST_TIME:
                        row.cells.add( bestCell );
                        break;
                    default:
                        // do nothing
                }
            }

            // add the timing cells to the row first, then follow up with some optional fields
            row.cells.addAll( timing_cells );
            rows.add( row );

            // keep track of stuff
            if ( scorableRunCount > 0)
            {
                // With score_by_most_common_run_count, an entry is placed in its class only if its
                // scorable run count reaches the class's most common count. If the most common
                // count is 4, an entry with 3 scorable runs gets no class place. Entries with no
                // scorable runs are never placed.
                if ( !data.event.type.score_by_most_common_run_count ||
                        scorableRunCount >= data.getMostCommonRunCountForClassCached(runResultsByEntry, e.entry_class_id) )
                {
                    // Grouped by the entry's class ID; entries without a class share the null key.
                    List<Row> theseRows = rowsByClass.get(row.entry.entry_class_id );
                    if ( theseRows == null )
                    {
                        theseRows = new ArrayList<Row>(4);
                        theseRows.add( row );
                        rowsByClass.put(row.entry.entry_class_id, theseRows );
                    }
                    else
                    {
                        theseRows.add( row );
                    }
                }

                // Overall placing uses the most common run count across all classes instead of per
                // class.
                if ( (config.showOverallPlace) && (!data.event.type.score_by_most_common_run_count ||
                        scorableRunCount >= data.getMostCommonRunCountOverallCached(runResultsByEntry) ))
                {
                    overallRows.add(row);
                }
            }
        }
        // calculate place and diff in each class, as needed.
        for ( List<Row> theseRows : rowsByClass.values() )
        {
            // make sure they are sorted correctly before continuing
            Collections.sort(theseRows, (a,b)-> {
                // Ascending by score; rows scoring 0 sort first but the loop below gives them no
                // place.
                return Integer.compare( a.total_scorable_time, b.total_scorable_time );
            });

            // Places count only rows with a positive score, and ties still get consecutive places.
            // Each diff is measured from the previous placed row, not from the leader. Scores
            // 40000, 41500, 41500 give places 1, 2, 3 and diffs "0.0", "+1.5", "0.0".
            int place = 0;
            int prevTime = -1;
            for ( int i = 0; i < theseRows.size(); i++ )
            {
                Row row = theseRows.get(i);
                if ( row.total_scorable_time > 0 )
                {
                    place++;
                    if ( row.placeClassCell != null )
                    {
                        row.placeClassCell.content("" + place);
                        row.placeClassCell.sortable( Integer.valueOf( place ) );
                    }

                    if ( row.diffCell != null )
                    {
                        int diff = 0;
                        if ( prevTime > -1 )
                        {
                            diff = row.total_scorable_time - prevTime;
                        }
                        String content = TimeFormat.toSeconds(diff);
                        if ( diff > 0 )
                            content = "+" + content;
                        row.diffCell.content (content);
                        row.diffCell.sortable( Integer.valueOf( diff ) );
                    }
                    prevTime = row.total_scorable_time;
                }
                else
                {
                    // invalid time. Don't set place.
                    if ( row.placeClassCell != null )
                    {
                        row.placeClassCell.content ( "" );
                        // An unplaced row sorts after every placed row when sorting by class
                        // place.
                        row.placeClassCell.sortable( Integer.MAX_VALUE );
                    }
                }
            }
        }

        // process overall place
        if ( config.showOverallPlace )
        {
            // Sorting a copy means the ordering used for placing never touches this.rows.
            List<Row> sortedDupeOverall = new ArrayList<Row>(overallRows);
            Collections.sort(sortedDupeOverall, (a,b)-> {
                return Integer.compare(a.total_scorable_time, b.total_scorable_time);
            });

            int prevTime = -1;
            // Works like the class pass, but across every eligible row: places skip zero scores,
            // and diffs are measured from the previous placed row.
            int overall_place = 0;
            for ( int i = 0; i < sortedDupeOverall.size(); i++ )
            {
                Row overallRow = sortedDupeOverall.get(i);
                if ( overallRow.total_scorable_time > 0 )
                {
                    overall_place++;
                    if ( overallRow.placeOverallCell != null )
                    {
                        overallRow.placeOverallCell.content("" + overall_place);
                        overallRow.placeOverallCell.sortable( Integer.valueOf( overall_place ));
                    }

                    if ( overallRow.diffOverallCell != null )
                    {
                        int diff = 0;
                        if ( prevTime > -1 )
                        {
                            diff = overallRow.total_scorable_time - prevTime;
                        }
                        String content = TimeFormat.toSeconds(diff);
                        if ( diff > 0 )
                            content = "+" + content;

                        overallRow.diffOverallCell.content(content);
                        overallRow.diffOverallCell.sortable(Integer.valueOf(diff));

                    }
                    prevTime = overallRow.total_scorable_time;
                }
                else
                {
                    if ( overallRow.placeOverallCell != null )
                    {
                        overallRow.placeOverallCell.content("");
                        // Unplaced rows sort last by overall place.
                        overallRow.placeOverallCell.sortable(Integer.MAX_VALUE);
                    }
                }
            }
        }

        // color the fastest time as configured.
        if ( fastestCell != null )
        {
            // The color goes onto the cell object itself, so the row showing it picks up the
            // change.
            if ( config.fastestTimeBackgroundColor != null )
                fastestCell.background = config.fastestTimeBackgroundColor;
            if ( config.fastestTimeTextColor != null )
                fastestCell.color = config.fastestTimeTextColor;
        }

        // maxruns is now the found number of columns needed for each run
        for ( int i = 0; i < maxRuns; i++)
        {
            // Each run heading comes from the format with "[number]" replaced by the 1-based
            // index, so "Run [number]" becomes "Run 3". Headings are appended after the fixed
            // columns, the same way timing cells follow the fixed cells, and before the early
            // return so they exist even when sorting is off.
            heading.cells.add( new HeadingCell(data.event.type.run_result_format.replace("[number]", String.valueOf(i+1)), ColType.RUN));
        }

        // now that everything is set up, sort by as configured
        if ( !config.doSorting || config.sorts.isEmpty() )
            return; // sorting not enabled. We're done here.

        // config.sorts is non-null here because enabling sorting filled in the default list
        // earlier.
        Collections.sort(this.rows, Row.getComparator(this.heading, config.sorts ));

        // insert class divider rows as needed
        if ( doSortingByClass )
        {
            // Inserting at i shifts the current row to i+1. On the next step it sees the divider
            // as its previous row and is skipped, so each class gets one divider.
            for ( int i = 0; i < this.rows.size(); i++ )
            {
                Row prevRow = (i > 0)?this.rows.get(i-1):null;
                Row row = this.rows.get(i);

                // skip if current row is a divider row
                if ( row.entry == null )
                    continue;

                // skip if previous row is a divider row or a row of the same class
                if ( prevRow != null && ( prevRow.entry == null || Objects.equals(prevRow.entry.entry_class_id, row.entry.entry_class_id) ) )
                    continue;

                // A divider row has no entry, which is how this loop and later code tell it apart
                // from a result row.
                Row divider = new Row();

                Cell dividerCell = new Cell();
                CompClass entry_class = (row.entry.entry_class_id != null)?classes.get(row.entry.entry_class_id.id ):null;
                // Dividers show the class's short name, unlike the class column, which uses
                // getReadable().
                dividerCell.content(( entry_class != null )? entry_class.name_short : "N/A");
                // The single divider cell spans as many columns as the row that follows it has
                // cells.
                dividerCell.colspan( row.cells.size() );
                divider.cells.add( dividerCell );
                this.rows.add(i,divider);
            }
        }

    }

    /**
     * Render table as plain text.
     */
    @Override
    public String toString()
    {
        // Titles come one per line, then the heading contents, then each row's cell contents.
        // Values are joined by single spaces, and each row ends with a newline.
        StringBuilder sb = new StringBuilder();
        for ( String title : titles )
        {
            sb.append( title ).append ("\n" );
        }
        for ( int i = 0; i < this.heading.cells.size(); i++ )
        {
            // Marks the last cell so no trailing space is written before the newline.
            boolean lastOne = ( this.heading.cells.size() - 1 == i );

            HeadingCell headCell = this.heading.cells.get(i);
            sb.append( headCell.content );
            if ( !lastOne )
                sb.append( " ");
        }

        sb.append ("\n" );
        for  ( Row row : rows )
        {
            for ( int i = 0; i < row.cells.size(); i++ )
            {
                // Divider rows print just their one cell, since each line has as many values as
                // its row has cells.
                boolean lastOne = ( row.cells.size() - 1 == i );

                Cell cell = row.cells.get(i);
                sb.append( cell.content );
                if ( !lastOne )
                    sb.append( " ");
            }

            sb.append ("\n" );
        }
        return sb.toString();
    }

}
