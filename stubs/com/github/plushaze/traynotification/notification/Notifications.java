// Replacement for com.github.plushaze.traynotification.notification.Notifications: the kinds of
// tray notice.
package com.github.plushaze.traynotification.notification;

import javafx.scene.paint.Color;

public enum Notifications implements Notification {
    ERROR(Color.web("#c62828")),
    WARNING(Color.web("#ef6c00")),
    INFORMATION(Color.web("#1565c0")),
    SUCCESS(Color.web("#2e7d32"));

    private final Color color;

    Notifications(Color color) {
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }
}
