/*
 * Boots the app's launcher flow with a CardPrinter reachable both over TCP/IP and as a USB device,
 * then dumps the StartActivity it reaches. The printer is served first and closed in finally, so a
 * failure at any later step still shuts it down. SplashActivity is built from the real launch
 * intent. The main looper is then advanced so the splash's hand-off runs, and StartActivity is
 * built from the intent the splash started.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.CardPrinter;
import standin.UsbLink;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app under Robolectric, its host on these machines, with the printer
 * stand-in serving TCP/IP and attached over USB. It launches the manifest's launcher activity,
 * lets the splash hand off to StartActivity, prints that screen's texts and saves a screenshot
 * as target/start-screen.png. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLink.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CardPrinter printer = CardPrinter.standard(new File("target/printed"));
        printer.serve();
        try {
            // 0x066F and 0x5100 are the vendor and product ids the UsbManager will report for the
            // attached printer.
            UsbLink.attach(org.robolectric.RuntimeEnvironment.getApplication(), "printer", 0x066F, 0x5100,
                    UsbLink.printer(printer), true);

            Intent launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.calridor.printmanager");
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            // Advances Robolectric's main looper by four seconds of virtual time, which runs the
            // tasks posted or delayed up to then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Robolectric records the intent the splash passed to startActivity instead of
            // launching it; that intent builds the next activity.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();

            View root = start.getWindow().getDecorView();
            System.out.println("Screen: " + start.getClass().getSimpleName());
            printTexts(root);

            // Draws the decor view into an ARGB_8888 bitmap of its current size. The PNG quality
            // of 100 has no effect, since PNG is lossless.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            printer.close();
        }
    }

    /**
     * Depth-first walk that prints each visible TextView with non-empty text, in child order.
     * Buttons are included because they extend TextView. Visibility is checked on the view alone,
     * so a visible TextView inside a hidden parent is still printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
