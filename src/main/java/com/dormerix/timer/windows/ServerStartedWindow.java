/*
 * Shows a small stage as soon as it is built, telling the operator that the on-site server is up
 * and giving the address that competitors on the local network can open. Close goes through
 * StageCloseManager like the other windows.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ServerStartedWindow {

    public ServerStartedWindow(String url) {
        Stage stage = new Stage();

        Label headerLabel = new Label("The on-site server has started.");
        headerLabel.setStyle("-fx-font-weight: bold;");
        Label infoLabel = new Label("Competitors on this local network can open the live results at:");
        TextField urlField = new TextField(url);
        // The field is read-only but can still be selected, so the address can be copied without
        // being changed.
        urlField.setEditable(false);

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        VBox root = new VBox(10, headerLabel, infoLabel, urlField, closeButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));

        stage.setTitle("Server Started");
        stage.setScene(new Scene(root, 450, 180));
        stage.show();
    }
}
