/*
 * Opens a fixed-size About window as soon as it is constructed. It shows the application name, a
 * wrapped description and a Close button. The Close button goes through StageCloseManager so that
 * any close handling it has applies.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AboutWindow {

    public AboutWindow() {
        Stage stage = new Stage();

        Label nameLabel = new Label("DormeRix Event Timer");
        nameLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        Label aboutLabel = new Label("Times autocross events: entries, run times, penalties and class results, synced with the DormeRix server.");
        // Wrapping keeps the long description inside the 400 px wide scene.
        aboutLabel.setWrapText(true);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        VBox root = new VBox(10, nameLabel, aboutLabel, closeButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));

        stage.setTitle("About");
        stage.setScene(new Scene(root, 400, 200));
        stage.show();
    }
}
