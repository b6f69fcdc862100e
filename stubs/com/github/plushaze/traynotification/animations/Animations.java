// Replacement for com.github.plushaze.traynotification.animations.Animations: how a tray notice
// comes and goes.
package com.github.plushaze.traynotification.animations;

public enum Animations {
    /** Fades the notice in when shown and out when dismissed. */
    POPUP
}
