/*
 * Draws a page footer while a PDF is written: as a page event handler, it builds a table at the
 * start of each page and paints it at absolute coordinates on the writer's direct content. The
 * page number and margins come from the writer and document passed to the constructor, not from
 * the callback arguments, so those must be the ones the handler is registered with. Every page
 * gets a centered title row and a right-aligned page-number row, and page 1 also gets a signature
 * row with today's date.
 */
package com.renlavex.sapioutils.shared.utilities.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AbstractSapioPDFFooter extends PdfPageEventHelper {
  private PdfWriter pdfWriter = null;
  private Document pdfDocument = null;

  public Font footerFont;
  public String title;

  public AbstractSapioPDFFooter(String title, PdfWriter writer, Document document) {
    pdfWriter = writer;
    pdfDocument = document;
    // Title and font are public and read anew for each page, so changes made before a page starts
    // show on that page.
    footerFont = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);
    this.title = title;
  }

  public void onOpenDocument(PdfWriter writer, Document document) {
  }

  public void onStartPage(PdfWriter writer, Document document) {
    // The save/restore pair keeps any graphics state changed while writing the table from leaking
    // into the page's own content.
    PdfContentByte cb = writer.getDirectContent();
    cb.saveState();

    PdfPTable footer = createFooter();
    // Rows 0 to -1 means all rows, placed with the table's top-left corner at the bottom margin,
    // so the footer fills the margin area below the body.
    footer.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin(), cb);
    cb.restoreState();
  }

  public void onEndPage(PdfWriter writer, Document document) {
  }

  protected PdfPTable createFooter() {
    // Each row is filled to 20 columns: the title and page number each span 20, and the page-1 row
    // spans 3 + 5 + 3 + 9 = 20.
    PdfPTable footerTable = new PdfPTable(20);

    // Absolute placement needs a total width; for a 612-point page with 36-point margins this
    // gives 612 - 36 - 36 = 540.
    footerTable
        .setTotalWidth(pdfDocument.getPageSize().getRight() - pdfDocument.leftMargin()
            - pdfDocument.rightMargin());

    footerTable.setWidthPercentage(80.0f);

    PdfPCell tableCell = new PdfPCell(new Paragraph(title, footerFont));
    tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
    tableCell.setColspan(20);
    tableCell.disableBorderSide(15);
    footerTable.addCell(tableCell);

    // Since this runs at page start, the number is that of the page now beginning, e.g. "p1" on
    // the first page.
    tableCell = new PdfPCell(new Paragraph("p" + pdfWriter.getCurrentPageNumber(), footerFont));
    tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    tableCell.disableBorderSide(15);
    tableCell.setColspan(20);
    footerTable.addCell(tableCell);

    if (pdfWriter.getCurrentPageNumber() == 1) {

      tableCell = new PdfPCell(new Paragraph("Signature:", footerFont));
      tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
      tableCell.setColspan(3);
      tableCell.disableBorderSide(15);
      footerTable.addCell(tableCell);

      tableCell = new PdfPCell(new Paragraph(" ", footerFont));
      tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
      tableCell.setColspan(5);
      tableCell.disableBorderSide(15);
      tableCell.enableBorderSide(2);
      footerTable.addCell(tableCell);

      tableCell = new PdfPCell(new Paragraph(" ", footerFont));
      tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
      tableCell.setColspan(3);
      tableCell.disableBorderSide(15);
      footerTable.addCell(tableCell);

      // The date is the current time when page 1 starts, formatted in the default locale, e.g.
      // 03/07/2024.
      Date date = new Date();
      SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
      String formattedDate = format.format(date);
      tableCell = new PdfPCell(new Paragraph(formattedDate, footerFont));
      tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      tableCell.setColspan(9);
      tableCell.disableBorderSide(15);
      footerTable.addCell(tableCell);
    }
    return footerTable;
  }

}
