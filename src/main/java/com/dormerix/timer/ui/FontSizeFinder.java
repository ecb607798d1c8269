/*
 * Binary-searches font sizes between 1 and maxHeight by measuring an off-screen Text node at each
 * midpoint, and stops once the interval is under half a point.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class FontSizeFinder {

    // The largest font size (at least 1) at which the text fits in the box.
    public static double findFontSizeThatCanFit(String text, double maxWidth, double maxHeight) {
        Text measure = new Text(text);
        double low = 1;
        double high = maxHeight;
        while (high - low > 0.5) {
            double size = (low + high) / 2;
            measure.setFont(new Font(size));
            Bounds bounds = measure.getLayoutBounds();
            // low only ever moves to a size that fit. If no tested size fits, or maxHeight is 1.5
            // or less, the result is 1.
            if (bounds.getWidth() <= maxWidth && bounds.getHeight() <= maxHeight) {
                low = size;
            } else {
                high = size;
            }
        }
        return low;
    }
}
