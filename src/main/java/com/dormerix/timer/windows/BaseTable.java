package com.dormerix.timer.windows;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A table page of the main window: its shortcuts are on only while it is shown,
 * and its toolbar (or null) goes to the bottom of the window.
 */
public abstract class BaseTable extends VBox {

    public abstract void setShortcutsEnabled(boolean enabled);

    public abstract Pane getToolbar();
}
