package com.belrevik.yuncs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the Android device. It registers the bot stand-in, starts
 * MainActivity, has the stand-in send its data folder, runs the main looper for a few seconds and
 * prints each page with the texts and check states that it shows. Run with
 * mvn -q test -Dtest=AppHost (surefire's default pattern leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        BotStub bot = new BotStub();
        bot.register(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bot.sendAll(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        dump(activity.findViewById(R.id.vp), "");
    }

    /** Prints a pager page by page, each under its title, and other views by what they show. */
    private static void dump(View v, String indent) {
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                pager.setCurrentItem(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                System.out.println(indent + "== " + adapter.getPageTitle(i) + " ==");
                dump(adapter.getItem(i).getView(), indent + "  ");
            }
        } else if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            System.out.println(indent + (html == null ? "" : html.data.trim()));
        } else if (v instanceof CompoundButton) {
            System.out.print(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
        } else if (v instanceof TextView) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }
}
