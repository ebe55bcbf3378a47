/*
 * Holds one paper's state: its tab title, its file name inside the papers folder, its text, and
 * whether it needs saving.
 */
package org.melbera.notepaper.ui;

public class PaperInfo {
	private String tabName;
	private String filename;
	/**
	 * Set by edits, renames and creation; cleared after a save.
	 */
	private boolean contentChanged;
	private String content;
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public boolean isContentChanged() {
		return contentChanged;
	}

	public void setContentChanged(boolean contentChanged) {
		this.contentChanged = contentChanged;
	}

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
