/*
 * Runs the home screen. It builds the grid adapter and the horizontal fix-function row, creates
 * the presenter and asks it to load the clones, then serves as the presenter's view, turning each
 * callback into an adapter change or a toast. Taps arrive through onBtnClick, and ReorderCallback
 * reads the adapter's item list to move clones or to open the hide and shortcut menu. Each resume
 * re-checks the vault lock and stops the floating bubble service.
 */
package com.seltatra.hide.ui.acitivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.ads.commons2.common.AdListener;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.hide.ads.AdConfig;
import com.seltatra.hide.ads.CardAdManager;
import com.seltatra.hide.bean.ActionItem;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppInfoImportedGuest;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.contract.applist.AppListPresenter;
import com.seltatra.hide.contract.applist.AppListView;
import com.seltatra.hide.presenter.AppListPresenterImpl;
import com.seltatra.hide.ui.adapter.FixFunAdapter;
import com.seltatra.hide.ui.adapter.GuestAppAdapter;
import com.seltatra.hide.ui.floating.LjFloatButtonService;
import com.seltatra.hide.ui.osimport.OsImportFragment;
import com.seltatra.hide.util.TipsPrefs;
import com.seltatra.hider.tools.GalleryHelper;
import com.seltatra.hider.vault.VaultManager;
import com.seltatra.tracker.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The hider's home: a 4-column grid of the cloned apps under the fix-function row (gallery,
 * camera, video), ending with the "+" cell that opens the picker of installed apps. A tap opens a
 * clone; a long press either drags it to a new place or, released in place, offers hiding it and
 * its launcher shortcut. While a clone runs, the floating bubble leads back here.
 */
public class MainActivity extends AppCompatActivity implements AppListView, OsImportFragment.AppSelectionListener {
    /**
     * Given both to the import fragment and to its back-stack entry.
     */
    private static final String IMPORT_TAG = "import";
    private AppListPresenter presenter;
    private GuestAppAdapter adapter;
    private FixFunAdapter fixFunAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and shows it
        // blank in the recents view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        RecyclerView grid = findViewById(R.id.guest_app_list);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new GuestAppAdapter(this, this::onBtnClick);
        grid.setAdapter(adapter);
        // Dragging and the long-press menu both go through ReorderCallback, which only moves
        // AppEntry items.
        new ItemTouchHelper(new ReorderCallback()).attachToRecyclerView(grid);

        GalleryHelper.showGallery(this);
        RecyclerView fixFunView = new RecyclerView(this);
        fixFunView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        fixFunAdapter = new FixFunAdapter(this, this::onBtnClick);
        fixFunAdapter.setItems(new ArrayList<>(GalleryHelper.createGalleryItems(this)));
        fixFunView.setAdapter(fixFunAdapter);
        // The horizontal row is handed to the grid adapter as its fix-function header view.
        adapter.addFixFuncView(fixFunView);

