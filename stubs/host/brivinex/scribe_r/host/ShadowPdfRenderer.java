/*
 * Host stand-in (Robolectric shadow) for android.graphics.pdf.PdfRenderer, whose native PDF library
 * the host lacks: documents are opened and drawn with PDFBox instead.
 */
package brivinex.scribe_r.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shadow of PdfRenderer: the constructor reads the whole descriptor into a PDFBox document
 * (IOException when it is not a PDF, like the real one); pages are {@link ShadowPdfRendererPage}s.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /** The loaded document; null once closed. */
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input);
        try {
            document = Loader.loadPDF(new RandomAccessReadBuffer(in));
        } finally {
            in.close();
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Opens the page at index; IllegalArgumentException when there is no such page.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPdfRendererPage shadowPage = Shadow.extract(page);
        shadowPage.renderer = this;
        shadowPage.index = index;
        return page;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        document = null;
    }
}
