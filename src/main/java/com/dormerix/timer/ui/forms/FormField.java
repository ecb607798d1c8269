/*
 * Holds one row of a SimpleForm: label text, input control and an optional hint.
 */
package com.dormerix.timer.ui.forms;

import javafx.scene.Node;

public class FormField {
    public final String label;
    public final Node control;
    public final String hint; // may be null

    public FormField(String label, Node control, String hint) {
        this.label = label;
        this.control = control;
        this.hint = hint;
    }
}
