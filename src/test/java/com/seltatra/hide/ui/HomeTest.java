/*
 * Tests the hider's home grid end to end against the engine. Before each test the providers are
 * registered and leftover clones are removed. Clones are installed from a test APK, and
 * MainActivity is built and pumped until its adapter lists items. Helpers find cells by forcing a
 * fixed layout, reach the ItemTouchHelper callback by reflection to simulate a long press or a
 * drag, and poll with waitFor, since loading, installs and badges arrive later. Each test drives
 * one path and checks the adapter, started intents, broadcasts or log lines.
 */
package com.seltatra.hide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.GServiceProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.SupervisorTest;
import com.seltatra.gaia.server.pm.AppInstallTest;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.ads.AdConfigTest;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppInfoImportedGuest;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.bean.FixFuncItem;
import com.seltatra.hide.bean.RemoteIconItem;
import com.seltatra.hide.ui.acitivity.LoadingActivity;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.acitivity.SettingActivity;
import com.seltatra.hide.ui.adapter.AppIndexAdapter;
import com.seltatra.hide.ui.adapter.GuestAppAdapter;
import com.seltatra.hide.ui.widgets.CoverLoadingIconView;
import com.seltatra.hide.ui.widgets.LabelView;
import com.seltatra.hide.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The hider's home grid, through MainActivity, its presenter and repository and the engine. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Package of the test APK's clone, and of the device app that installDeviceApp registers.
     */
    private static final String GUEST = "com.example.guest";
    /**
     * Package name given to the second APK built in reorderIsKeptAcrossRestarts.
     */
    private static final String SECOND = "com.example.second";
    private Application app;
    /**
     * Guest APK used for clone installs and as the device app's sourceDir. Its directory also
     * holds the build steps for the second APK.
     */
    private File apk;
    /**
     * Set by startHome, and replaced whenever startHome runs again.
     */
    private ActivityController<MainActivity> home;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        new SupervisorTest().forgetServices();
        // Registered afresh for every test under the authorities the engine calls.
        Robolectric.setupContentProvider(Gaia32bit64bitProvider.class, "com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider");
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
        app = RuntimeEnvironment.getApplication();
        apk = AppInstallTest.guestApk();
        // The supervisor outlives a test: clones left by an earlier test are dropped first.
        for (String pkg : new String[]{GUEST, SECOND}) {
            // With flags 0, getAppInfo returns null for a package that is not installed, so
            // uninstall runs only for clones that are present.
            if (AppManager.getInstance().getAppInfo(pkg, 0) != null) {
                AppManager.getInstance().uninstall(pkg);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        new SupervisorTest().forgetServices();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about 5 s, pumping the main looper each round.
        // The final idle and check run even after a timeout, so the assertion message names what
        // never happened.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(what, done.getAsBoolean());
    }

    private void startHome() throws InterruptedException {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        grid = home.get().findViewById(R.id.guest_app_list);
        // More than one item, because a loaded grid holds at least the fix row and the "+" cell.
        waitFor("grid loaded", () -> items().size() > 1);
    }

    private List<AppListItem> items() {
        return ((GuestAppAdapter) grid.getAdapter()).getItems();
    }

    private boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A prefix match, so messages with trailing details still count.
            if (item.msg.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    private int indexOf(String pkg) {
        List<AppListItem> items = items();
        for (int i = 0; i < items.size(); i++) {
            // Only imported-guest items carry a package name. Returns -1 when the clone is not
            // listed.
            if (items.get(i) instanceof AppInfoImportedGuest && pkg.equals(((AppInfoImportedGuest) items.get(i)).getPackageName())) {
                return i;
            }
        }
        return -1;
    }

    private RecyclerView.ViewHolder cell(int position) {
        // Forcing a layout binds holders for the positions that fit in 1080x4000. A position
        // outside that area gives null.
        layout(grid);
        return grid.findViewHolderForAdapterPosition(position);
    }

    private ItemTouchHelper.Callback touchCallback() throws Exception {
        // ItemTouchHelper keeps its callback in a private field. The helper is found among the
        // grid's item decorations because it adds itself as one when attached.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        for (int i = 0; i < grid.getItemDecorationCount(); i++) {
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                return (ItemTouchHelper.Callback) field.get(grid.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    /** Long press released in place: the clone's menu; picks entry {@code which}. */
    private void menu(int which) throws Exception {
        // clearView ends the gesture. The menu is then taken from the latest AlertDialog, so no
        // other dialog may open in between.
        touchCallback().clearView(grid, cell(indexOf(GUEST)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    private void installDeviceApp() {
        PackageInfo info = new PackageInfo();
        // Registered with the shadow package manager so the import picker lists it. pickerCell
        // matches the label "Guest".
        info.packageName = GUEST;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GUEST;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.enabled = true;
        info.applicationInfo.nonLocalizedLabel = "Guest";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void cloneGuest() throws InterruptedException {
        // The assertion message carries the engine's result code and message.
        com.seltatra.gaia.remote.AppProceedInfo r = AppManager.getInstance().installPackage(apk.getPath(), 68);
        assertTrue(r.code + " " + r.msg, r.isSuccess());
    }

    @Test
    public void gridShowsFixRowClonesAndAddCellButNoAdRow() throws Exception {
        cloneGuest();
        startHome();
        List<AppListItem> items = items();
        // Expected order: fix row at 0, the clone at 1, "+" at 2 and nothing else. The log line
        // confirms the ad request got no fill.
        assertTrue(items.get(0) instanceof FixFuncItem);
        assertEquals(1, indexOf(GUEST));
        assertTrue(items.get(2) instanceof AddAppItem);
        assertEquals(3, items.size());
        assertTrue(logged("BaseAdManager", "no fill"));

        // The fix row's cell is itself a RecyclerView with three entries, and it needs its own
        // forced layout.
        RecyclerView fixRow = (RecyclerView) cell(0).itemView;
        layout(fixRow);
        assertEquals(3, fixRow.getAdapter().getItemCount());
        // The first entry logs start_gallery and opens a GET_CONTENT chooser.
        fixRow.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(logged("InstallTracker", "start_gallery"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void pickingAnAppClonesItShowingPendingThenTheApp() throws Exception {
        installDeviceApp();
        startHome();
        // The last item is the "+" cell, which opens the import picker inside the activity.
        cell(items().size() - 1).itemView.performClick();
        View picker = home.get().findViewById(R.id.import_container);
        waitFor("picker listed", () -> cellsIn(picker) > 0);
        // Selecting the device app enables the import button.
        pickerCell(picker.findViewById(R.id.select_app_recycler_view), "Guest").performClick();
        Button importButton = picker.findViewById(R.id.btn_begin_import);
        assertTrue(importButton.isEnabled());
        final List<String> shown = new ArrayList<>();
        // Records the class of the item at the start of each insert or change, to show the pending
        // placeholder comes before the installed clone.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                shown.add(items().get(start).getClass().getSimpleName());
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                shown.add(items().get(start).getClass().getSimpleName());
            }
        });
        importButton.performClick();
        // Index 1 is right after the fix row.
        waitFor("installed cell", () -> indexOf(GUEST) == 1);
        // One insert of a PendingApp, then one change to AppInfoImportedGuest. Any extra insert or
        // change breaks this exact string.
        assertEquals("[PendingApp, AppInfoImportedGuest]", shown.toString());
        assertTrue(AppManager.getInstance().isInstalled(GUEST));
    }

    private int cellsIn(View picker) {
        RecyclerView sections = picker.findViewById(R.id.select_app_recycler_view);
        // 0 until the section list and its adapter exist, so waitFor can poll before the picker is
        // built.
        return sections == null || sections.getAdapter() == null ? 0 : sections.getAdapter().getItemCount();
    }

    private static void layout(RecyclerView list) {
        // A fixed exact size of 1080x4000 px binds the same rows whatever the test display is.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The picker's cell showing {@code name}, searched through every section's grid. */
    private static View pickerCell(RecyclerView sections, String name) {
        layout(sections);
        // Odd positions are taken to hold section grids, so s starts at 1 and steps by 2.
        for (int s = 1; s < sections.getAdapter().getItemCount(); s += 2) {
            // Each section grid reuses the id select_app_recycler_view inside its own item view.
            RecyclerView grid = sections.findViewHolderForAdapterPosition(s).itemView.findViewById(R.id.select_app_recycler_view);
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (name.equals(((TextView) cell.findViewById(R.id.item_app_name)).getText().toString())) {
                    return cell;
                }
            }
        }
        throw new AssertionError(name + " not in the picker");
    }

    @Test
    public void tappingACloneOpensItThroughLoadingAndShowsTheBubble() throws Exception {
        cloneGuest();
        startHome();
        // A tap goes through LoadingActivity, with the package in MODEL_ARGUMENT.
        cell(indexOf(GUEST)).itemView.performClick();
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(GUEST, loading.getStringExtra("MODEL_ARGUMENT"));
        List<String> services = new ArrayList<>();
        // Drains the whole started-service queue, since other services may come before the
        // bubble's.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            services.add(started.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains("com.seltatra.hide.ui.floating.LjFloatButtonService"));
    }

    @Test
    public void shortcutIsAddedAndRemovedFromTheMenu() throws Exception {
        cloneGuest();
        startHome();
        // Menu entry 1 pins a shortcut, which is polled for because the pin shows up later.
        menu(1);
        waitFor("pinned", () -> !app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        // Entry 2 removes it, which shows up as an UNINSTALL_SHORTCUT broadcast.
        menu(2);
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.toString(), actions.contains("com.android.launcher.action.UNINSTALL_SHORTCUT"));
    }

    @Test
    public void hidingFromTheMenuDropsTheCloneAndTracksIt() throws Exception {
        cloneGuest();
        startHome();
        // Entry 0 hides the clone: the cell goes, the engine drops the package and the tracker
        // logs the event.
        menu(0);
        waitFor("cell removed", () -> indexOf(GUEST) < 0);
        assertNull(AppManager.getInstance().getAppInfo(GUEST, 0));
        assertTrue(logged("InstallTracker", "hidden 0 " + GUEST + " true"));
    }

    @Test
    public void reorderIsKeptAcrossRestarts() throws Exception {
        cloneGuest();
        File second = new File(apk.getParentFile(), "second.apk");
        String manifest = new File(getClass().getResource("/guest/AndroidManifest.xml").toURI()).getPath();
        // Builds a second APK from the guest test manifest and resources, renamed to SECOND. It
        // needs aapt on the PATH and framework resources at the given path, and a non-zero exit
        // fails the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest, "--rename-manifest-package", SECOND,
                "-S", new File(manifest).getParent() + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", second.getPath()).start();
        assertEquals(0, aapt.waitFor());
        // aapt add stores entry paths as given, so it runs in the APK's directory with relative
        // names, taking classes.dex from there.
        aapt = new ProcessBuilder("aapt", "add", second.getName(), "classes.dex").directory(apk.getParentFile()).start();
        assertEquals(0, aapt.waitFor());
        assertTrue(AppManager.getInstance().installPackage(second.getPath(), 68).isSuccess());
        startHome();
        // Install order is not assumed: first is whichever clone sits higher, and lower is the
        // other.
        int first = Math.min(indexOf(GUEST), indexOf(SECOND));
        String lower = indexOf(GUEST) > first ? GUEST : SECOND;
        // Moving the lower cell onto the upper one swaps them, so lower should now sit at first.
        touchCallback().onMove(grid, cell(first + 1), cell(first));
        assertEquals(first, indexOf(lower));
        // A full teardown and a new activity, so the order must come from saved state.
        home.pause().stop().destroy();
        startHome();
        // > 0 because index 0 is the fix row.
        waitFor("both clones", () -> indexOf(GUEST) > 0 && indexOf(SECOND) > 0);
        assertEquals(first, indexOf(lower));
    }

    @Test
    public void badgeAndHiddenLabelShowOnTheCloneOnlyWhileHomeIsOpen() throws Exception {
        cloneGuest();
        startHome();
        BadgerInfo badger = new BadgerInfo();
        badger.packageName = GUEST;
        badger.badgerCount = 3;
        waitFor("badge", () -> {
            // Sent again on every poll, so a badge sent before the grid listens does not fail the
            // wait.
            ActivityRecordManager.getInstance().notifyBadger(badger);
            TextView count = cell(indexOf(GUEST)).itemView.findViewById(R.id.notification_count);
            return count.getVisibility() == View.VISIBLE && "3".equals(count.getText().toString());
        });
        TextView label = cell(indexOf(GUEST)).itemView.findViewById(R.id.isHiden);
        // The hidden label is expected on the clone's cell.
        assertEquals(app.getString(R.string.hiden_label), label.getText().toString());

        // The clone's cell recycled for the "+" cell shows no count.
        RecyclerView.ViewHolder holder = cell(indexOf(GUEST));
        // Rebinding the same holder to the last position, the "+" cell, must set the count view
        // back to GONE.
        grid.getAdapter().onBindViewHolder(holder, items().size() - 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.notification_count).getVisibility());

        // A closed home's grid hears no more badges.
        List<Integer> refreshed = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                refreshed.add(start);
            }
        });
        // After destroy, a badge plus a looper run must record no change, so the closed home must
        // no longer be listening.
        home.pause().stop().destroy();
        ActivityRecordManager.getInstance().notifyBadger(badger);
        ShadowLooper.idleMainLooper();
        assertEquals("[]", refreshed.toString());
    }

    @Test
    public void pickerCellsBoundAtTheCapOfNineTakeTapsAgainOnceOneIsDeselected() {
        // Adapter built on its own, with null as the second argument.
        AppIndexAdapter picker = new AppIndexAdapter(app, null);
        RecyclerView sections = new RecyclerView(app);
        sections.setLayoutManager(new LinearLayoutManager(app));
        sections.setAdapter(picker);
        List<AppCandidate> apps = new ArrayList<>();
        // Ten candidates, one more than the nine-selection cap.
        for (int i = 0; i < 10; i++) {
            AppCandidate candidate = new AppCandidate();
            candidate.packageName = "com.example.app" + i;
            candidate.name = "App " + i;
            apps.add(candidate);
        }
        // Builds the sections that pickerCell walks.
        picker.sortAndGroup(apps);
        // Selects App 0 through App 8, which reaches the cap.
        for (int i = 0; i < 9; i++) {
            pickerCell(sections, "App " + i).performClick();
        }
        // The cells are bound again at the cap, as when the list scrolls back to them.
        picker.notifyDataSetChanged();
        assertFalse(pickerCell(sections, "App 9").isClickable());
        pickerCell(sections, "App 0").performClick();
        // Deselecting App 0 drops below the cap, so App 9 is clickable again when its cell is laid
        // out anew.
        assertTrue(pickerCell(sections, "App 9").isClickable());
    }

    /** The home cell's icon cover and the picker's clone-count label, drawn as on screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverIconAndLabelDrawAndTheCoverTakesProgressHeldDuringItsPulse() {
        // The label only has to draw without error at 100x100.
        draw(new LabelView(app));
        CoverLoadingIconView icon = new CoverLoadingIconView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.clvColor, "#ff00ff00").build());
        icon.setProgress(50);
        // One second of looper time lets the view settle before it is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0xff00ff00, draw(icon).getPixel(20, 3));

        // The pulse starts before progress is set to 80. After reverseFill and another second, the
        // progress set during the pulse is still 80.
        icon.startFill();
        icon.setProgress(80);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        icon.reverseFill();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(80, icon.getProgress());
    }

    private static Bitmap draw(View view) {
        // Exact 100x100 measure and layout, drawn into an ARGB_8888 bitmap of the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void settingsItemOpensSettingsWhoseReinstallRowReinstallsTheClone() throws Exception {
        cloneGuest();
        startHome();
        Menu menu = shadowOf(home.get()).getOptionsMenu();
        // The options menu holds only the settings entry.
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.setting_title), menu.getItem(0).getTitle().toString());
        // Clears earlier started activities so the next one read comes from the menu action.
        shadowOf(app).clearNextStartedActivities();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.setting_reinstall).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reinstall can only be seen through the engine service's log line.
        waitFor("reinstalled", () -> logged("Gaia.GaiaAppManagerService", "pkg(" + GUEST + ") reinstall"));
    }

    @Test
    public void iconAdNamedInRemoteConfigShowsAsACell() throws Exception {
        AdConfigTest.initConfig(AdConfigTest.configFile(
                "main_board_icon_ads=[{\"name\":\"Ad game\",\"iconUrl\":\"http://localhost:9/ad.png\"}]"));
        try {
            startHome();
            // The ad cell sits just before the "+" cell.
            int ad = items().size() - 2;
            assertTrue(items().get(ad) instanceof RemoteIconItem);
            View cell = cell(ad).itemView;
            assertEquals("Ad game", ((TextView) cell.findViewById(R.id.item_app_name)).getText().toString());
            assertEquals(View.VISIBLE, cell.findViewById(R.id.ad_flag).getVisibility());
        } finally {
            // Restores a keyless config in a finally block, so later tests get defaults even if an
            // assertion fails.
            AdConfigTest.initConfig(AdConfigTest.configFile("# no keys"));
        }
    }
}
