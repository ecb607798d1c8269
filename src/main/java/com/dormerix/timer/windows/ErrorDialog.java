/*
 * Shows a modal error alert with the given title, header and content, and blocks until the user
 * dismisses it.
 */
package com.dormerix.timer.windows;

import javafx.scene.control.Alert;

public class ErrorDialog {

    public static void showAndWait(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
