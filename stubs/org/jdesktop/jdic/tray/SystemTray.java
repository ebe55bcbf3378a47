/*
 * Stand-in for JDIC's tray API (org.jdesktop.jdic.tray), which can't be had here: no reachable
 * registry serves it. It holds only what Notepaper calls and hands the work on to the JDK's
 * java.awt.SystemTray.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

public class SystemTray {

    private static final SystemTray DEFAULT_SYSTEM_TRAY = new SystemTray();

    public static SystemTray getDefaultSystemTray() {
        return DEFAULT_SYSTEM_TRAY;
    }

    public void addTrayIcon(TrayIcon trayIcon) {
        try {
            java.awt.SystemTray.getSystemTray().add(trayIcon.awtTrayIcon);
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }
}
