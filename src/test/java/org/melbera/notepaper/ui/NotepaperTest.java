/*
 * Runs end-to-end checks of the Notepaper window against a temporary home folder and a temporary
 * paper folder. Each test starts Notepaper on the event thread through a FutureTask and then acts
 * from the test thread: click queues mouse events, awaitDialog polls until the resulting dialog
 * shows, and answer fills the dialog in and closes it. Saving is set off by calling the window's
 * deactivation listeners directly. The results are read back from disk through NotepaperFileUtil
 * or checked in the tabbed pane.
 */
package org.melbera.notepaper.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.swing.SwingUtilities.invokeAndWait;
import static javax.swing.SwingUtilities.invokeLater;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Notepaper as a user would: toolbar buttons found by their texts, dialogs answered when
 * they show. Needs a display with a system tray.
 */
public class NotepaperTest {

    /**
     * Holds the program's own toolbar and menu texts, which button() looks up by key. The two
     * constants below are instead UIManager keys for the option pane's localized button texts.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("ResourceBundle");
    private static final String OK = "OptionPane.okButtonText";
    private static final String CANCEL = "OptionPane.cancelButtonText";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String userHome;
    private File home;
    private File papers;

    @Before
    public void pointUserHomeAtATemporaryFolder() throws Exception {
        // The real home is saved here and restored in the cleanup, because the property is global
        // to the JVM and would otherwise leak into later tests.
        userHome = System.getProperty("user.home");
        home = tmp.newFolder("home");
        papers = tmp.newFolder("papers");
        // Set before any start, so every ~/.notepapers that Notepaper reads or writes lands in the
        // temporary home.
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void closeWindowsAndTrayIcons() throws Exception {
        // Runs on the event thread so that no Swing work races with the teardown. The open popup
        // is cleared, every tray icon is removed and every frame is disposed, so the next test
        // counts only its own icons and windows.
        invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
                SystemTray.getSystemTray().remove(icon);
            }
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
        });
        System.setProperty("user.home", userHome);
    }

    @Test
    public void firstStartAsksForTheFolderKeepsItAndSavesThere() throws Exception {
        // With no config file yet, the constructor shows a folder chooser and stays blocked inside
        // it. The future therefore completes only after the test thread has answered the chooser.
        FutureTask<Notepaper> starting = start();
        JFileChooser chooser = awaitDialog(JFileChooser.class);
        invokeAndWait(() -> {
            chooser.setSelectedFile(papers);
            chooser.approveSelection();
        });
        Notepaper notepaper = starting.get(10, SECONDS);

        Properties config = new Properties();
        try (InputStream in = new FileInputStream(new File(home, ".notepapers"))) {
            config.load(in);
        }
        // The chosen folder is stored under this key, and startWith writes the same key to skip
        // the chooser.
        assertEquals(papers.getPath(), config.getProperty("my.notepapers.repository"));
        addPaper(notepaper, "first");
        deactivate(notepaper);
        // The one added paper reaches the chosen folder on the first deactivation.
        assertEquals(1, papers.list().length);
    }

    @Test
    public void startLoadsThePapersOfTheKeptFolder() throws Exception {
        savePaper(papers, "one", "first\ntext");
        savePaper(papers, "two", "second text");
        new File(papers, "notes.txt").createNewFile();
        // A marker-less and an undecodable paper load as error papers instead of stopping the start.
        new File(papers, "empty.notepaper").createNewFile();
        Files.write(new File(papers, "cut.notepaper").toPath(), "A".getBytes());
        Notepaper notepaper = startWith(papers);

        Map<String, String> expected = Map.of("one", "first\ntext", "two", "second text");
        // Four tabs means notes.txt, which lacks the .notepaper suffix, was not loaded. The two
        // valid papers and the two broken ones each got a tab.
        assertEquals(4, tabs(notepaper).getTabCount());
        int errors = 0;
        for (int index = 0; index < 4; index++) {
            String title = tabs(notepaper).getTitleAt(index);
            if (title.startsWith("error")) {
                errors++;
            } else {
                assertEquals(expected.get(title), textArea(notepaper, index).getText());
            }
        }
        // Tab order follows the folder listing, so the loop checks each tab by its title rather
        // than by its position.
        assertEquals(2, errors);
    }

    @Test
    public void startCreatesAMissingFolderAndFallsBackToHomeWithoutTheKey() throws Exception {
        // The folder does not exist yet; starting with it is expected to create it.
        File missing = new File(papers, "new");
        startWith(missing);
        assertTrue(missing.isDirectory());

        savePaper(home, "at home", "text");
        // The config holds no folder key, so the papers are loaded from the home folder, where "at
        // home" was just saved.
        Notepaper notepaper = startWith(null);
        assertEquals(1, tabs(notepaper).getTabCount());
        assertEquals("at home", tabs(notepaper).getTitleAt(0));
    }

    @Test
    public void addAsksForANameSuggestingTheCountOfPapers() throws Exception {
        savePaper(papers, "one", "text");
        Notepaper notepaper = startWith(papers);
        JTabbedPane tabs = tabs(notepaper);

        click(button(notepaper, "toolbar.button.addTab"));
        // With one paper loaded, the suggested name is "tab1". Cancelling leaves the tab count
        // unchanged.
        assertEquals("tab1", answer(null, CANCEL));
        assertEquals(1, tabs.getTabCount());

        addPaper(notepaper, "notes");
        assertEquals(2, tabs.getTabCount());
        assertEquals("notes", tabs.getTitleAt(1));
        // The new tab is placed last and selected.
        assertEquals(1, tabs.getSelectedIndex());
    }

    @Test
    public void typedTextIsSavedWhenTheWindowIsDeactivated() throws Exception {
        savePaper(papers, "one", "text");
        savePaper(papers, "two", "text");
        Notepaper notepaper = startWith(papers);
        // The second tab, whichever paper listFiles put there.
        File typedIn = new File(papers, tabs(notepaper).getTitleAt(1) + ".notepaper");
        File other = new File(papers, tabs(notepaper).getTitleAt(0) + ".notepaper");
        invokeAndWait(() -> textArea(notepaper, 1).append("\nmilk\nbread"));
        // Setting the timestamp to 0 makes any rewrite of the untouched paper show up as a changed
        // lastModified.
        other.setLastModified(0);
        deactivate(notepaper);

        PaperInfo loaded = NotepaperFileUtil.loadAPaper(typedIn);
        assertEquals(tabs(notepaper).getTitleAt(1), loaded.getTabName());
        assertEquals("text\nmilk\nbread", loaded.getContent());
        // Only the edited paper was rewritten; the untouched one kept its timestamp.
        assertEquals(0, other.lastModified());

        typedIn.setLastModified(0);
        deactivate(notepaper);
        // A second deactivation with no new typing writes nothing, because the first save cleared
        // the changed flag.
        assertEquals(0, typedIn.lastModified());
    }

    @Test
    public void renameShowsTheCurrentNameAndTheNextSaveWritesTheNewOne() throws Exception {
        File paper = savePaper(papers, "old", "text");
        Notepaper notepaper = startWith(papers);
        JButton rename = button(notepaper, "toolbar.button.nameTab");

        click(rename);
        // The rename dialog suggests the current title. Cancelling keeps that title.
        assertEquals("old", answer(null, CANCEL));
        assertEquals("old", tabs(notepaper).getTitleAt(0));

        click(rename);
        answer("new", OK);
        assertEquals("new", tabs(notepaper).getTitleAt(0));
        deactivate(notepaper);
        // The file name stays the same; only the stored tab name changes, and the content is kept.
        assertEquals("new", NotepaperFileUtil.loadAPaper(paper).getTabName());
        assertEquals("text", NotepaperFileUtil.loadAPaper(paper).getContent());
    }

    @Test
    public void deleteRemovesTheSelectedTabAndItsFileOnlyOnYes() throws Exception {
        savePaper(papers, "one", "text");
        savePaper(papers, "two", "text");
        Notepaper notepaper = startWith(papers);
        JTabbedPane tabs = tabs(notepaper);
        // The second tab, whichever paper listFiles put there.
        File kept = new File(papers, tabs.getTitleAt(0) + ".notepaper");
        File deleted = new File(papers, tabs.getTitleAt(1) + ".notepaper");
        invokeAndWait(() -> tabs.setSelectedIndex(1));
        JButton delete = button(notepaper, "toolbar.button.deleteTab");

        click(delete);
        // Answering no leaves both the tab and its file in place.
        answer(null, "OptionPane.noButtonText");
        assertEquals(2, tabs.getTabCount());
        assertTrue(deleted.exists());

        click(delete);
        answer(null, "OptionPane.yesButtonText");
        assertEquals(1, tabs.getTabCount());
        // The remaining tab is the one that was not selected, which shows the delete acts on the
        // selected index.
        assertEquals(kept.getName(), tabs.getTitleAt(0) + ".notepaper");
        assertFalse(deleted.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void trayIconClickAndFirstMenuItemToggleTheWindow() throws Exception {
        Notepaper notepaper = startWith(papers);
        invokeAndWait(() -> notepaper.setVisible(true));
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // The icon added last is taken as Notepaper's own.
        TrayIcon icon = icons[icons.length - 1];

        trayMouse(icon, MouseEvent.MOUSE_CLICKED, false);
        assertFalse(notepaper.isVisible());
        trayMouse(icon, MouseEvent.MOUSE_CLICKED, false);
        assertTrue(notepaper.isVisible());

        trayMouse(icon, MouseEvent.MOUSE_PRESSED, true);
        // The popup that is now showing heads the menu selection path, which is how the test
        // reaches it without a component reference.
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        JMenuItem showHide = find(popup, JMenuItem.class, TEXTS.getString("systemTray.popMenu.item01"));
        invokeAndWait(showHide::doClick);
        assertFalse(notepaper.isVisible());
        invokeAndWait(showHide::doClick);
        assertTrue(notepaper.isVisible());
    }

    private static FutureTask<Notepaper> start() {
        // The constructor runs on the event thread, where the Swing components are built. get() on
        // the returned task waits for it and rethrows anything it threw.
        FutureTask<Notepaper> starting = new FutureTask<Notepaper>(Notepaper::new);
        invokeLater(starting);
        return starting;
    }

    /** Writes ~/.notepapers, with the folder under its key unless it is null, then starts. */
    private Notepaper startWith(File folder) throws Exception {
        Properties config = new Properties();
        if (folder != null) {
            config.setProperty("my.notepapers.repository", folder.getPath());
        }
        try (OutputStream out = new FileOutputStream(new File(home, ".notepapers"))) {
            // Written before every start, so each start reads exactly the folder setting given
            // here.
            config.store(out, null);
        }
        // Ten seconds bounds the wait in case an unexpected dialog blocks the constructor.
        return start().get(10, SECONDS);
    }

