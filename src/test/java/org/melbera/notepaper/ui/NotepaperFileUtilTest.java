/*
 * Checks the file round trip that Notepaper relies on: the paper helper builds a PaperInfo flagged
 * as changed, savePaper and savePapers write it into a folder, and loadAPaper reads it back. The
 * tests also pin down which papers get written, how a failed write leaves its flag, and what
 * deleting an absent file returns.
 */
package org.melbera.notepaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotepaperFileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A paper marked changed, as the program marks new and edited ones. */
    static PaperInfo paper(String filename, String tabName, String content) {
        PaperInfo paper = new PaperInfo();
        paper.setFilename(filename);
        paper.setTabName(tabName);
        paper.setContent(content);
        // Set to true because the save methods are expected to write only papers whose flag is
        // set.
        paper.setContentChanged(true);
        return paper;
    }

    @Test
    public void savedPaperLoadsBackWithItsNameAndText() {
        // Longer than one 76-character Base64 line, so the line breaks must be skipped on load.
        String text = "Grüße aus Köln, 日本語のメモ\nsecond line\r\nthird line, long enough to wrap the Base64 text";
        PaperInfo saved = paper("1.notepaper", "Einkäufe", text);
        NotepaperFileUtil.savePaper(tmp.getRoot().getPath(), saved);
        // A successful write clears the flag, so a later save skips this paper until it is edited
        // again.
        assertFalse(saved.isContentChanged());

        PaperInfo loaded = NotepaperFileUtil.loadAPaper(new File(tmp.getRoot(), "1.notepaper"));
        assertEquals("Einkäufe", loaded.getTabName());
        assertEquals(text, loaded.getContent());
        assertEquals("1.notepaper", loaded.getFilename());
        // A freshly loaded paper counts as unchanged, so loading alone never causes a rewrite.
        assertFalse(loaded.isContentChanged());
    }

    @Test
    public void onlyChangedPapersAreWrittenAndAFailedWriteStaysChanged() {
        PaperInfo unchanged = paper("1.notepaper", "one", "text");
        unchanged.setContentChanged(false);
        NotepaperFileUtil.savePaper(tmp.getRoot().getPath(), unchanged);
        // The unchanged paper has now been offered twice, once alone and once in the list, and was
        // written neither time. The second paper's null content still yields a file.
        NotepaperFileUtil.savePapers(tmp.getRoot().getPath(), Arrays.asList(unchanged, paper("2.notepaper", "two", null)));
        assertEquals(Arrays.asList("2.notepaper"), Arrays.asList(tmp.getRoot().list()));

        PaperInfo failed = paper("3.notepaper", "three", "text");
        // The folder does not exist, so the write cannot succeed.
        NotepaperFileUtil.savePaper(new File(tmp.getRoot(), "missing").getPath(), failed);
        // A failed write keeps the flag set, so the paper is tried again on a later save.
        assertTrue(failed.isContentChanged());
    }

    @Test
    public void deletingAMissingPaperAnswersFalse() {
        assertFalse(NotepaperFileUtil.deleteThePaper(tmp.getRoot().getPath(), paper("1.notepaper", "one", "text")));
    }
}
