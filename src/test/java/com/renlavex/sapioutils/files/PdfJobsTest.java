package com.renlavex.sapioutils.files;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.*;
import com.lowagie.text.pdf.*;
import com.lowagie.text.pdf.parser.*;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.pdf.*;

import java.io.*;
import java.text.*;
import java.util.*;

import org.junit.jupiter.api.*;

/**
 * Writes a real PDF into memory and reads it back, so each check runs against what the page events
 * actually drew.
 */
class PdfJobsTest {

	/** A report header as a caller writes one: title, subtitle and the run it reports on. */
	static class RunReportHeader extends AbstractSapioPDFHeader {
		private final String run;

		RunReportHeader(PdfWriter writer, Document document, ManagerContext context, String run) throws Exception {
			super("QC Report", "Plate QC", writer, document, context, run);
			this.run = run;
		}

		@Override
		protected PdfPTable createHeaderTable() {
			PdfPTable table = new PdfPTable(4);
			table.addCell(createCell(title, 4, titleFont, null));
			table.addCell(createCell(subTitle, 2, subTitleFont, entryColor));
			table.addCell(createCell("Run: " + run, 2, headerFont, headerColor));
			return table;
		}
	}

	static class RunReportFooter extends AbstractSapioPDFFooter {
		RunReportFooter(PdfWriter writer, Document document) {
			super("Confidential - Lab QC", writer, document);
		}
	}

	@Test
	void headerAndFooterAppearOnEveryPage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// The header is built with a null ManagerContext, so it must render without one.
		writer.setPageEvent(new RunReportHeader(writer, document, null, "R-42"));
		writer.setPageEvent(new RunReportFooter(writer, document));
		document.open();
		// Sixty paragraphs are enough to spill past one page, which the page-count assertion below
		// relies on.
		for (int i = 1; i <= 60; i++) {
			document.add(new Paragraph("Well result line " + i));
		}
		document.close();

		PdfReader reader = new PdfReader(out.toByteArray());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(reader.getNumberOfPages() >= 2);
		// The signature line is expected to carry today's date in MM/dd/yyyy form.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			String pageText = text.getTextFromPage(page);
			assertTrue(pageText.contains("QC Report") && pageText.contains("Plate QC") && pageText.contains("Run: R-42"), pageText);
			// The footer page number is expected as "p" followed by the 1-based page number.
			assertTrue(pageText.contains("Confidential - Lab QC") && pageText.contains("p" + page), pageText);
			// assertEquals on two booleans checks both directions: the signature and date appear
			// on page 1 and on no later page.
			assertEquals(page == 1, pageText.contains("Signature:") && pageText.contains(today), pageText);
			PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			// Takes the first entry of the page's XObject resources and requires it to be an
			// image.
			assertTrue(xObjects != null && PdfName.IMAGE.equals(xObjects.getAsStream(xObjects.getKeys().iterator().next()).get(PdfName.SUBTYPE)));
		}
		assertTrue(text.getTextFromPage(1).contains("Well result line 1"));
		assertFalse(text.getTextFromPage(1).contains("Well result line 60"));
	}
}
