/*
 * Runs a desktop note window where each tab holds one text paper, stored as its own file in a
 * chosen folder. The constructor reads or asks for that folder, loads every matching file into a
 * tab, and puts a system tray icon whose menu toggles the window or quits. The tab pane and
 * paperInfos share one order, so tab index i maps to paperInfos element i, and every add and
 * remove touches both. Edits only set a dirty flag; changed papers are written when the window
 * loses activation or the quit item is chosen.
 */
package org.melbera.notepaper.ui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class Notepaper extends javax.swing.JFrame implements FilenameFilter {
    
    private static final long serialVersionUID = 8293969334862838704L;

    /**
     * Name of the properties file in the user's home directory that records where the papers
     * folder is.
     */
    private static final String CONFIG_FILE_NAME = ".notepapers";
    
    private static final String IN_CONFIG_FILE_REPOSITORY_KEY = "my.notepapers.repository";
    
    /**
     * Suffix of every paper file; accept uses it to pick files to load, and new papers get it on
     * their generated names.
     */
    private static final String DATA_FILE_EXTENTION = ".notepaper";
    
    private ResourceBundle resourceBundle;
    
	private File papersDir;
	
	/**
	 * One entry per open tab, kept in the same order as the tabs in jTabbedPane1.
	 */
	private List<PaperInfo> paperInfos = new ArrayList<PaperInfo>();
	
    private JButton addTabBtn;
    private JButton deleteTabBtn;
    private JLabel jLabel1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JPopupMenu jPopupMenu1;
    private JSeparator jSeparator1;
    private JTabbedPane jTabbedPane1;
    private JToolBar jToolBar1;
    private JButton nameTabBtn;

    /**
     * The order of steps matters: initComponents needs the resource bundle, loadContent needs
     * papersDir set by firstRunSetup, and setSystemTray uses the popup menu built in
     * initComponents.
     */
    public Notepaper() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		    // can't set the system look and feel; the default one stays in use.
			e.printStackTrace();
		}
		
		resourceBundle = ResourceBundle.getBundle("ResourceBundle");
        initComponents();
        firstRunSetup();
        loadContent();
        setSystemTray();
        
        //Setting size and location
        setSize(500, 400);
        // Centers the window: on a 1920x1080 screen the 500x400 window lands at (710, 340).
        double sWidth = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double sHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        setLocation((int)(sWidth - getWidth())/2, (int)(sHeight - getHeight())/2);
    }
	
	private void setSystemTray() {
		URL imgURL = this.getClass().getResource("/icon.gif");
	    Icon icon = new ImageIcon(imgURL);
	    // The tray icon shows jPopupMenu1 as its menu; a direct action on the icon toggles the
	    // window like the first menu item does.
	    TrayIcon trayIcon = new TrayIcon(icon, "Notepapers", jPopupMenu1);
	    trayIcon.setIconAutoSize(true);
	    
	    trayIcon.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				displayMainWindow(evt);
			}
		});
	    
	    SystemTray systemTray = SystemTray.getDefaultSystemTray();
	    systemTray.addTrayIcon(trayIcon);
	}
	
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jSeparator1 = new JSeparator();
        jMenuItem2 = new JMenuItem();
        jLabel1 = new JLabel();
        jToolBar1 = new JToolBar();
        addTabBtn = new JButton();
        nameTabBtn = new JButton();
        deleteTabBtn = new JButton();
        jTabbedPane1 = new JTabbedPane();

        jMenuItem1.setText(resourceBundle.getString("systemTray.popMenu.item01"));
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                displayMainWindow(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);
        jPopupMenu1.add(jSeparator1);

        jMenuItem2.setText(resourceBundle.getString("systemTray.popMenu.item02"));
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitSystem(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jLabel1.setText("jLabel1");

        // Losing window activation saves all changed papers, so edits reach disk when the user
        // switches away.
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent evt) {
                formWindowDeactivated(evt);
            }
        });

        addTabBtn.setText(resourceBundle.getString("toolbar.button.addTab"));
        // The add button reacts to mouse clicks, while the other two buttons use action listeners.
        addTabBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                addNewPaper(evt);
            }
        });
        jToolBar1.add(addTabBtn);
        addTabBtn.getAccessibleContext().setAccessibleName("");

        nameTabBtn.setText(resourceBundle.getString("toolbar.button.nameTab"));
        nameTabBtn.setFocusable(false);
        nameTabBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        nameTabBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        nameTabBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nameNewTabName(evt);
            }
        });
        jToolBar1.add(nameTabBtn);
        
        deleteTabBtn.setText(resourceBundle.getString("toolbar.button.deleteTab"));
        deleteTabBtn.setFocusable(false);
        deleteTabBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteTabBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        deleteTabBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteTab(evt);
            }
        });
        jToolBar1.add(deleteTabBtn);


        getContentPane().add(jToolBar1, BorderLayout.NORTH);
        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

        pack();
    }

    private void displayMainWindow(ActionEvent evt) {
    	System.out.println("(getExtendedState() == ICONIFIED): " + (getExtendedState()==ICONIFIED));
    	System.out.println("getExtendedState(): " + getExtendedState());
        // Toggles: a visible window is hidden; a hidden one is shown, raised and restored if
        // minimized.
        if (isVisible()) {
            setVisible(false);
        } else {
        	setVisible(true);
			toFront();
			if (getExtendedState() == ICONIFIED)
				setExtendedState(NORMAL);
        }
    }

    private void exitSystem(ActionEvent evt) {
        System.out.println("Quit menu item selected!");
        
        // write to disk
        save2File();

        System.out.println("============== Quit the App now! ==============");
        // System.exit ends the process here, so the save above is the last chance to write edits.
        System.exit(0);
    }

    private void addNewPaper(MouseEvent evt) {
        // The suggested name is "tab" plus the current paper count, e.g. "tab3" when three papers
        // exist.
        String tabName = JOptionPane.showInputDialog(this, resourceBundle.getString("tabName.input.label"), "tab" + paperInfos.size());
        if (tabName == null) {
            // the dialog was cancelled
            return;
        }
        
        PaperInfo paperInfo = new PaperInfo();
        paperInfo.setTabName(tabName);
        // The file name is the current time in milliseconds followed by the suffix; it is fixed at
        // creation and kept across renames.
        paperInfo.setFilename(System.currentTimeMillis() + DATA_FILE_EXTENTION);
        // Marked changed so the new, still empty paper is written at the next save even if nothing
        // is typed.
        paperInfo.setContentChanged(true);
        paperInfos.add(paperInfo);
        
        newTab(paperInfo);      
    }
    
    private void formWindowDeactivated(WindowEvent evt) {
        save2File();
    }
    
    private void nameNewTabName(ActionEvent evt) {
        int index = jTabbedPane1.getSelectedIndex();
        if (index < 0) {
            return;
        }
        String tabName = JOptionPane.showInputDialog(this, 
                resourceBundle.getString("tabName.input.label"), 
                jTabbedPane1.getTitleAt(index));
        if (tabName == null) {
            // the dialog was cancelled
            return;
        }
        
        // The selected tab index doubles as the paperInfos index, relying on both sharing one
        // order.
        PaperInfo paperInfo = paperInfos.get(index);
        paperInfo.setTabName(tabName);
        // Marking the paper changed makes the new name reach its file at the next save.
        paperInfo.setContentChanged(true);
        jTabbedPane1.setTitleAt(index, tabName);
    }
    
    private void deleteTab(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(this, 
                resourceBundle.getString("tab.delete.label"), 
                resourceBundle.getString("tab.delete.label"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            System.out.println("deleting the paper...........");
            // The index is read only after confirmation; with no tabs nothing is removed.
            int index = jTabbedPane1.getSelectedIndex();
            if (index < 0) {
                return;
            }
            // The paper and its tab are removed at the same index, keeping the two aligned;
            // deletion gives false when no file exists yet, e.g. a new paper never saved, and that
            // result is only logged.
            boolean deleted = NotepaperFileUtil.deleteThePaper(papersDir.toString(), paperInfos.remove(index));
            System.out.println("deleting the paper from disk is " + deleted);
            jTabbedPane1.remove(index);
        }
        
    }
    
    private void newTab(PaperInfo paperInfo) {
        // save2File later reaches this text area through exactly this nesting: tab component,
        // scroll pane viewport, text area.
        JTextArea tmpTextArea = new JTextArea();
        tmpTextArea.setLineWrap(true);
        if (paperInfo.getContent() != null) {
            // Text is set before the listener is attached, so loading a paper does not mark it
            // changed.
            tmpTextArea.setText(paperInfo.getContent());
        }
        
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(tmpTextArea);
        
        Document tmpDocument = tmpTextArea.getDocument();
        // The PaperInfo rides on the document as a property so the listener can tell which paper
        // an edit belongs to.
        tmpDocument.putProperty("my.pageInfo", paperInfo);
        // Setting change listener.
        tmpDocument.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                PaperInfo info = (PaperInfo)e.getDocument().getProperty("my.pageInfo");
                // Only the first edit after a save or load flips the flag; later ones return
                // early.
                if (info.isContentChanged()) return;
                info.setContentChanged(true);
            }

            public void removeUpdate(DocumentEvent e) {
                insertUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                insertUpdate(e);
            }
        });
        
        jTabbedPane1.addTab(paperInfo.getTabName(), jScrollPane);
        // The new tab becomes selected and its text area gets focus, so an added paper is ready
        // for typing.
        jTabbedPane1.setSelectedComponent(jScrollPane);
        tmpTextArea.requestFocusInWindow();
    }
    
    private void loadContent() {
        // Only names ending in the suffix are listed; listFiles gives no set order, so tab order
        // after a restart follows what the file system returns.
        File[] files = this.papersDir.listFiles(this);
        if ((files == null) || (files.length < 1)) return;
        
        PaperInfo paperInfo;
        for (File file : files) {
            if (accept(null, file.getName())) {
                // Each file becomes a PaperInfo marked unchanged, so loaded papers are not
                // rewritten until edited.
                paperInfo = NotepaperFileUtil.loadAPaper(file);
                paperInfos.add(paperInfo);
                newTab(paperInfo);
            }
        }
    }
    
    private void save2File(){
        String content;
        for (PaperInfo paperInfo : paperInfos) {
            // Unchanged papers are skipped, so only edited, renamed or new papers are written.
            if (!paperInfo.isContentChanged()) continue;
            
            // Finds the paper's tab by its list position and reads the current text through the
            // viewport; this relies on matching tab and list orders and on the layout built in
            // newTab.
            content = ((JTextArea) ((JScrollPane)jTabbedPane1.getComponentAt(paperInfos.indexOf(paperInfo))).getViewport().getView()).getText();
            paperInfo.setContent(content);
            // savePaper clears the changed flag only after a successful write, so a failed write
            // is tried again at the next save.
            NotepaperFileUtil.savePaper(papersDir.toString(), paperInfo);
        }
    }
    
    @Override
    public boolean accept(File dir, String name) {
        // The directory argument is ignored, which lets loadContent call this with null.
        return name.endsWith(DATA_FILE_EXTENTION);
    }
    
    private void checkPath() {
        // Creates the papers folder if missing; mkdir makes only the last level of the path.
        if (!papersDir.exists()) {
            papersDir.mkdir();
        }
    }
    
    public static void main(String args[]) {
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new Notepaper().setVisible(true);
            }
        });
    }
    
    private void firstRunSetup() {
        // Whether the config file exists decides between reading the stored folder and asking the
        // user for one.
        File configFile = new File(System.getProperty("user.home") + File.separator + CONFIG_FILE_NAME);
        if (configFile.exists()) {
            Properties props = new Properties();
            InputStream fin = null;
            try {
                fin = new FileInputStream(configFile);
                props.load(fin);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        // There have no things to do for this exception.Ignores this exception.
                    }
                }
            }
            
            // With the key absent, or the file unreadable so props stays empty, the papers folder
            // falls back to the home directory itself.
            papersDir = new File(props.getProperty(IN_CONFIG_FILE_REPOSITORY_KEY, configFile.getParent()));
            checkPath();
        } else {
            resetNotepapersRepository();
        }
    }
    
    private void resetNotepapersRepository() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(resourceBundle.getString("repository.fileChooser.title"));
        chooser.setApproveButtonText(resourceBundle.getString("repository.fileChooser.confirm"));
        // This runs from the constructor, so the chooser appears before the main window is shown.
        int result = chooser.showOpenDialog(this);
        File selectedObj = chooser.getSelectedFile();
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = selectedObj.getAbsolutePath();
            System.out.println(IN_CONFIG_FILE_REPOSITORY_KEY + ": " + path);
            // The chosen absolute path goes into the config so later starts skip this dialog.
            saveRepository(path);
        } else {
            // The user doesn't select a path, so the App can't go on working. Quit the App.
            System.exit(1);
        }
    }
    
    private void saveRepository(String path) {
        File configFile = new File(System.getProperty("user.home") + File.separator + CONFIG_FILE_NAME);
        Properties props = new Properties();
        props.setProperty(IN_CONFIG_FILE_REPOSITORY_KEY, path);
        OutputStream out = null;
        try {
            out = new FileOutputStream(configFile);
            props.store(out, "Don't modify the file!!!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // There have no things to do for this exception.Ignores this exception.
                }
            }
        }
        // papersDir is set even if writing the config failed, so this run still works but the
        // dialog returns at the next start.
        papersDir = new File(path);
    }
    
}
