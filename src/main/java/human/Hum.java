/*
 * Builds PDF tables of contents for a submission folder the user picks in an SWT directory dialog.
 * mainloop drives the run: it checks that the folder has an m1 subfolder, counts PDFs with
 * numberfiles, and asks whether the submission is large. On yes it writes one TOC per module
 * folder m1 to m5 and then a ctd-toc.pdf that links to those; on no it writes a single ctd-toc.pdf
 * for everything. stepin walks the folders and writes names through printdir and relative links
 * through printlink, and optimisePdf linearizes each finished file with qpdf. Call setheader
 * before mainloop, because every builder reads the shared localheader for its page header.
 */
package human;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Hum{

	/**
	 * Static and only ever incremented, so mainloop must reset it to zero before each count.
	 */
	static int numberfilesinsubmission;
	/**
	 * Static, so setheader on any instance sets the header text for every TOC built afterwards.
	 */
	static String localheader;
	
	public void setheader(String header){
		localheader = header;
	}

	// Recursively counts the PDF files below dir
	public static void numberfiles(File dir){		
		String ext = ".pdf";
		File[] listFile = dir.listFiles();	
		// listFiles returns null for a non-directory or on an I/O error, and such a folder then
		// adds nothing to the count.
		if (listFile != null)
		{
			for (int i = 0; i < listFile.length; i++)
			{
				// The match is case-sensitive, so a file named "A.PDF" is not counted.
				if (listFile[i].getName().endsWith(ext))
					numberfilesinsubmission++;
				else if (listFile[i].isDirectory())
					numberfiles(listFile[i]);
			}
		}		
	}

	static String getpath(Shell shell){
		// open returns null when the user cancels; mainloop then fails at new File(null) and logs
		// the exception.
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
		dialog.setText("Browse for NeeS Submission folder");
		dialog.setMessage("Select your NeeS Submission folder (0000 or xxxx)");
		dialog.setFilterPath("c:/");
		return dialog.open();
	}

	public static boolean largesubmission(Shell shell, int numberpdfs){
		// Starts as true, so any dialog result other than NO is treated as a large submission.
		boolean result = true;
		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.NO);
		mb.setText("Examplesoft NeeS TOC Builder");
		mb.setMessage("There are " + numberpdfs + " PDFs in your submission.\nDo you want TOCs for a large submission ?\n");
		switch (mb.open()) {
			case SWT.YES:
				result = true;
				break;
			case SWT.NO:
				result = false;
				break;
		}
		return result;
	}


	public static boolean testfileexistance(String filename, String module){
		// module may hold separators itself; trymakelinkedmoduletoc passes "m1" + separator +
		// "m1-toc.pdf".
		return new File(filename+File.separator+module).exists();
	}

	// True for the names of the generated TOC files
	public static boolean checkfilenamefortoc(String name){
		// Exact, case-sensitive names; stepin applies this only at level 0, i.e. in the folder
		// where a walk starts.
		boolean rt = false;
		if (name.equals("ctd-toc.pdf"))
			rt = true;
		if (name.equals("m1-toc.pdf"))
			rt = true;
		if (name.equals("m2-toc.pdf"))
			rt = true;
		if (name.equals("m3-toc.pdf"))
			rt = true;
		if (name.equals("m4-toc.pdf"))
			rt = true;
		if (name.equals("m5-toc.pdf"))
			rt = true;
		return(rt);
	}

	// Linearizes the PDF in place with qpdf, working from a temporary copy
	public static void optimisePdf(String filename) {
		File file = new File(filename);
		File renamedFile = new File(filename+"xx");
		// The original becomes the qpdf input and its old name becomes the output. If this rename
		// fails, qpdf has no input, so linearized stays false and the restore branch below finds
		// no copy to move back.
		file.renameTo(renamedFile);		
		boolean linearized = false;
		try {
			// Each path is one element of the argument array, so folders with spaces work without
			// quoting.
			Process process = Runtime.getRuntime().exec(new String[] {"qpdf", "--linearize", filename+"xx", filename});
			// The output is read to the end before waitFor, and each line goes to the debug log.
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				Mainframe.debug("Hum", "optimisePdf", line);
			}
			input.close();
			// qpdf exits with 0, or 3 after warnings, when it has written the result.
			int exit = process.waitFor();
			linearized = exit == 0 || exit == 3;
		} catch (Exception err) {
			Mainframe.logError("Hum", "optimisePdf", "Error!", err);
		} 
		// The temporary copy is removed only once qpdf has written the result; when qpdf is
		// missing or fails, the original is put back under its name.
		if (linearized)
			renamedFile.delete();
		else if (renamedFile.exists()) {
			// The possibly partial qpdf output is deleted first, because renameTo can fail when
			// the target name already exists.
			file.delete();
			renamedFile.renameTo(file);
		}
	}

	public static int countstring(String s){
		return s.length();
	}

	public static String replacebackslash(String s){
		// Turns platform separators into "/", as PDF file links expect; on Windows "m1\a.pdf"
		// becomes "m1/a.pdf", and on Unix nothing changes.
		String backslash =  System.getProperty("file.separator");
		s = s.replace(backslash, "/");
		return (s);
	}

	public static boolean checknees(Shell shell, String filename){
		// Only m1 is checked; the other module folders may be missing.
		File file = new File(filename+File.separator+"m1");
		boolean exists = file.exists();
		if (!exists){
			MessageBox mb = new MessageBox(shell, SWT.OK);
			mb.setText("Examplesoft NeeS TOC Builder");
			mb.setMessage("Folder m1 is missing inside your submission.\nTOCs cannot be made.");
			mb.open();
		}
		return(exists);
	}

	public static String relativepath( int start,  String s){
		// Callers pass the root length plus one, so the separator after the root is dropped too:
		// root "C:\sub" (6 chars) with path "C:\sub\m1\a.pdf" and start 7 gives "m1\a.pdf".
		return(s.substring(start,s.length()));			
	}

	public static void printdir(Document d, String s, int level) throws DocumentException, IOException {
		Paragraph paragraph = new Paragraph("");			
		// Indent is 10 points per nesting level, with level 0 flush left.
		paragraph.setIndentationLeft(10*level) ;
		paragraph.setLeading(15);
		Font font = new Font(Font.HELVETICA,11,Font.NORMAL);
		font.setColor(new Color(0, 15, 0));
		Chunk ch = new Chunk(s, font);
		paragraph.add(ch);
		d.add(paragraph);	
	}

	public static void printlink(Document d, String s, String ref, int level) throws DocumentException {
		Paragraph paragraph = new Paragraph("");			
		// stepin passes level+1, so a file link lines up with subfolder names of the same folder;
		// at level 0 both sit at indent 0.
		paragraph.setIndentationLeft(10*(level-1)) ;
		paragraph.setLeading(15);
		Font font = new Font(Font.TIMES_ROMAN,10,Font.NORMAL);
		font.setColor(new Color(0, 0, 255));
		ref = replacebackslash(ref);
		Chunk ch = new Chunk(s, font);
		// A go-to action that opens the named file, relative to this PDF, at page 1.
		ch.setAction(new PdfAction(ref, 1));
		paragraph.add(ch);
		d.add(paragraph);	
	}

	public static void printlink_main(Document d, String s, String ref, int level)
	throws DocumentException {
		Paragraph paragraph = new Paragraph("");			
		// The indent and leading are fixed, whatever level is passed.
		paragraph.setIndentationLeft(20);
		paragraph.setLeading(40);
		Font font = new Font(Font.TIMES_ROMAN,14,Font.UNDERLINE);
		font.setColor(new Color(0, 0, 255));

		ref = replacebackslash(ref);
		Chunk ch = new Chunk(s, font);
		ch.setAction(new PdfAction(ref, 1));
		paragraph.add(ch);
		d.add(paragraph);	
	}

	// Builds ctd-toc.pdf linking to the existing module TOCs
	public static void trymakelinkedmoduletoc(Shell shell, String filename, boolean demomode)
	throws DocumentException, FileNotFoundException {		
		// Index 0 stays empty, so header[m] is the title of module m.
		String header[] = new String[6];
		header[1] = "Module 1 Administrative Information and Prescribing Information";
		header[2] = "Module 2 Summaries";
		header[3] = "Module 3 Quality";
		header[4] = "Module 4 Nonclinical Study Reports";
		header[5] = "Module 5 Clinical Study Reports";
		Document document = new Document();
		PdfWriter writer = null;
		try {
			writer = PdfWriter.getInstance(document, new FileOutputStream(filename + File.separator + "ctd-toc.pdf"));
		} catch (FileNotFoundException e) {
			Mainframe.logError("Hum", "trymakelinkedmoduletoc", "File not found!", e);
			// The error is logged and rethrown, and mainloop logs it again.
			throw e;
		} catch (DocumentException e) {
			Mainframe.logError("Hum", "trymakelinkedmoduletoc", "Document error!", e);
			throw e;
		}		
		Font font = new Font(Font.HELVETICA,10,Font.BOLD);
		// true appends the page number after "Page: ".
		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", font), true);
		footer.setBorder(Rectangle.NO_BORDER);
		footer.setAlignment(Element.ALIGN_CENTER);
		// Header and footer are set before document.open so they appear from the first page
		// onward.
		document.setFooter(footer);	
		Font fb = new Font(Font.HELVETICA,10,Font.BOLD);
		HeaderFooter headerM = new HeaderFooter(new Phrase(localheader, fb), false);
		headerM.setBorder(Rectangle.BOTTOM);
		headerM.setAlignment(Element.ALIGN_LEFT);
		document.setHeader(headerM);
		document.open();
		if(demomode){
			// Called once, right after open, so only the first page gets the watermark.
			writeevaluation(writer);
		}
		document.addTitle("ctd-toc.pdf");
		document.addKeywords("NeeS TOC");
		document.addCreator("Examplesoft NeeS TOC Builder");
		String company = Mainframe.prop.getProperty("company");
		if(company!=null) {
			// Drops the last parenthesised part for the author field: "Example Ltd (licence 1)"
			// becomes "Example Ltd".
			if (company.indexOf("(") != -1)company = company.substring(0,company.lastIndexOf("(")).trim();
			document.addAuthor(company);
		}
		String propfingerprintkey = Mainframe.prop.getProperty("fingerprintkey");
		// Custom info entries TOCKey1 to TOCKey5 are each written only when their property is set;
		// TOCKey4 holds the untrimmed company text.
		if (propfingerprintkey!=null) document.addHeader("TOCKey1", propfingerprintkey);
		String propenddatekey = Mainframe.prop.getProperty("enddatekey");
		if (propenddatekey!=null)document.addHeader("TOCKey2", propenddatekey);
		String propcompanykey = Mainframe.prop.getProperty("companykey");
		if (propcompanykey!=null)document.addHeader("TOCKey3", propcompanykey);
		String prop = Mainframe.prop.getProperty("company");
		if (prop!=null)document.addHeader("TOCKey4", prop);
		prop = Mainframe.prop.getProperty("enddate");
		if (prop!=null)document.addHeader("TOCKey5", prop);
		// Only modules whose TOC file already exists get a link, so this must run after
		// trymaketoc. Modules appear in order 1 to 5.
		for (int m=1;m<=5;m++){
			if (testfileexistance (filename, "m"+m+File.separator+"m"+m+"-toc.pdf") ){
				String current_filename = filename+File.separator+"m"+m+File.separator+"m"+m+"-toc.pdf";
				File file = new File(current_filename);
				// The link target is relative to the submission root, e.g. "m1/m1-toc.pdf" after
				// replacebackslash.
				printlink_main(document, header[m], relativepath(filename.length()+1, file.getPath()),0);
			}
		}
		document.close();
		// Runs after close so qpdf gets a complete file.
		optimisePdf(filename+File.separator+"ctd-toc.pdf");
	}

	// Builds the TOC of one module folder, if it exists
	public static void trymaketoc(Shell shell, String filename, String module, boolean demomode)
	throws DocumentException, FileNotFoundException {		
		String current_file = filename + File.separator + module;
		File file = new File(current_file);
		// A missing module folder writes nothing and raises no error.
		if(file.exists()){
			Document document = new Document();
			// There is no catch here, so a failure propagates to mainloop and skips the remaining
			// modules and ctd-toc.pdf.
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream (filename + File.separator + module + File.separator + module + "-toc.pdf"));
			Mainframe.debug("Hum", "trymaketoc", "filename: " + filename + File.separator + module + File.separator + module + "-toc.pdf");
			Font font = new Font(Font.HELVETICA,10,Font.BOLD);
			HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", font), true);
			footer.setBorder(Rectangle.NO_BORDER);
			footer.setAlignment(Element.ALIGN_CENTER);
			document.setFooter(footer);		
			Font fb = new Font(Font.HELVETICA,10,Font.BOLD);
			HeaderFooter headerM = new HeaderFooter(new Phrase(localheader, fb), false);
			headerM.setBorder(Rectangle.BOTTOM);
			headerM.setAlignment(Element.ALIGN_LEFT);
			document.setHeader(headerM);
			document.open();
			if(demomode){
				writeevaluation(writer);
			}
			document.addTitle(module + "-toc.pdf");
			document.addKeywords("NeeS TOC");
			document.addCreator("Examplesoft NeeS TOC Builder");
			String company = Mainframe.prop.getProperty("company");
			if(company!=null) {
				if (company.indexOf("(") != -1)company = company.substring(0,company.lastIndexOf("(")).trim();
				document.addAuthor(company);
			}
			String propfingerprintkey = Mainframe.prop.getProperty("fingerprintkey");
			if (propfingerprintkey!=null) document.addHeader("TOCKey1", propfingerprintkey);
			String propenddatekey = Mainframe.prop.getProperty("enddatekey");
			if (propenddatekey!=null)document.addHeader("TOCKey2", propenddatekey);
			String propcompanykey = Mainframe.prop.getProperty("companykey");
			if (propcompanykey!=null)document.addHeader("TOCKey3", propcompanykey);
			String prop = Mainframe.prop.getProperty("company");
			if (prop!=null)document.addHeader("TOCKey4", prop);
			prop = Mainframe.prop.getProperty("enddate");
			if (prop!=null)document.addHeader("TOCKey5", prop);

			// The "../" works because each module TOC sits one folder below the root, where
			// ctd-toc.pdf is written.
			printlink(document, "[go to ctd-toc.pdf]", "../ctd-toc.pdf",1);
			// Walking from the module folder at level 0 skips this module's own TOC, and links
			// come out relative to the module folder.
			stepin(new File(current_file), document, current_file.length()+1, 0);
			document.close();
			optimisePdf(filename+File.separator+ module + File.separator+ module +"-toc.pdf");
		}
	}

	public static void launchpdfviewer(String filename)  throws SocketException{
		Object[] options = { "Yes, view them", "No" };
		int answer = JOptionPane.showOptionDialog(null, "TOCs are made\nChoose yes to view them", "Examplesoft NeeS TOC Builder "
				, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,options[0]);
		// 0 is the index of "Yes, view them"; closing the dialog returns a different value, and
		// nothing opens.
		if (answer==0){
			// Without Desktop support the viewer is silently not launched.
			if (Desktop.isDesktopSupported()){	    		
				try {
					File myFile = new File(filename);
					Desktop.getDesktop().open(myFile);
				} catch (IOException ex) {
					Mainframe.logError("Hum", "launchpdfviewer", "'" + filename + "' cannot be opened!", ex);
				}			
			}
		}
	}

	public void mainloop(boolean demomode) throws DocumentException, FileNotFoundException{
		Display display= new Display();
		Shell shell = new Shell(display);
		// This tiny minimized shell only serves as the parent of the SWT dialogs.
		shell.setSize(0, 0);
		shell.setMinimized(true);
		shell.open();
		shell.forceFocus();
		shell.forceActive();
		numberfilesinsubmission = 0;

		try{
			String filename = getpath(shell);
			// On cancel, filename is null and this line throws; the catch below logs it.
			thumbs.delete(new File(filename));
			// Checking for m1 stops the run before any TOC is written into a folder that is not a
			// submission.
			if(checknees(shell, filename)){
				numberfiles(new File(filename));
				if(largesubmission(shell, numberfilesinsubmission)){
					trymaketoc(shell, filename, "m1", demomode);
					trymaketoc(shell, filename, "m2", demomode);
					trymaketoc(shell, filename, "m3", demomode);
					trymaketoc(shell, filename, "m4", demomode);
					trymaketoc(shell, filename, "m5", demomode);
					// Built last, since it links only to module TOCs that now exist.
					trymakelinkedmoduletoc(shell, filename, demomode);
				}
				else{
					// Single TOC for the whole submission
					Document document = new Document();
					// Unlike the module path, this path writes no author or TOCKey entries.
					PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename + File.separator + "ctd-toc.pdf"));
					Font font = new Font(Font.HELVETICA,10,Font.BOLD);
					HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", font), true);
					footer.setBorder(Rectangle.NO_BORDER);
					footer.setAlignment(Element.ALIGN_CENTER);
					document.setFooter(footer);		
					Font fb = new Font(Font.HELVETICA,10,Font.BOLD);
					HeaderFooter headerM = new HeaderFooter(new Phrase(localheader, fb), false);
					headerM.setBorder(Rectangle.BOTTOM);
					headerM.setAlignment(Element.ALIGN_LEFT);
					document.setHeader(headerM);
					document.open();
					if(demomode){
						writeevaluation(writer);
					}
					document.addTitle("ctd-toc.pdf");
					document.addKeywords("NeeS TOC");
					document.addCreator("Examplesoft NeeS TOC Builder");
					// Walking from the root at level 0 skips TOC files left at the top by earlier
					// runs, and links are relative to the root.
					stepin(new File(filename), document, filename.length()+1, 0);
					document.close();
					optimisePdf(filename+File.separator+"ctd-toc.pdf");
				}
				// The viewer prompt is offered after both modes, once the files are written.
				try {launchpdfviewer(filename+ File.separator + "ctd-toc.pdf");} catch (SocketException e) {Mainframe.logError("Hum", "mainloop", "Open TOCs error!", e);}
			}
		} catch(Exception ex) {
			Mainframe.logError("Hum", "mainloop", "Error while creatig TOCs!!", ex);
		} finally {
			// Disposing the display also disposes the shell, and this runs even after an error.
			shell.getDisplay().dispose();
		}
	}

	// Draws the rotated evaluation watermark under the page content
	public static void writeevaluation(PdfWriter writer){
		Font bigredfont = new Font(Font.TIMES_ROMAN, 40, Font.NORMAL);
		bigredfont.setColor(255, 0, 0);
		// Drawn under the content so the listing stays readable. The point 297.5, 421 is the
		// centre of the default A4 page, and the angle is 45 degrees on odd pages and -45 on even
		// ones.
		ColumnText.showTextAligned(writer.getDirectContentUnder(),
				Element.ALIGN_CENTER, new Phrase(
						"EVALUATION COPY, copyrights reserved",
						bigredfont), 297.5f, 421, writer
						.getPageNumber() % 2 == 1 ? 45 : -45);
	}

	// Writes folder names and links to PDFs recursively; generated TOCs at the top level are skipped
	public static void stepin(File dir, Document d, int l, int level)
			throws DocumentException {
		String ext = ".pdf";
		File[] listFile = dir.listFiles();
		if (listFile != null) {
			// Sorting by File order gives a stable, alphabetical listing, case-sensitive or not
			// depending on the platform.
			Arrays.sort(listFile);
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					try {
						printdir(d, listFile[i].getName(), level);
					} catch (IOException e) {
						Mainframe.logError("Hum", "stepin", "Print Dir Error!", e);
					}
					// The pre-increment passes level+1 to the child, and the decrement that
					// follows restores level for the next sibling.
					stepin(listFile[i], d, l, ++level);
					level--;
				} else if (listFile[i].getName().endsWith(ext)
						&& !(level == 0 && checkfilenamefortoc(listFile[i]
								.getName()))) {
					try {
						printlink(d, listFile[i].getName(), relativepath(l,
								listFile[i].getPath()), level+1);
					} catch (Exception e) {
						// Any failure on one link is logged and that file is skipped, so the rest
						// of the listing is still written.
						Mainframe.logError("Hum", "stepin", "Print Link Error!", e);
					}
				}
			}
		}
	}
}
