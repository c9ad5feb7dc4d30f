package human;

import com.lowagie.text.pdf.PdfAction;

// The link action of a TOC entry: goes to a page of another (relative) PDF file
public class Inaction extends PdfAction {

	public Inaction(String file, int page) {
		super(file, page);
	}
}
