/*
 * Host stand-in (Robolectric shadow) for android.graphics.pdf.PdfRenderer.Page, whose native PDF
 * library the host lacks: the page is drawn with PDFBox.
 */
package brivinex.scribe_r.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Shadow of PdfRenderer.Page, made by {@link ShadowPdfRenderer#openPage(int)}.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    ShadowPdfRenderer renderer;
    int index;

    /**
     * Draws the page scaled to the whole bitmap (the app passes no clip and no transform) over the
     * bitmap's pixels; like the real one, it paints no background where the page has none.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int width = destination.getWidth();
        int height = destination.getHeight();
        PDRectangle box = renderer.document.getPage(index).getCropBox();
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        // PDFBox clears the page area with the background colour first: keep it transparent.
        graphics.setBackground(new Color(0, 0, 0, 0));
        try {
            new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics,
                    width / box.getWidth(), height / box.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, width, height, pixels, 0, width);
        graphics = result.createGraphics();
        graphics.drawImage(page, 0, 0, null);
        graphics.dispose();
        result.getRGB(0, 0, width, height, pixels, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        renderer = null;
    }
}