    /** Saves a paper whose file is named after its tab. */
    private static File savePaper(File folder, String tabName, String content) {
        // The file name is the tab name plus .notepaper, matching the file returned below.
        NotepaperFileUtil.savePaper(folder.getPath(), NotepaperFileUtilTest.paper(tabName + ".notepaper", tabName, content));
        return new File(folder, tabName + ".notepaper");
    }

    private static void addPaper(Notepaper notepaper, String name) throws Exception {
        click(button(notepaper, "toolbar.button.addTab"));
        answer(name, OK);
    }

    private static void deactivate(Notepaper notepaper) throws Exception {
        invokeAndWait(() -> {
            // Calls the listeners directly instead of moving focus, so saving does not depend on
            // the window manager. Running inside invokeAndWait means the save has finished when
            // this returns.
            for (WindowListener listener : notepaper.getWindowListeners()) {
                listener.windowDeactivated(new WindowEvent(notepaper, WindowEvent.WINDOW_DEACTIVATED));
            }
        });
    }

    /** A mouse click as the button gets it: press, release, click. Later, as it may open a dialog. */
    private static void click(JButton button) {
        invokeLater(() -> {
            // Press, release, then click at (1,1) with the left button: the order that lets a
            // button react the way it would to a real click.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // invokeAndWait would keep the test thread waiting on a modal dialog that only the
                // test thread can answer.
                button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    private static void trayMouse(TrayIcon icon, int id, boolean popupTrigger) throws Exception {
        // The event source is a throwaway Canvas, since the constructor requires a Component. Only
        // the popup trigger uses the right button; every other event uses the left one.
        MouseEvent event = new MouseEvent(new Canvas(), id, System.currentTimeMillis(), 0, 10, 10, 1, popupTrigger,
                popupTrigger ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
        invokeAndWait(() -> {
            for (MouseListener listener : icon.getMouseListeners()) {
                // Only pressed and clicked are routed. Any other id is delivered to mouseClicked.
                if (id == MouseEvent.MOUSE_PRESSED) {
                    listener.mousePressed(event);
                } else {
                    listener.mouseClicked(event);
                }
            }
        });
    }

    /**
     * Answers the option pane that shows: types the text into its field unless it is null, then
     * presses the button that UIManager names under buttonKey. Returns what the field suggested.
     */
    private static String answer(String text, String buttonKey) throws Exception {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        // Confirm dialogs have no text field, so field stays null and the text argument must also
        // be null for them.
        JTextField field = find(pane, JTextField.class, null);
        String suggested = field == null ? null : field.getText();
        // The button is matched by the localized text UIManager gives for the key, for example OK
        // or Yes.
        JButton button = find(pane, JButton.class, UIManager.getString(buttonKey));
        invokeAndWait(() -> {
            if (text != null) {
                field.setText(text);
            }
            button.doClick();
        });
        // Lets the code after the dialog finish.
        invokeAndWait(() -> { });
        return suggested;
    }

    private static <T extends Component> T awaitDialog(Class<T> type) throws InterruptedException {
        // Polls up to 100 times at 100 ms each, about ten seconds, before failing.
        for (int tries = 0; tries < 100; tries++) {
            for (Window window : Window.getWindows()) {
                // Only dialogs that are showing are searched, so a dialog that was closed but not
                // yet disposed cannot be found again.
                T found = window instanceof JDialog && window.isShowing() ? find(window, type, null) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName() + " showed");
    }

    /** The first component of the type below root, with the given text if that is not null. */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        // Searches depth-first, testing each child before its own children, so the first match in
        // component order wins.
        for (Component component : root.getComponents()) {
            // The text test casts to AbstractButton, so a non-null text works only with button
            // types.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JButton button(Notepaper notepaper, String key) {
        // Toolbar buttons are matched by their localized labels from the program's bundle.
        return find(notepaper, JButton.class, TEXTS.getString(key));
    }

    private static JTabbedPane tabs(Notepaper notepaper) {
        return find(notepaper, JTabbedPane.class, null);
    }

    private static JTextArea textArea(Notepaper notepaper, int index) {
        // Each tab holds a scroll pane whose view is the paper's text area.
        return (JTextArea) ((JScrollPane) tabs(notepaper).getComponentAt(index)).getViewport().getView();
    }
}
