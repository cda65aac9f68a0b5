/*
 * Base for page-header handlers: at the start of each page it adds a table that a subclass builds
 * to the document flow, then draws a logo at a fixed absolute position. The constructor loads and
 * scales the logo and sets up the colors and fonts that subclasses use when they build their
 * table. createCell gives those subclasses borderless, left-aligned cells, with white as the
 * default background and an empty string as the default text.
 */
package com.renlavex.sapioutils.shared.utilities.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.sapioutils.shared.enums.SapioColors;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractSapioPDFHeader extends PdfPageEventHelper {

  private PdfWriter writer = null;
  private Document pdfDocument = null;
  private ManagerContext managerContext = null;

  public String title, subTitle;
  public Image sapioImage;

  public Font titleFont, subTitleFont, headerFont, entryFont;
  public Color titleColor, entryColor, headerColor;

  public Pair<Float, Float> imageLocation;

  /**
   * A classpath-relative resource path, resolved through ResourceLoader, not a web address.
   */
  private String logoURL = "com/renlavex/resources/SapioLogo.png";

  public AbstractSapioPDFHeader(String title, String subTitle, PdfWriter writer,
      Document document, ManagerContext managerContext, Object informationObject)
      throws BadElementException, MalformedURLException, IOException {
    this.writer = writer;
    pdfDocument = document;
    this.title = title;
    this.subTitle = subTitle;

    // The logo is loaded from the classpath location of this class (not of the subclass, which
    // may live elsewhere) and shown at 40% scale.
    this.sapioImage =
        Image.getInstance(ResourceLoader.getResourceBytes(AbstractSapioPDFHeader.class, logoURL));
    if (sapioImage != null) {
      this.sapioImage.scalePercent(40);
    }

    titleColor = SapioColors.MENU_BLUE.getColor();
    entryColor = SapioColors.LIGHT_GREY.getColor();
    headerColor = SapioColors.DARK_GREY.getColor();

    titleFont = FontFactory.getFont(FontFactory.HELVETICA, 20, Font.NORMAL);
    titleFont.setColor(this.titleColor);
    subTitleFont = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.NORMAL);

    headerFont = FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD);

    entryFont = FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL);

    // The left value is the x and the right value the y coordinate, in points from the page's
    // bottom-left corner, used as the image's lower-left corner.
    imageLocation = Pair.of(10.0f, 675.0f);

  }

  /**
   * The table goes into the normal document flow, so it takes up space at the top of the page
   * body; the logo is drawn on top at its absolute spot and does not move the content.
   */
  public void onStartPage(PdfWriter pdfWriter, Document document) {
    try {
      PdfPTable table = createHeaderTable();
      document.add(table);

      PdfContentByte cb = pdfWriter.getDirectContent();
      cb.saveState();
      if (sapioImage != null) {
        sapioImage.setAbsolutePosition(imageLocation.getLeft(), imageLocation.getRight());
        cb.addImage(sapioImage);
      }
      cb.restoreState();
    } catch (Exception e) {
    }
  }

  /**
   * Called once per page, so each page gets a newly built table that can reflect state current at
   * that moment.
   */
  protected abstract PdfPTable createHeaderTable();

  /**
   * A null background becomes white and null text becomes an empty string, so callers can pass
   * missing values without special handling; the span must fit the subclass's column count.
   */
  public PdfPCell createCell(String text, int colSpan, Font font, Color backgroundColor) {
    if (backgroundColor == null) {
      backgroundColor = Color.WHITE;
    }
    if (text == null) {
      text = "";
    }
    PdfPCell tableCell = new PdfPCell(new Paragraph(text, font));
    tableCell.setBackgroundColor(backgroundColor);
    tableCell.disableBorderSide(15);
    tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
    tableCell.setColspan(colSpan);
    return tableCell;
  }

}
