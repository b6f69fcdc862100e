// Replacement for com.github.plushaze.traynotification.notification.Notification: the kind of a
// tray notice, which gives it its accent colour.
package com.github.plushaze.traynotification.notification;

import javafx.scene.paint.Color;

public interface Notification {

    Color getColor();
}
