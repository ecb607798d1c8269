/*
 * Highlights one button of a fixed list by giving it an inline style built from the two colors,
 * and clears the inline style of every other button.
 */
package com.dormerix.timer.ui;

import java.util.List;

// Buttons like tabs: the active one is highlighted.
public class ButtonGroup {

    private final List<ImageTextButton> buttons;
    private final String activeStyle;

    public ButtonGroup(List<ImageTextButton> buttons, String backgroundColor, String borderColor) {
        this.buttons = buttons;
        this.activeStyle = String.format("-fx-background-color: %s; -fx-border-color: %s;", backgroundColor, borderColor);
    }

    public void setActive(ImageTextButton active) {
        for (ImageTextButton button : buttons) {
            // Clearing replaces any other inline style a button had. Passing null, or a button not
            // in the list, clears every highlight.
            button.setStyle(button == active ? activeStyle : "");
        }
    }
}
