/*
 * Builds a button whose graphic combines an icon scaled to a fixed height with a column holding
 * the main text and an optional gray sub text. The three shorter constructors fill in a null sub
 * text and/or large = true. setSubText can change or hide the sub text later.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A button with an icon, a text and an optional small sub text (e.g. its shortcut).
 * Large buttons have the icon above the text, small ones have it on the left.
 */
public class ImageTextButton extends Button {

    private final Label subTextLabel = new Label();

    public ImageTextButton(Image image, String text) {
        this(image, text, null, true);
    }

    public ImageTextButton(Image image, String text, String subText) {
        this(image, text, subText, true);
    }

    public ImageTextButton(Image image, String text, boolean large) {
        this(image, text, null, large);
    }

    public ImageTextButton(Image image, String text, String subText, boolean large) {
        ImageView imageView = new ImageView(image);
        // Large buttons use a 32 px icon and small ones 16 px; preserving the ratio lets the width
        // follow the height.
        imageView.setFitHeight(large ? 32 : 16);
        imageView.setPreserveRatio(true);

        subTextLabel.setStyle("-fx-font-size: 10px; -fx-text-fill: gray;");
        setSubText(subText);

        // The text is placed only in the graphic; the Button's own text property stays unset.
        VBox texts = new VBox(new Label(text), subTextLabel);
        if (large) {
            texts.setAlignment(Pos.CENTER);
            VBox box = new VBox(2, imageView, texts);
            box.setAlignment(Pos.CENTER);
            setGraphic(box);
        } else {
            HBox box = new HBox(5, imageView, texts);
            box.setAlignment(Pos.CENTER_LEFT);
            setGraphic(box);
        }
    }

    public void setSubText(String subText) {
        subTextLabel.setText(subText);
        // Hiding alone would still reserve space. Making the label unmanaged as well removes it
        // from layout, so a null sub text leaves no gap.
        subTextLabel.setVisible(subText != null);
        subTextLabel.setManaged(subText != null);
    }
}
