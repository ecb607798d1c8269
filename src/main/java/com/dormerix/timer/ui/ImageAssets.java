package com.dormerix.timer.ui;

import javafx.scene.image.Image;

public class ImageAssets {

    // Icons are PNG files under src/main/resources/com/dormerix/timer/icons
    public static Image get(String name) {
        return new Image(ImageAssets.class.getResourceAsStream("/com/dormerix/timer/icons/" + name + ".png"));
    }
}
