package com.dormerix.timing_core.lib;

/**
 * Provide useful time formatting functions.
 */
public class TimeFormat
{
    /**
     * @return e.g. "35.2s (DNF) +8.3s"
     */
    public static String formatWithPenalty( int raw_time_ms, int total_penalty_ms, int num_DNFs )
    {
        String content = toSeconds( raw_time_ms ) + "s";

        if ( num_DNFs > 0)
        {
            content += " (" + getDNFString(num_DNFs) + ")";
        }

        if ( total_penalty_ms > 0 )
        {
            content += " +" + toSeconds( total_penalty_ms ) + "s";
        }
        return content;
    }

    private static String getDNFString( int num_DNFs )
    {
        if ( num_DNFs > 1 )
        {
            return "DNF x" + num_DNFs;
        }
        return "DNF";
    }

    /**
     * convert a millisecond value to seconds, cut off after at most three decimal places.
     * e.g. 850 becomes 0.85
     * and 861 becomes 0.861
     */
    public static String toSeconds( int timeInMs )
    {
        String str;
        // Whole seconds still show one decimal: 2000 gives "2.0" and 0 gives "0.0". Negative input
        // keeps its sign.
        double seconds = timeInMs / 1000.0;
        str = String.valueOf(seconds);
        int p = str.indexOf( '.' );
        if ( p != -1 )
        {
            // Keeps at most three digits after the point by cutting, not rounding.
            str = str.substring(0, Math.min(p+4,str.length() ));
        }
        return str;
    }
}
