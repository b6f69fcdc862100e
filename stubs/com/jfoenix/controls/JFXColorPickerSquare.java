// Replacement for com.jfoenix.controls.JFXColorPickerSquare, which JFoenix 9.0.10 does not have:
// a JFoenix colour picker that starts at the colour it is built from.
package com.jfoenix.controls;

import javafx.scene.paint.Color;

public class JFXColorPickerSquare extends JFXColorPicker {

    public JFXColorPickerSquare(Color color) {
        super(color);
    }
}
