/*
 * Stand-in for org.core136.common.utils.PDFUtils of the maker's common library, which is not served:
 * renders HTML as PDF with openhtmltopdf.
 */
package org.core136.common.utils;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class PDFUtils {
    public static void writeStringToOutputStreamAsPDF(String html, OutputStream out) throws IOException {
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), "/");
        builder.toStream(out);
        builder.run();
        out.flush();
    }
}
