/*
 * Reads, writes and deletes paper files. A paper is stored as its tab name and text wrapped in
 * marker strings, encoded as UTF-8 and then MIME Base64; loading reverses this and cuts the name
 * and text out between the markers. Every write replaces the whole file, and the changed flag on
 * PaperInfo decides whether a save happens at all.
 */
package org.melbera.notepaper.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Random;

public class NotepaperFileUtil {

	/**
	 * The markers are plain strings, not parsed XML; loading locates them with indexOf.
	 */
	private static String ROOT_ELEMENT_START = "<notepaperXX>";
	private static String ROOT_ELEMENT_END = "</notepaperXX>";
	private static String TAB_NAME_ELEMENT_START = "<tabnameXX>";
	private static String TAB_NAME_ELEMENT_END = "</tabnameXX>";
	private static String CONTENT_ELEMENT_START = "<contentXX>";
	private static String CONTENT_ELEMENT_END = "</contentXX>";
	
	/**
	 * Returns a paper marked unchanged, with its filename taken from the file's own name. If the file
	 * cannot be read or decoded, or lacks a marker, the paper gets a random "error" name and a
	 * warning text.
	 */
	public static PaperInfo loadAPaper(File file){
		InputStream in = null;
        Base64.Decoder decoder = null;
        byte[] bytes = null;
        
        try {
            in = new FileInputStream(file);
            decoder = Base64.getMimeDecoder();
            // The MIME decoder ignores the line breaks the MIME encoder inserts every 76
            // characters.
            bytes = decoder.decode(in.readAllBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // There have no things to do for this exception.Ignores this exception!
            }
            in = null;
            decoder = null;
        }
        
        PaperInfo paper = new PaperInfo();
        paper.setFilename(file.getName());
        paper.setContentChanged(false);
        // Extract the tab name and content from the decoded text.
        String xmlString = null;
        try {
            // If reading failed, bytes is still null and this line throws, so an unreadable file
            // lands in the error branch below.
            xmlString = new String(bytes, "UTF-8");
            // The name is the text between the first start marker and the first end marker.
            paper.setTabName(xmlString.substring(xmlString.indexOf(TAB_NAME_ELEMENT_START) + TAB_NAME_ELEMENT_START.length(), xmlString.indexOf(TAB_NAME_ELEMENT_END)));
            paper.setContent(xmlString.substring(xmlString.indexOf(CONTENT_ELEMENT_START) + CONTENT_ELEMENT_START.length(), xmlString.indexOf(CONTENT_ELEMENT_END)));
            
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error paper keeps the real file name and stays marked unchanged, so it is not
            // written unless the user edits it.
            paper.setTabName("error" + new Random().nextInt());
            paper.setContent("Loading the paper FAILED!! DON'T DO ANY TYPE "
                    + "If you DON'T WANT TO OVERWRITE the content of the paper! "
                    + "Please NOW backup all the .notepaper fils "
                    + "BEFORE ANY OPERATION.");
        }
        
        return paper;
	}
	
	public static void savePaper(String papersDir, PaperInfo paperInfo){
	    if (!paperInfo.isContentChanged()) return;
	    
	    StringBuilder strBuilder = new StringBuilder(ROOT_ELEMENT_START);
        strBuilder.append(TAB_NAME_ELEMENT_START);
        strBuilder.append(paperInfo.getTabName());
        strBuilder.append(TAB_NAME_ELEMENT_END);
        strBuilder.append(CONTENT_ELEMENT_START);
        // A null text is stored as an empty content section.
        if (paperInfo.getContent() != null) {
            strBuilder.append(paperInfo.getContent());
        }
        strBuilder.append(CONTENT_ELEMENT_END);
        strBuilder.append(ROOT_ELEMENT_END);
        
        String fullFileName = papersDir + File.separator + paperInfo.getFilename();
        System.out.print("fileName: " + fullFileName);
        OutputStream out = null;
        try {
            // FileOutputStream truncates any existing file, so the whole paper is rewritten.
            out = new FileOutputStream(fullFileName);
            out.write(Base64.getMimeEncoder().encode(strBuilder.toString().getBytes("UTF-8")));
            // Reached only after the write returned; on any exception the flag stays set.
            paperInfo.setContentChanged(false);
            System.out.println("  Saving is OK!");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // There have no things to do for this exception.Ignores this exception!
            }
            out = null;
        }
    }
	
	/**
	 * Writes each changed paper; the check here repeats the one inside savePaper.
	 */
	public static void savePapers(String papersDir, List<PaperInfo> paperInfos) {
	    for (PaperInfo paperInfo : paperInfos) {
	        if (!paperInfo.isContentChanged()) continue;
	        savePaper(papersDir, paperInfo);
	    }
	}
	
	public static boolean deleteThePaper(String papersDir, PaperInfo paperInfo) {
        String fullFileName = papersDir + File.separator + paperInfo.getFilename();
        File file = new File(fullFileName);
        // Gives false when the file is missing or cannot be removed; the path is built the same
        // way as in savePaper.
        return file.delete();
    }
}
