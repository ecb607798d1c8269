/*
 * Opens a stage at once that reports the on-site server as running, with the address read from
 * server.getURL() a single time when the window is built. The labels are fixed, so the window does
 * not follow later changes to the server. Stopping the server is left to the Server menu.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.server.OnSiteServer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ServerStatusWindow {

    public ServerStatusWindow(OnSiteServer server) {
        Stage stage = new Stage();

        Label statusLabel = new Label("Status: running");
        statusLabel.setStyle("-fx-font-weight: bold;");
        TextField urlField = new TextField(server.getURL());
        // Editing is turned off, so the address can be selected and copied but not changed.
        urlField.setEditable(false);
        Label infoLabel = new Label("Stop the server from the Server menu.");

        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        VBox root = new VBox(10, statusLabel, urlField, infoLabel, closeButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));

        stage.setTitle("Server Status");
        stage.setScene(new Scene(root, 450, 180));
        stage.show();
    }
}
