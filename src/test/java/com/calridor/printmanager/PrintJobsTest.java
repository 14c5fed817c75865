/*
 * Prints through TestPrintActivity and TestTestActivity, then inspects the card images the printer
 * writes as printed/jobN_front_*.png. Colours are compared with a tolerance: centre samples the
 * middle pixel of a 1013×643 card, and centroid averages the positions of pixels near one colour.
 * waitForRibbon reads the activity's mRibbonType field by reflection, so Print is clicked only
 * after the screen has its ribbon type.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintJobsTest extends Harness {

    @Test
    public void testPrintsTheDefaultAndThePickedImage() throws Exception {
        useUsb();
        TestPrintActivity activity = open(TestPrintActivity.class);
        waitForRibbon(activity, "31");

        click(activity, R.id.btn_print);
        waitForDialog(app.getString(R.string.str_printing_ok));
        // The default image's centre must be close to 1E88E5, and the ribbon count shown must then
        // drop to 999.
        assertColor(0x1E88E5, centre("job1_front_color.png"));
        waitUntil(() -> "999".equals(text(activity, R.id.tv_ribbon_qty)));

        click(activity, R.id.btn_select_image);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redImage())));
        click(activity, R.id.btn_print);
        // The test waits for job 2 itself, because the OK dialog from job 1 is still showing and
        // would otherwise satisfy the wait at once.
        waitUntil(() -> printer.lastJob() == 2 && latestDialog().isShowing()
                && app.getString(R.string.str_printing_ok).equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertColor(0xFF0000, centre("job2_front_color.png"));
        // Two prints leave 998 on the ribbon.
        assertEquals(998, printer.ribbonCount());
    }

    @Test
    public void aMonoRibbonReadAfterAnImagePickPrintsThePhotoAsTheMonoPlane() throws Exception {
        useUsb();
        printer.setRibbon(0x31, true, 500);
        open(MainActivity.class);
        // The screen is built directly, not through open, so the image can be picked before the
        // ribbon answer arrives. Home is opened first to fill the header cache.
        TestPrintActivity activity = Robolectric.buildActivity(TestPrintActivity.class).setup().get();
        // The picked image is prepared before the ribbon's answer reaches the screen.
        activity.findViewById(R.id.btn_select_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redImage())));
        while ((boolean) ReflectionHelpers.getField(activity, "dirtyMain")) Thread.sleep(20);
        waitUntil(() -> (boolean) ReflectionHelpers.getField(activity, "mIsMono"));

        click(activity, R.id.btn_print);
        waitForDialog(app.getString(R.string.str_printing_ok));
        // Here the red photo must appear in the front_all image.
        assertColor(0xFF0000, centre("job1_front_all.png"));
    }

    @Test
    public void unsupportedRibbonAndAFailedJobEndInTheirDialogs() {
        useUsb();
        printer.setRibbon(0x37, false, 500);
        TestPrintActivity activity = open(TestPrintActivity.class);
        waitForRibbon(activity, "37");
        click(activity, R.id.btn_print);
        waitForDialog(app.getString(R.string.str_ribbon_error_title));
        // With ribbon 0x37 the error dialog appears and no PRT is sent.
        assertEquals(0, printer.count("PRT"));

        printer.setRibbon(0x31, false, 500);
        printer.failNextJobWith(14);
        // Clearing the cache makes the new screen read the header again with ribbon 0x31.
        BaseNavActivity.clearPrinterInfoCache();
        TestPrintActivity again = open(TestPrintActivity.class);
        waitForRibbon(again, "31");
        click(again, R.id.btn_print);
        waitForDialog(app.getString(R.string.str_printing_ng));
        // After the NG dialog the app must send CPJ once, and the dialog's message must contain
        // FF.
        waitUntil(() -> printer.count("CPJ") == 1);
        assertTrue(message(latestDialog()).contains("FF"));
    }

    @Test
    public void canvasPrintShowsTheBlocksWherePlaced() throws Exception {
        useUsb();
        TestTestActivity activity = open(TestTestActivity.class);
        waitForRibbon(activity, "31");
        FrameLayout canvas = activity.findViewById(R.id.fl_tt_canvas);
        click(activity, R.id.btn_tt_red);
        click(activity, R.id.btn_tt_green);
        // Each colour button adds one child to the canvas.
        assertEquals(2, canvas.getChildCount());

        // Drag the green block 60 px to the left.
        View green = ((ViewGroup) canvas.getChildAt(1)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        green.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        green.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 100, 0));
        green.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 100, 0));
        waitUntil(() -> canvas.getChildAt(1).getLeft() == canvas.getChildAt(0).getLeft() - 60);

        click(activity, R.id.btn_tt_print);
        waitForDialog(app.getString(R.string.str_printing_ok));
        Bitmap card = BitmapFactory.decodeFile(new File(tmp.getRoot(), "printed/job1_front_color.png").getPath());
        int[] red = centroid(card, 0xE53935), greenAt = centroid(card, 0x43A047);
        // The canvas turns 270 degrees onto the card: its centre stays the card's centre, and a
        // block moved left on the canvas lands lower on the card.
        assertTrue(Math.abs(red[0] - 506) < 15 && Math.abs(red[1] - 321) < 15);
        // Green must share red's horizontal position within 15 px and sit more than 60 px below
        // it.
        assertTrue(Math.abs(greenAt[0] - red[0]) < 15 && greenAt[1] > red[1] + 60);
    }

    private File redImage() throws Exception {
        File picked = tmp.newFile("picked.png");
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked;
    }

    /** Waits until the screen has read the ribbon type from the printer. */
    private void waitForRibbon(Activity activity, String type) {
        waitUntil(() -> printer.count("CRS") > 0 && type.equals(ReflectionHelpers.getField(activity, "mRibbonType")));
    }

    private int centre(String name) {
        Bitmap card = BitmapFactory.decodeFile(new File(tmp.getRoot(), "printed/" + name).getPath());
        // The centre pixel 506,321 is 1013/2 and 643/2, each rounded down.
        assertEquals(1013, card.getWidth());
        assertEquals(643, card.getHeight());
        return card.getPixel(506, 321);
    }

    private static void assertColor(int rgb, int pixel) {
        int dr = Math.abs(Color.red(pixel) - (rgb >> 16 & 0xFF)), dg = Math.abs(Color.green(pixel) - (rgb >> 8 & 0xFF)),
                db = Math.abs(Color.blue(pixel) - (rgb & 0xFF));
        // Each channel must be within 40 of the expected colour; the pixel's hex value is the
        // failure message.
        assertTrue(Integer.toHexString(pixel), dr < 40 && dg < 40 && db < 40);
    }

    /** The mean position of the pixels close to the colour. */
    private static int[] centroid(Bitmap card, int rgb) {
        long sx = 0, sy = 0, n = 0;
        // Only every second pixel in each direction is sampled, a quarter of the card. A pixel
        // counts when its three channel differences add up to less than 60.
        for (int y = 0; y < card.getHeight(); y += 2) {
            for (int x = 0; x < card.getWidth(); x += 2) {
                int p = card.getPixel(x, y);
                if (Math.abs(Color.red(p) - (rgb >> 16 & 0xFF)) + Math.abs(Color.green(p) - (rgb >> 8 & 0xFF))
                        + Math.abs(Color.blue(p) - (rgb & 0xFF)) < 60) {
                    sx += x; sy += y; n++;
                }
            }
        }
        // The test fails here when no pixel matches, before n could be 0 in the division.
        assertTrue("no pixels of " + Integer.toHexString(rgb), n > 0);
        return new int[] { (int) (sx / n), (int) (sy / n) };
    }
}