        // The presenter is built with this activity for both arguments; loadApps reports back
        // through showApps or showError.
        presenter = new AppListPresenterImpl(this, this);
        presenter.loadApps();
        // The ad row appears only once the card ad reports ready.
        loadCardAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-runs the vault check, which may open the dialer disguise over this
        // screen.
        VaultManager.getInstance().onActivityResume(this);
        ActivityTracker.get(this).onActivityResumed(this);
        // Back home: the bubble that leads here is no longer needed.
        stopService(LjFloatButtonService.createIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.get(this).onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Settings menu item reuses ActionIds.ACTION_SETTINGS as its id, and
        // onOptionsItemSelected matches on that id.
        menu.add(Menu.NONE, ActionIds.ACTION_SETTINGS, Menu.NONE, R.string.setting_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ActionIds.ACTION_SETTINGS) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The FrameLayout is made up front but is put into the grid only from onAdReady and taken out
     * on onAdDismissed; the other ad callbacks do nothing.
     */
    private void loadCardAd() {
        final FrameLayout adsView = new FrameLayout(this);
        CardAdManager.getInstance().loadCardAd(this, new AdListener() {
            @Override
            public void onAdReady() {
                adapter.addAdsView(adsView);
            }

            @Override
            public void onAdLoaded(Object ad) {
            }

            @Override
            public void onAdFailedToShow(Object error) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdError(Object error) {
            }

            @Override
            public void onAdDismissed() {
                adapter.removeAdsView();
            }
        }, CardAdManager.createAdLoader(this));
    }

    /**
     * Chooses by the item's class: an AddAppItem opens the import picker, an ActionItem performs
     * itself, and an imported clone is launched. Any other item type is ignored.
     */
    private void onBtnClick(int position, AppListItem item, View view) {
        if (item instanceof AddAppItem) {
            // replace puts the picker into import_container, and addToBackStack lets Back, or the
            // popBackStack in onAppsSelected, close it again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.import_container, OsImportFragment.newInstance(null, null), IMPORT_TAG)
                    .addToBackStack(IMPORT_TAG)
                    .commit();
        } else if (item instanceof ActionItem) {
            ((ActionItem) item).perform(this, view);
        } else if (item instanceof AppInfoImportedGuest) {
            // The bubble service starts before the launch only when the float setting is on, which
            // is its default, so it can lead back here.
            if (TipsPrefs.isEnabled(this)) {
                startService(LjFloatButtonService.createIntent());
            }
            // On failure, the engine's negative code is shown in a toast.
            presenter.launchApp(item, code ->
                    Toast.makeText(this, getString(R.string.launch_failed, code), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onAppsSelected(ArrayList<AppCandidate> candidates) {
        // Closes the picker first, then asks the presenter to install each chosen candidate in
        // list order.
        getSupportFragmentManager().popBackStack();
        for (AppCandidate candidate : candidates) {
            presenter.installApp(candidate);
        }
    }

    @Override
    public void showApps(List<AppListItem> apps) {
        // Copies the presenter's list so that items can be appended without changing it. The grid
        // order is the clones, then the remote icon ads, with the + cell last.
        List<AppListItem> items = new ArrayList<>(apps);
        items.addAll(AdConfig.getInstance().getMainBoardIconAds());
        items.add(new AddAppItem(this));
        adapter.setItems(items);
    }

    @Override
    public void showError(Throwable throwable) {
        Toast.makeText(this, R.string.load_apps_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void addApp(AppEntry entry) {
        adapter.addItem(entry);
    }

    @Override
    public void updateApp(AppEntry entry) {
        adapter.updateItem(entry);
    }

    @Override
    public void removeApp(AppEntry entry) {
        adapter.removeItem(entry);
    }

    @Override
    public void showInstallResult(AppProceedInfo info, String message) {
        // A null info counts as a failure; the message fills the placeholder in either string.
        int text = info != null && info.isSuccess() ? R.string.install_succeeded : R.string.install_failed;
        Toast.makeText(this, getString(text, message), Toast.LENGTH_SHORT).show();
    }

    /**
     * The index of the chosen entry sets which action runs: 0, the hide entry, calls enableApp; 1
     * adds the shortcut; any other index removes it.
     */
    private void showAppMenu(final AppListItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.getName())
                .setItems(new CharSequence[]{getString(R.string.menu_hide_app),
                        getString(R.string.menu_add_shortcut), getString(R.string.menu_remove_shortcut)}, (dialog, which) -> {
                    if (which == 0) {
                        presenter.enableApp(item);
                    } else if (which == 1) {
                        presenter.addShortcut(item);
                    } else {
                        presenter.removeShortcut(item);
                    }
                })
                .show();
    }

    /**
     * Long press drags a clone among the clones; released without a move, it opens the clone's
     * menu instead.
     */
    private class ReorderCallback extends ItemTouchHelper.Callback {
        /**
         * Set by onMove during a drag and cleared in clearView; it tells whether the long press
         * ended without a move.
         */
        private boolean moved;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // Only AppEntry items may be dragged, in all four directions; other rows get no flags,
            // and swiping is off for every row.
            boolean app = adapter.getItems().get(holder.getAdapterPosition()) instanceof AppEntry;
            return makeMovementFlags(app ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // A drop target that is not an AppEntry refuses the move, so a clone only trades
            // places with another AppEntry.
            if (!(adapter.getItems().get(to.getAdapterPosition()) instanceof AppEntry)) {
                return false;
            }
            adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            moved = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            // No move means a plain long press, so that item's menu opens. A negative adapter
            // position means the holder is no longer in the adapter, and then no menu is shown.
            if (!moved && holder.getAdapterPosition() >= 0) {
                showAppMenu(adapter.getItems().get(holder.getAdapterPosition()));
            }
            moved = false;
        }
    }

    /**
     * A tap on a grid cell or a fix-function button.
     */
    public interface OnBtnClickListener {
        void onBtnClick(int position, AppListItem item, View view);
    }

    /**
     * The grid's row kinds: app cells, the fix-function header and the ad row. ACTION_SETTINGS
     * also ids the action bar's Settings item.
     */
    public static final class ActionIds {
        public static final int ACTION_LOCK_SWITCH = 0;
        public static final int ACTION_SETTINGS = 1;
        public static final int ACTION_NO_ADS = 2;
    }
}
