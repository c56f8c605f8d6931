/*
 * Builds the five pages on one CustomViewpager with tabs, then listens for SHOW_ACTION broadcasts
 * and routes each payload to a page by its ty extra. Orders from the command page come back
 * through setcmd, which broadcasts them on frag_army.RECEIVER_ACTION. The receiver is registered
 * at the end of onCreate, after every page field is set, and unregistered in onDestroy, so
 * payloads only arrive while all five fields hold pages.
 */
package com.belrevik.yuncs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.widget.PopupWindow;

import java.io.UnsupportedEncodingException;

/**
 * Holds the five pages, hands them the bot's data and sends their orders to the bot.
 */
public class MainActivity extends AppCompatActivity implements frag3.setcmd_send {
    /**
     * The filter in onCreate matches only this action, so the bot must broadcast its data under
     * it.
     */
    public static final String SHOW_ACTION = "yxs_receiver_show";
    private frag3 fcmd;
    private frag_Fragment fset;
    private frag_army farmy;
    private frag_city fcity;
    private frag_qita fqita;

    /** The bot's data: extra ty names the page, extra js carries the payload. */
    private final BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ty = intent.getStringExtra("ty");
            String js = intent.getStringExtra("js");
            try {
                // A ty outside these six cases is ignored. "cmds" is stored as received in frag3's
                // static js before setbutton reads it, while the other payloads are handed to
                // their pages in the bot's encoded form.
                switch (ty) {
                    case "cmds": frag3.js = js; fcmd.setbutton(); break;
                    case "sets": fset.addtab(js); break;
                    case "armys": farmy.addjs(js); break;
                    case "citys": fcity.addjs(js); break;
                    case "qita": fqita.addtab(js); break;
                    case "qitajs": fqita.process(js); break;
                }
            } catch (UnsupportedEncodingException e) {
                // Only the page methods throw this checked exception; the trace is printed and
                // that payload is dropped.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take their pager and data through their constructors, so the framework cannot
        // rebuild them from saved state; they are made afresh below instead.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        CustomViewpager vp = findViewById(R.id.vp);
        // The last argument of each page is its index in pages below, and so its tab position.
        fcmd = new frag3("[]", vp, 0);
        fset = new frag_Fragment("", vp, 1);
        farmy = new frag_army(vp, 2);
        fcity = new frag_city(vp, 3);
        fqita = new frag_qita(vp, 4);
        final Fragment[] pages = {fcmd, fset, farmy, fcity, fqita};
        final int[] titles = {R.string.tab_cmd, R.string.tab_set, R.string.tab_army, R.string.tab_city, R.string.tab_qita};
        // A limit of four keeps all five pages attached with their views while any other tab is
        // shown.
        vp.setOffscreenPageLimit(pages.length - 1);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Hands back the instances built above, so the fields used by the receiver are the
                // fragments actually shown.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // titles is kept in the same order as pages, so each tab gets its own page's
                // title.
                return getString(titles[position]);
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(vp);
        IntentFilter filter = new IntentFilter(SHOW_ACTION);
        // The bot is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(showReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(showReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // destroyed activity.
        unregisterReceiver(showReceiver);
        super.onDestroy();
    }

    /** Sends a command to the bot as the army and city orders do, then shows the popup. */
    @Override
    public void setcmd(int cmd, String msg) {
        // Uses the same action as the other pages' orders, with exe as an int and arg as text.
        Intent it = new Intent(frag_army.RECEIVER_ACTION);
        it.putExtra("exe", cmd);
        it.putExtra("arg", msg);
        sendBroadcast(it);
        // The page gets a fresh PopupWindow on every command before showpopu displays it.
        fcmd.popupWindow = new PopupWindow(this);
        fcmd.showpopu();
    }
}
