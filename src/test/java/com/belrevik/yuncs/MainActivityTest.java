/*
 * Each test starts a fresh MainActivity under Robolectric with a paused main looper, so nothing
 * posted runs until idle moves the clock. Helpers send bot data, reach a page or a settings tab,
 * build list rows, click and type, and read back the order broadcasts. Orders are picked from
 * every broadcast sent with action yxs_receiver_save, so lastOrder stays null until some page
 * sends one.
 */
package com.belrevik.yuncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pages through MainActivity: data comes as the bot broadcasts it, orders are read from the broadcasts sent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that recreatedActivityBuildsItsPagesAfresh can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever onCreate posted before any test acts.
        idle(0);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running every task due within that time,
        // repeating timers included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void send(String ty, String js) {
        // "cmds" is sent as plain JSON and every other ty is encoded as the bot does. Two seconds
        // of idle let the receiver and any work it posts run.
        BotStub.send(activity, ty, ty.equals("cmds") ? js : BotStub.encode(js));
        idle(2);
    }

    private Fragment page(int position) {
        CustomViewpager vp = activity.findViewById(R.id.vp);
        // getItem returns the activity's own page instances rather than new ones.
        return ((FragmentPagerAdapter) vp.getAdapter()).getItem(position);
    }

    /** The settings tab at position, after a "sets" payload. */
    private View setting(int position) {
        frag_Fragment set = (frag_Fragment) page(1);
        // mview is the settings page's inner pager; making the tab current first gives its
        // fragment a view.
        set.mview.setCurrentItem(position);
        idle(0);
        return set.list.get(position).getView();
    }

    private static View row(View page, int listId, int position) {
        ListView lv = page.findViewById(listId);
        // Builds a fresh row from the adapter with a null convertView. The tests rely on a check
        // set on such a row reaching the page's data.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(View page, int id) {
        // performClick runs the listener at once; the idle then runs anything it posted, such as a
        // dialog or a toast.
        page.findViewById(id).performClick();
        idle(0);
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Only the latest dialog is used, so each answer goes to the dialog shown most recently.
     */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    private static List<Intent> orders() {
        List<Intent> out = new ArrayList<>();
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Robolectric gives each test a new application, so only this test's broadcasts are
            // seen.
            if (it.getAction().equals("yxs_receiver_save")) out.add(it);
        }
        return out;
    }

    private static Intent lastOrder() {
        List<Intent> all = orders();
        // Returns null while no order has been broadcast; armiesListAndRetreat uses this to show
        // that its dialog holds the order back.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsFiveTitledTabs() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // These are the string resources as displayed, in the order of MainActivity's pages.
        String[] titles = {"命令", "设置", "军队", "城池", "其他"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
    }

    @Test
    public void recreatedActivityBuildsItsPagesAfresh() {
        send("sets", "{\"settabs\":[{\"name\":\"副本\",\"ftype\":1},{\"name\":\"打怪\",\"ftype\":4}],\"sets\":[]}");
        // recreate runs onCreate again, and MainActivity drops the saved state, so page(0) must be
        // a new frag3 that takes the next cmds payload.
        activity = controller.recreate().get();
        idle(0);
        send("cmds", "[{\"na\":\"刷新数据\",\"scmd\":10}]");
        assertEquals(1, ((frag3) page(0)).lv.getAdapter().getCount());
    }

    @Test
    public void stoppedActivityLeavesNoTimers() {
        controller.pause().resume().pause().stop();
        // Duration.ZERO means no task is left scheduled, so the pages' repeating ticks must stop
        // by the time the activity stops.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void commandsListAndSendAndConfirm() {
        send("cmds", "[{\"na\":\"刷新数据\",\"scmd\":10},{\"na\":\"停止挂机\",\"scmd\":12,\"confirm\":\"确定停止？\"}]");
        frag3 cmds = (frag3) page(0);
        Adapter adapter = cmds.lv.getAdapter();
        assertEquals(2, adapter.getCount());
        // getItem gives the command's na text.
        assertEquals("停止挂机", adapter.getItem(1));

        // A plain command is sent at once, with its scmd as exe and its na as arg, and the popup
        // is then shown.
        cmds.lv.performItemClick(adapter.getView(0, null, cmds.lv), 0, 0);
        idle(0);
        assertEquals(10, lastOrder().getIntExtra("exe", -1));
        assertEquals("刷新数据", lastOrder().getStringExtra("arg"));
        assertTrue(cmds.popupWindow.isShowing());

        int before = orders().size();
        // A command with confirm sends nothing until its dialog is answered.
        cmds.lv.performItemClick(adapter.getView(1, null, cmds.lv), 1, 1);
        idle(0);
        assertEquals(before, orders().size());
        // In this dialog the negative button confirms, and the order then carries "确认成功" as arg in
        // place of the name.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(12, lastOrder().getIntExtra("exe", -1));
        assertEquals("确认成功", lastOrder().getStringExtra("arg"));
    }

    @Test
    public void settingsTabsFromSettabsAndNoneFromBadPayload() {
        // Sent without encoding, so decoding fails: no tabs are made and nothing throws.
        BotStub.send(activity, "sets", "not a payload");
        idle(0);
        TabLayout stab = page(1).getView().findViewById(R.id.stab);
        assertEquals(0, stab.getTabCount());

        // The first entry has no ftype yet still gets a tab; each tab keeps its name, in order.
        send("sets", "{\"settabs\":[{\"name\":\"基本\"},{\"name\":\"副本\",\"ftype\":1},{\"name\":\"挖矿\",\"ftype\":3},"
                + "{\"name\":\"打怪\",\"ftype\":4},{\"name\":\"采集\",\"ftype\":5},{\"name\":\"活动\",\"ftype\":2}],\"sets\":[]}");
        String[] names = {"基本", "副本", "挖矿", "打怪", "采集", "活动"};
        assertEquals(names.length, stab.getTabCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], stab.getTabAt(i).getText());
    }

    @Test
    public void checklistSettingsComeCheckedAndSaveTheCheckedIds() {
        send("sets", "{\"settabs\":[{\"name\":\"基本\",\"ftype\":0}],\"sets\":[{\"ty\":0,\"petna\":\"jb\","
                + "\"selectpets\":\"签到-1,领奖-2,治疗-3,7\",\"petval\":\"1,3,7\"}]}");
        View page = setting(0);
        // Rows appear in reverse order of selectpets. A row is checked when its id after the dash,
        // or the bare item, is in petval: here 1, 3 and 7, so only 领奖-2 is unchecked.
        String[] shown = {"7", "治疗-3", "领奖-2", "签到-1"};
        boolean[] checked = {true, true, false, true};
        for (int i = 0; i < shown.length; i++) {
            View row = row(page, R.id.lv, i);
            assertEquals(shown[i], text(row, R.id.txt1));
            assertEquals(checked[i], ((CheckBox) row.findViewById(R.id.ck1)).isChecked());
        }
        ((CheckBox) row(page, R.id.lv, 2).findViewById(R.id.ck1)).setChecked(true);
        // Row 2 is 领奖-2, checked just above, so all four rows are now checked.
        click(page, R.id.savebt);
        // The saved value lists the checked ids in shown order, 7,3,2,1, under the petna key jb
        // inside savelist.
        assertEquals("{\"savelist\":[{\"jb\":\"7,3,2,1\"}]}", lastOrder().getStringExtra("save"));
    }

    @Test
    public void monsterSettingsAddDeleteAndSave() {
        send("sets", "{\"settabs\":[{\"name\":\"打怪\",\"ftype\":4}],\"sets\":[{\"ty\":4,\"petna\":\"dg\","
                + "\"selectpets\":\"山贼,流寇\",\"petval\":\"山贼-2-120000-5\"}]}");
        View page = setting(0);
        ListView lv = page.findViewById(R.id.lv);
        type(page, R.id.edlv, "2");
        type(page, R.id.edgj, "100000");
        click(page, R.id.addbt);
        // This add is refused with a toast that mentions 110000. After the non-numeric attack
        // below, the list still holds only the row from petval.
        assertTrue(toast().contains("110000"));
        type(page, R.id.edgj, "攻击");
        click(page, R.id.addbt);
        assertEquals("等级和攻击力需要输入数字！", toast());
        assertEquals(1, lv.getAdapter().getCount());

        type(page, R.id.edlv, "7");
        type(page, R.id.edgj, "300000");
        type(page, R.id.edch, "\"3\"");
        click(page, R.id.addbt);
        // The new row goes on top, with the ch text kept as typed, quotes included.
        assertEquals("山贼-7-300000-\"3\"", text(row(page, R.id.lv, 0), R.id.txt1));
        click(page, R.id.addbt);
        // Adding the same entry again is refused as a duplicate, so the count stays at two.
        assertEquals("已经有重复的添加了，先删除原来的", toast());
        assertEquals(2, lv.getAdapter().getCount());

        ((CheckBox) row(page, R.id.lv, 1).findViewById(R.id.ck1)).setChecked(true);
        // Row 1 is the entry from petval. Delete only opens a dialog, and the row goes when the
        // positive button is pressed.
        click(page, R.id.delbt);
        assertEquals(2, lv.getAdapter().getCount());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lv.getAdapter().getCount());
        click(page, R.id.savebt);
        // The quotes typed into ch come back escaped in the saved JSON.
        assertEquals("{\"savelist\":[{\"dg\":\"山贼-7-300000-\\\"3\\\"\"}]}", lastOrder().getStringExtra("save"));
    }

    @Test
    public void resourceSettingsListAddDeleteAndSave() {
        // The resource entry stands last in "sets".
        send("sets", "{\"settabs\":[{\"name\":\"采集\",\"ftype\":5}],\"sets\":[{\"ty\":4,\"petna\":\"dg\","
                + "\"selectpets\":\"\",\"petval\":\"\"},{\"ty\":5,\"petna\":\"jy\","
                + "\"selectpets\":\"粮食,3,1,120,88,1&木材,4,2,130,95,0\",\"petval\":\"\"}]}");
        View page = setting(0);
        ListView lv = page.findViewById(R.id.lv);
        // selectpets is split on &, one row per entry; row 0 shows the fourth and fifth fields of
        // its entry as the position.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("120,88", text(row(page, R.id.lv, 0), R.id.v3));

        type(page, R.id.ed_xy, "12");
        click(page, R.id.addbt);
        // The position needs exactly one comma between x and y.
        assertEquals("格式错误！必须是 x,y 格式，只能有一个逗号", toast());
        type(page, R.id.ed_xy, "12,y");
        click(page, R.id.addbt);
        assertEquals("y坐标缺失，请输入有效数字", toast());
        // A full-width comma counts as a comma, so this matches the 木材 row's 130,95 and is
        // refused.
        type(page, R.id.ed_xy, "130，95");
        click(page, R.id.addbt);
        assertTrue(toast().contains("已经存在"));
        assertEquals(2, lv.getAdapter().getCount());

        type(page, R.id.ed_xy, "12，34");
        // The accepted position becomes the new top row.
        click(page, R.id.addbt);
        View top = row(page, R.id.lv, 0);
        assertEquals("粮食LV:2", text(top, R.id.v1));
        assertEquals("12,34", text(top, R.id.v3));

        ((CheckBox) row(page, R.id.lv, 2).findViewById(R.id.ck)).setChecked(true);
        ((CheckBox) row(page, R.id.lv, 1).findViewById(R.id.ck)).setChecked(false);
        // Row 2 (木材) is checked and row 1 unchecked just above, so only row 2 is deleted. No
        // dialog is shown, and two rows remain.
        click(page, R.id.delbt);
        assertEquals(2, lv.getAdapter().getCount());
        click(page, R.id.savebt);
        // Each remaining row is saved under jiyi_id_ plus its list position, in shown order.
        assertEquals("{\"savelist\":[{\"jiyi_id_0\":\"粮食LV:2,2,12,34,0,0\"},{\"jiyi_id_1\":\"粮食,3,120,88,1,0\"}]}",
                lastOrder().getStringExtra("save"));
    }

    @Test
    public void settingsPagesWithNoDataStillAddDeleteAndSave() {
        // Pages built with empty payloads and added straight into the activity's content view,
        // outside the pager.
        Fragment[] pages = {new frag_fuben("", 1, 1), new frag_daguai("", 2, 4), new frag_jyzy("", 3, 5)};
        for (Fragment f : pages) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            View page = f.getView();
            // A page without a delete button is only saved.
            if (page.findViewById(R.id.delbt) != null) click(page, R.id.delbt);
            click(page, R.id.savebt);
            assertEquals("保存设置", toast());
        }
    }

    @Test
    public void armiesListAndRetreat() {
        // The page has its view before any data arrives, because MainActivity keeps all five pages
        // alive.
        View page = page(2).getView();
        click(page, R.id.savebt);
        // With nothing checked, save asks for a check first instead of sending.
        assertEquals("先勾选一个，再点撤退", toast());
        send("armys", "{\"armys\":[{\"na\":\"第一军\",\"sta\":\"出征\",\"mb\":\"山贼\",\"time\":\"00:12\",\"id\":\"101\"},"
                + "{\"na\":\"第二军\",\"sta\":\"驻守\",\"mb\":\"无\",\"time\":\"00:00\",\"id\":\"102\"}]}");
        assertEquals("第二军", text(row(page, R.id.lv1, 1), R.id.i_1));
        assertEquals("102", text(row(page, R.id.lv1, 1), R.id.i_7));

        click(page, R.id.savebt);
        assertEquals("先勾选一个，再点撤退", toast());
        ((CheckBox) row(page, R.id.lv1, 1).findViewById(R.id.ck)).setChecked(true);
        // The check outlasts the page's refresh.
        idle(11);
        click(page, R.id.savebt);
        // The retreat waits on its dialog, so no order of any kind has been broadcast yet.
        assertNull(lastOrder());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, lastOrder().getIntExtra("exe", -1));
        // Retreat is sent as exe 2, with the checked army's id as arg.
        assertEquals("102", lastOrder().getStringExtra("arg"));
    }

    @Test
    public void citiesListAttackAndMove() {
        View page = page(3).getView();
        click(page, R.id.savebt);
        assertEquals("先勾选一个主城，再点进攻", toast());
        send("citys", "{\"citys\":[{\"na\":\"洛阳\",\"lv\":\"10\",\"lm\":\"蜀\",\"fy\":\"5000\",\"xy\":\"120,88\",\"time\":\"1\",\"id\":\"201\"},"
                + "{\"na\":\"长安\",\"lv\":\"8\",\"lm\":\"魏\",\"fy\":\"3000\",\"xy\":\"130,95\",\"time\":\"2\",\"id\":\"202\"}]}");
        assertEquals("长安", text(row(page, R.id.lv1, 1), R.id.i_1));
        assertEquals("130,95", text(row(page, R.id.lv1, 1), R.id.i_5));

        ((CheckBox) row(page, R.id.lv1, 0).findViewById(R.id.ck)).setChecked(true);
        idle(9);
        click(page, R.id.savebt);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Attack waits on its dialog, then sends exe 1 with the checked city's position as arg.
        assertEquals(1, lastOrder().getIntExtra("exe", -1));
        assertEquals("120,88", lastOrder().getStringExtra("arg"));

        type(page, R.id.edxy, "12，34");
        click(page, R.id.movebt);
        // Move is sent without a dialog as exe 3, with the full-width comma turned into a plain
        // comma.
        assertEquals(3, lastOrder().getIntExtra("exe", -1));
        assertEquals("12,34", lastOrder().getStringExtra("arg"));
        type(page, R.id.edxy, "1234");
        click(page, R.id.movebt);
        // Input without any comma is refused with a toast.
        assertEquals("坐标输入的格式不对", toast());
    }

    @Test
    public void otherTabsAskForTheShownTabAndShowTheAnswer() {
        // The tabs come after the first 5 s tick, and the ticks go on.
        idle(6);
        send("qita", "{\"list\":[{\"na\":\"战报\",\"cmd\":7,\"ty\":\"web\"},{\"na\":\"资源\",\"cmd\":8,\"ty\":\"web\"}]}");
        frag_qita other = (frag_qita) page(4);
        assertEquals(2, other.mtab.getTabCount());
        assertEquals("资源", other.mtab.getTabAt(1).getText());
        // Loading the tabs asks the bot at once for the shown tab's page: the request has cmd
        // qitacmd and carries tab 0's cmd in args as a quoted string.
        assertEquals("qitacmd", lastOrder().getStringExtra("cmd"));
        assertEquals("\"7\"", lastOrder().getStringExtra("args"));

        // The answer's cmd selects the tab and arg1 carries its HTML.
        send("qitajs", "{\"cmd\":7,\"arg1\":\"<p>战报内容</p>\"}");
        WebView web = (WebView) other.list.get(0).getView();
        assertEquals("<p>战报内容</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // An answer for a tab that is not shown is dropped.
        send("qitajs", "{\"cmd\":8,\"arg1\":\"<p>资源</p>\"}");
        // The second tab keeps the empty text it loaded when its view was made.
        assertEquals("", shadowOf((WebView) other.list.get(1).getView()).getLastLoadDataWithBaseURL().data);
        int asked = orders().size();
        idle(5);
        // The next tick, five seconds on, sends one more request.
        assertEquals(asked + 1, orders().size());
    }
}
