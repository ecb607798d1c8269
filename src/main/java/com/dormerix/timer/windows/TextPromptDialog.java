/*
 * Wraps TextInputDialog so that its title, header and prompt text are all set in one constructor
 * call.
 */
package com.dormerix.timer.windows;

import javafx.scene.control.TextInputDialog;

public class TextPromptDialog extends TextInputDialog {

    public TextPromptDialog(String title, String header, String content) {
        setTitle(title);
        setHeaderText(header);
        setContentText(content);
    }
}
