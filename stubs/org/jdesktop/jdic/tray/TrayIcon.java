/*
 * Stand-in for JDIC's tray API (org.jdesktop.jdic.tray), which can't be had here: no reachable
 * registry serves it. It holds only what Notepaper calls and hands the work on to the JDK's
 * java.awt.TrayIcon: a left click reaches the ActionListeners, the popup trigger shows the menu.
 */
package org.jdesktop.jdic.tray;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class TrayIcon {

    final java.awt.TrayIcon awtTrayIcon;

    private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();

    public TrayIcon(Icon icon, String caption, final JPopupMenu popupMenu) {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        awtTrayIcon = new java.awt.TrayIcon(image, caption);
        awtTrayIcon.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                ActionEvent evt = new ActionEvent(TrayIcon.this, ActionEvent.ACTION_PERFORMED, null);
                for (ActionListener listener : actionListeners) {
                    listener.actionPerformed(evt);
                }
            }

            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }

            private void showPopupMenu(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                popupMenu.setLocation(e.getXOnScreen(), e.getYOnScreen());
                // The menu is its own invoker, as a tray icon is no Swing component.
                popupMenu.setInvoker(popupMenu);
                popupMenu.setVisible(true);
            }
        });
    }

    public void setIconAutoSize(boolean autoSize) {
        awtTrayIcon.setImageAutoSize(autoSize);
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }
}
