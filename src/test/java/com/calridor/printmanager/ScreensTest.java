/*
 * Checks that each app screen opens under Robolectric with the layout its code relies on, that the
 * start screen's language spinner restarts the screen in English, and how the splash screen hands
 * off to StartActivity. The language test reads the saved language and uses TcpConnectionTest's
 * view-tree helpers to check the title text. The splash test resets the static splashLoaded flag
 * first and then checks three cases: a first launch hands off only after a delay, a later launch
 * hands off at once without the video view, and a splash destroyed early starts nothing.
 */
package com.calridor.printmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends Harness {

    @Test
    public void everyScreenOpensWithTheViewsItsCodeExpects() {
        // USB is set up before any screen opens, so every screen in the list opens with a printer
        // connection in place.
        useUsb();
        Class<?>[] screens = { StartActivity.class, MainActivity.class, TestPrintActivity.class,
                TestTestActivity.class, MsIcRfActivity.class, MsCardActivity.class, IcCardActivity.class,
                RfCardActivity.class, UltraCActivity.class, FunctionActivity.class, RibbonSensorActivity.class,
                TphSettingActivity.class, IntensityYmckoActivity.class, FirmwareActivity.class };
        for (Class<?> screen : screens) {
            // The cast is unchecked because the array holds Class<?>; it is only valid because
            // every listed screen extends AppCompatActivity.
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = open((Class<AppCompatActivity>) screen);
            // The screen's simple name is the assertion message, so a failure names the screen
            // that did not reach RESUMED.
            assertEquals(screen.getSimpleName(), Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        }
    }

    @Test
    public void languageSpinnerRestartsTheStartScreenInThatLanguage() {
        StartActivity start = open(StartActivity.class);
        // Before any choice, the first TextView in the start screen's tree must hold the Korean
        // title, which shows that the default language is Korean.
        assertEquals("카드 프린트 매니저", ((android.widget.TextView) TcpConnectionTest.find(
                start.findViewById(R.id.ll_start_buttons).getRootView(), android.widget.TextView.class)).getText().toString());

        ((Spinner) start.findViewById(R.id.spinner_lang)).setSelection(1);
        // AdapterView delivers selection changes through the main looper, so the looper is idled
        // before the listener's effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", LocaleHelper.getSavedLanguage(app));
        assertTrue(start.isFinishing());

        // The finishing screen's restart intent is reopened, so the new start screen is built
        // after the language was saved.
        Intent restart = shadowOf(start).getNextStartedActivity();
        StartActivity english = open(StartActivity.class, restart);
        assertTrue(TcpConnectionTest.hasText(english.getWindow().getDecorView(), "Card Print Manager"));
        assertTrue(TcpConnectionTest.hasText(english.getWindow().getDecorView(), "Language"));
    }

    @Test
    public void splashHandsOffToStartAndSkipsTheVideoTheSecondTime() {
        // The flag is static and outlives activities and tests, so it is cleared to make this
        // splash behave as a first launch.
        ReflectionHelpers.setStaticField(SplashActivity.class, "splashLoaded", false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Right after setup nothing has started yet, which shows the handoff waits on a timer.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Four seconds of looper time must be enough to fire that delayed handoff.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(StartActivity.class, nextStarted(splash));
        assertTrue(splash.isFinishing());

        // The flag is not reset this time, so this splash must start StartActivity during setup
        // and never inflate the video player.
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(StartActivity.class, nextStarted(again));
        assertEquals(null, again.findViewById(R.id.playerView));

        // Left during the intro: its timer no longer starts anything.
        ReflectionHelpers.setStaticField(SplashActivity.class, "splashLoaded", false);
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }
}
