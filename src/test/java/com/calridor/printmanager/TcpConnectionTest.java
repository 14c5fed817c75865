package com.calridor.printmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import brivara.pointmanlib.PrinterIO.CommonIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TcpConnectionTest extends Harness {

    @Test
    public void dialogFindsTheStandInRescansAndOpensMainOverTcp() throws Exception {
        // serve() binds TCP 9200 and UDP 5034 on loopback before the dialog sends its discovery.
        printer.serve();
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_tcpip);
        AlertDialog dialog = latestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The completion text is formatted with 1, the count of printers expected to answer.
        String complete = app.getString(R.string.tcpip_complete, 1);
        // Scan results arrive asynchronously, so the test polls instead of asserting at once.
        waitUntil(() -> hasText(dialog.getWindow().getDecorView(), complete));
        // CardPrinter writes its loopback address into bytes 12-15 of the discovery reply; that
        // address is what the list shows.
        assertEquals("127.0.0.1", list.getAdapter().getItem(0));

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The rescan clears the adapter right away; the count is back to 1 only after the new scan
        // completes.
        assertEquals(0, list.getAdapter().getCount());
        waitUntil(() -> list.getAdapter().getCount() == 1 && hasText(dialog.getWindow().getDecorView(), complete));

        list.performItemClick(list, 0, 0);
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.tcpip_connected, "127.0.0.1"), latestToast());
        // Type 1 is what the app sets after a TCP connect; UsbConnectionTest expects 2 after a USB
        // connect.
        assertEquals(1, CommonIO.GetConnectionType());

        Intent main = shadowOf(start).getNextStartedActivity();
        MainActivity activity = open(MainActivity.class, main);
        // These four fields are filled from CardPrinter.standard's replies; changing that identity
        // or ribbon changes the expected text.
        assertEquals("NU50123456", text(activity, R.id.tv_sn_nav));
        assertEquals("N50", text(activity, R.id.tv_model_name));
        assertEquals("YMCKO", text(activity, R.id.tv_ribbon_type));
        assertEquals("1000", text(activity, R.id.tv_ribbon_qty));
    }

    @Test
    public void dialogSaysNotFoundWithoutAPrinter() {
        // This test never calls serve(), so no printer answers discovery and the scan ends with
        // the not-found text.
        StartActivity start = open(StartActivity.class);
        click(start, R.id.btn_tcpip);
        View root = latestDialog().getWindow().getDecorView();
        waitUntil(() -> hasText(root, app.getString(R.string.tcpip_not_found)));
    }

    /**
     * Pre-order, depth-first search that can return the root itself; it gives the first view of
     * the type in child order, or null if none exists.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean hasText(View view, String text) {
        // Only an exact match of the whole text counts; Button and other TextView subclasses are
        // matched too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
