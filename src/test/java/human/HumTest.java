/*
 * Exercises Hum's table-of-contents builders on a small submission that is rebuilt in a temporary
 * folder before each test. The top-level TOCs and the module TOCs are built through static Hum
 * calls. The links helper reads back the file each link points to. The linearized helper checks
 * that a TOC was linearized and that no leftover copy ending in "xx" remains. Header text is set
 * once per test and is later found in the generated pages.
 */
package human;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class HumTest {

	@TempDir
	Path tmp;
	File sub;

	// A submission with PDFs in nested folders, m4 and m5 absent, and an earlier ctd-toc.pdf
	@BeforeEach
	void makeSubmission() throws IOException {
		// The space in "my sub" puts a space into every path the builders handle.
		sub = Files.createDirectories(tmp.resolve("my sub")).toFile();
		for (String pdf : new String[] { "m1/eu/11-forms/form.pdf", "m1/eu/cover.pdf",
				"m2/22-intro/intro.pdf", "m3/quality.pdf", "ctd-toc.pdf" }) {
			File f = new File(sub, pdf);
			f.getParentFile().mkdirs();
			// Each file holds only the eight-byte header line, not a complete PDF, which the
			// optimisePdf test relies on.
			Files.write(f.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		}
		// The header is set on a throwaway instance, yet it appears on page 1 of m1-toc.pdf, so
		// Hum keeps it beyond this object.
		new Hum().setheader("Example Pharma Ltd - Product X");
	}

	// The files that the link actions of a TOC name, page by page
	static List<String> links(PdfReader reader) {
		List<String> files = new ArrayList<String>();
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
			// Pages without annotations give null, and the loop condition skips them.
			for (int i = 0; annots != null && i < annots.size(); i++) {
				PdfDictionary action = annots.getAsDict(i).getAsDict(PdfName.A);
				// Every link must be a GoToR action, so each one opens another file rather than a
				// page in the same TOC.
				assertEquals(PdfName.GOTOR, action.getAsName(PdfName.S));
				files.add(action.getAsString(PdfName.F).toUnicodeString());
			}
		}
		return files;
	}

	static PdfReader linearized(File toc) throws IOException {
		// Only the first 1024 bytes are searched; copyOf pads a shorter file with zeros, so short
		// files still work.
		byte[] head = Arrays.copyOf(Files.readAllBytes(toc.toPath()), 1024);
		assertTrue(new String(head, StandardCharsets.ISO_8859_1).contains("/Linearized"), toc + " is not linearized");
		assertFalse(new File(toc.getPath() + "xx").exists());
		return new PdfReader(toc.getPath());
	}

	@Test
	void largeSubmissionGetsLinkedModuleTocs() throws Exception {
		String filename = sub.getPath();
		for (int m = 1; m <= 5; m++)
			Hum.trymaketoc(null, filename, "m" + m, true);
		Hum.trymakelinkedmoduletoc(null, filename, true);

		PdfReader m1 = linearized(new File(sub, "m1/m1-toc.pdf"));
		// The module TOC first links up to the top-level TOC, then to each PDF by its path
		// relative to m1.
		assertEquals(Arrays.asList("../ctd-toc.pdf", "eu/11-forms/form.pdf", "eu/cover.pdf"), links(m1));
		String text = new PdfTextExtractor(m1).getTextFromPage(1);
		assertTrue(text.contains("Example Pharma Ltd - Product X"), text);
		assertTrue(text.contains("EVALUATION COPY"), text);
		assertTrue(text.contains("Page: 1"), text);
		assertEquals(Arrays.asList("../ctd-toc.pdf", "22-intro/intro.pdf"),
				links(linearized(new File(sub, "m2/m2-toc.pdf"))));
		assertEquals(Arrays.asList("../ctd-toc.pdf", "quality.pdf"),
				links(linearized(new File(sub, "m3/m3-toc.pdf"))));
		assertFalse(new File(sub, "m4").exists());
		// The top-level TOC replaces the earlier ctd-toc.pdf and links only the three module TOCs
		// that exist.
		assertEquals(Arrays.asList("m1/m1-toc.pdf", "m2/m2-toc.pdf", "m3/m3-toc.pdf"),
				links(linearized(new File(sub, "ctd-toc.pdf"))));
	}

	@Test
	void optimisePdfKeepsATocThatQpdfCannotLinearize() throws IOException {
		File toc = new File(sub, "m3/quality.pdf");
		// quality.pdf holds only a header, so linearizing fails; the file must come back
		// unchanged.
		Hum.optimisePdf(toc.getPath());
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(toc.toPath()), StandardCharsets.US_ASCII));
		assertFalse(new File(toc.getPath() + "xx").exists());
	}

	@Test
	void smallSubmissionLinksEveryPdfButTheTopLevelTocs() throws Exception {
		Files.write(new File(sub, "m1/m1-toc.pdf").toPath(), new byte[0]);
		Files.write(new File(sub, "m2-toc.pdf").toPath(), new byte[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		// The prefix length drops the folder and its separator, so ".../my sub/m3/quality.pdf" is
		// linked as "m3/quality.pdf".
		Hum.stepin(sub, document, sub.getPath().length() + 1, 0);
		document.close();
		// The nested m1-toc.pdf is linked, while the top-level ctd-toc.pdf and m2-toc.pdf are left
		// out.
		assertEquals(Arrays.asList("m1/eu/11-forms/form.pdf", "m1/eu/cover.pdf", "m1/m1-toc.pdf",
				"m2/22-intro/intro.pdf", "m3/quality.pdf"), links(new PdfReader(out.toByteArray())));
	}

	@Test
	void numberfilesCountsThePdfsInNestedFolders() {
		// The counter is static and only grows, so it is reset before counting.
		Hum.numberfilesinsubmission = 0;
		Hum.numberfiles(sub);
		// Five, because ctd-toc.pdf counts along with the four module PDFs.
		assertEquals(5, Hum.numberfilesinsubmission);
	}
}
