/*
 * Robolectric tests for PDFRenderActivity, reached the way a paid user reaches it: MainActivity's
 * PDF settings, an output folder, a chosen document, then Done. Setup marks the user paid, grants
 * both permissions, registers ExternalStorageProvider and creates the Movies and Docs folders.
 * present reuses BlankRecordingActivityTest helpers for the folder choice and for Done, and the
 * tests reuse its stroke and record helpers. writePdf makes three pages with known black fills, so
 * page turns can be checked by pixel colour, and the saved annotation images are read back from
 * Movies.
 */
package brivinex.scribe_r.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import brivinex.scribe_r.R;
import brivinex.scribe_r.host.ExternalStorageProvider;

/**
 * J6: a PDF chosen in the PDF settings (a paid user) is shown page by page with annotations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PDFRenderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * The folder the annotated page images are read back from.
     */
    private final File out = new File(root, "Movies");

    @Before
    public void paidWithPermissions() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.PURCHASED), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        // Registers the provider so that document URIs under its authority resolve in this test.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        out.mkdirs();
        new File(root, "Docs").mkdirs();
    }

    /** PDF settings from the drawer, the output folder and the file Docs/name chosen, then Done. */
    private ActivityController<PDFRenderActivity> present(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the selection handler directly with the menu item instead of going through the
        // menu.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_pdf));
        BlankRecordingActivityTest.chooseOutputFolder(main);
        // The chosen document URI is handed straight to the settings fragment's onActivityResult,
        // with no picker involved.
        main.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(222, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Docs/" + name)));
        // Returns a controller for the activity that Done started.
        return BlankRecordingActivityTest.done(main, PDFRenderActivity.class);
    }

    /** Page i has its left (i + 1) quarters black. */
    private void writePdf(File file) throws Exception {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 3; i++) {
            // Pages are 400 by 100 points, and the filled width is 100 times (i + 1): 100 on page
            // 0, 200 on page 1, 300 on page 2.
            PDPage page = new PDPage(new PDRectangle(400, 100));
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.addRect(0, 0, 100 * (i + 1), 100);
            content.fill();
            content.close();
        }
        doc.save(file);
        doc.close();
    }

    private static int pagePixel(PDFRenderActivity screen, float xFraction) {
        Bitmap page = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.pdf_background)).getDrawable()).getBitmap();
        // Samples the shown page bitmap on its middle row; at 0.4 of the width, page 0 is past its
        // black quarter and page 1 is still inside its black half.
        return page.getPixel((int) (page.getWidth() * xFraction), page.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesTurnWithAnnotationsSavedAndReset() throws Exception {
        writePdf(new File(root, "Docs/talk.pdf"));
        PDFRenderActivity screen = present("talk.pdf").get();
        TextView pageNo = screen.findViewById(R.id.text_pageno);
        assertEquals("1/3", pageNo.getText().toString());
        assertEquals(Color.BLACK, pagePixel(screen, 0.1f));
        assertTrue(pagePixel(screen, 0.4f) != Color.BLACK);

        View board = screen.findViewById(R.id.graphics);
        // A stroke is drawn before the page turn, so the turn must save page 0 with that stroke on
        // it.
        BlankRecordingActivityTest.stroke(board, 40);
        screen.findViewById(R.id.imageView_right).performClick();
        assertEquals("2/3", pageNo.getText().toString());
        assertEquals(Color.BLACK, pagePixel(screen, 0.4f));
        // The file name is the PDF's base name, then _page, the zero-based page index and
        // _annotated.png, in the output folder.
        File page0 = new File(out, "talk_page0_annotated.png");
        Bitmap png = BitmapFactory.decodeFile(page0.getPath());
        // Pixel (450, 40) is expected black from the stroke, and a tenth of the way across the
        // middle row from the page's own fill.
        assertEquals(Color.BLACK, png.getPixel(450, 40));
        assertEquals(Color.BLACK, png.getPixel(png.getWidth() / 10, png.getHeight() / 2));

        screen.findViewById(R.id.imageView_left).performClick();
        assertEquals("1/3", pageNo.getText().toString());
        // Turning back saves page 1 as well, although nothing was drawn on it.
        assertTrue(new File(out, "talk_page1_annotated.png").exists());

        screen.findViewById(R.id.imageView_right).performClick();
        BlankRecordingActivityTest.stroke(board, 40);
        // Reset returns to page 1 of 3 and clears the stroke, so the save below rewrites page 0
        // with white at the stroke point.
        screen.findViewById(R.id.imageView_pdf_reset).performClick();
        assertEquals("1/3", pageNo.getText().toString());
        screen.findViewById(R.id.imageView_save).performClick();
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(page0.getPath()).getPixel(450, 40));

        // With annotations off, a new activity built from the same intent hides the board and its
        // save, undo and palette controls.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_annotations", false).commit();
        PDFRenderActivity plain = Robolectric.buildActivity(PDFRenderActivity.class, screen.getIntent()).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.graphics).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.imageView_save).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.imageView_undo).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.imageView_palette).getVisibility());
    }

    @Test
    public void secondRecordingStartsAndLeavingThePdfEndsIt() throws Exception {
        writePdf(new File(root, "Docs/talk.pdf"));
        // Runs the same record, record again and leave scenario as the blank board, here on a PDF.
        BlankRecordingActivityTest.recordTwiceThenLeave(present("talk.pdf"));
    }

    @Test
    public void fileThatIsNotAPdfClosesTheScreen() throws Exception {
        // Plain text under a .pdf name, so loading it as a PDF fails.
        FileOutputStream text = new FileOutputStream(new File(root, "Docs/notes.pdf"));
        text.write("just some notes".getBytes());
        text.close();
        PDFRenderActivity screen = present("notes.pdf").get();
        // Expects the custom toast with toast_content, and the screen must finish.
        assertTrue(ShadowToast.showedCustomToast("Cannot display PDF (Invalid Format)", R.id.toast_content));
        assertTrue(screen.isFinishing());
    }
}
