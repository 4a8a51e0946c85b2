/*
 * Feeds a grid whose list mixes app entries with an optional FixFuncItem header and AdItem rows;
 * the header and ad rows wrap views the caller supplies rather than inflated layouts. The item
 * list alone drives view types, span sizes and binding, and every add, set, remove and move writes
 * the order of virtual AppEntry packages to AppSettings through saveOrder, while setItems first
 * reorders them through sortItems to match the saved order. On construction a background thread
 * registers a badger callback whose counts go into a concurrent map and are pushed to rows on the
 * UI thread; release unregisters it. Binding starts io-thread jobs that look up whether a package
 * is a dual app and, for pending installs, poll install progress to fill the icon.
 */
package com.seltatra.hide.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.bumptech.glide.Glide;
import com.seltatra.gaia.client.BadgerClient;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.bean.AddAppItem;
import com.seltatra.hide.bean.AdItem;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.bean.ClonedAppItem;
import com.seltatra.hide.bean.FixFuncItem;
import com.seltatra.hide.bean.PendingApp;
import com.seltatra.hide.bean.RemoteIconItem;
import com.seltatra.hide.rx.SimpleObserver;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.ui.widgets.CoverLoadingIconView;
import com.seltatra.hide.util.AppSettings;
import com.seltatra.hide.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GuestAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = Logger.buildTagForClass(GuestAppAdapter.class);
    /**
     * When present, the FixFuncItem sits at index 0 and AdItem rows sit at the end; sortItems
     * keeps non-virtual items in place.
     */
    private ArrayList<AppListItem> items = new ArrayList<>();

    /**
     * While set, setItems adds a FixFuncItem at the top, and onCreateViewHolder wraps this same
     * view object directly instead of inflating one.
     */
    private View fixFuncView;
    private View adsView;
    /**
     * Points at the icon view of the most recently bound AddAppItem row and stays null until such
     * a row is bound.
     */
    private View addAppView;
    private Context context;

    private MainActivity.OnBtnClickListener listener;
    /**
     * Written from the badger callback thread and read on the UI thread by updateBadge, hence a
     * concurrent map.
     */
    private Map<String, BadgerInfo> badgers = new ConcurrentHashMap<>();
    /**
     * Assigned on the constructor's background thread and read by release on another thread; if
     * release runs before registration finishes it sees null and unregisters nothing.
     */
    private volatile BadgerClient badgerClient;

    public GuestAppAdapter(Context context, MainActivity.OnBtnClickListener clickListener) {
        this.context = context;
        this.listener = clickListener;
        // Registration runs off the caller's thread, so the constructor returns before any badger
        // callback exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadBadgers();
            }
        }).start();
    }

    private void loadBadgers() {
        try {
            badgerClient = ActivityRecordManager.get().registerBadgerCallback(new BadgerClient.BadgerCallback() {
                @Override
                public void onBadgersChanged(List<BadgerInfo> infos) {
                    for (final BadgerInfo info : infos) {
                        // ConcurrentHashMap rejects null keys, so entries without a package name
                        // must be skipped.
                        if (info.packageName == null) {
                            continue;
                        }
                        // Known package with a positive count updates the stored object's count;
                        // known package with zero or less is removed; an unknown package is stored
                        // as given, even with a count of zero or less. Example: map {a=3}, infos
                        // a=0 and b=0 leave {b=0}, and updateBadge still shows no badge for b
                        // because it requires a count above 0.
                        if (badgers.containsKey(info.packageName) && info.badgerCount > 0) {
                            badgers.get(info.packageName).badgerCount = info.badgerCount;
                        } else if (badgers.containsKey(info.packageName) && info.badgerCount <= 0) {
                            badgers.remove(info.packageName);
                        } else {
                            badgers.put(info.packageName, info);
                        }
                        // Rows redraw only when the context is an Activity; otherwise the map
                        // changes but a row shows the new count only when it is next bound.
                        if (context != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.verbose(TAG, "badger change: name=" + info.packageName + "; count=" + info.badgerCount);
                                    refreshBadge(info.packageName);
                                }
                            });
                        }
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure during registration is only logged, leaving badgerClient null.
            Logger.warn(TAG, t);
        }
    }

    /**
     * The screen that made this adapter is gone: the supervisor stops calling its badger callback.
     */
    public void release() {
        // Only a client that finished registering can be unregistered.
        if (badgerClient != null) {
            ActivityRecordManager.get().unregisterBadgerCallback(badgerClient);
        }
    }

    public ArrayList<AppListItem> getItems() {
        return items;
    }

    /**
     * Builds the list as header (if fixFuncView is set), the given items, then an ad row (if
     * adsView is set), then reorders and saves before a full refresh.
     */
    public void setItems(List<AppListItem> appListItemList) {
        items.clear();
        if (fixFuncView != null) {
            items.add(new FixFuncItem());
        }
        items.addAll(appListItemList);
        if (adsView != null) {
            items.add(new AdItem());
        }
        // sortItems returns a new list, so a reference obtained from getItems before this call no
        // longer tracks the adapter.
        items = sortItems(items);
        saveOrder(items);
        notifyDataSetChanged();
    }

    /**
     * Matches by equals and returns the first hit, or -1.
     */
    private int indexOfItem(AppListItem item) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (item.equals(items.get(i))) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Only AppEntry items can match, the first match wins, and packageName must not be null since
     * equals is called on it.
     */
    private int indexOfPackage(String packageName) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            AppListItem item = items.get(i);
            if (item instanceof AppEntry) {
                if (packageName.equals(((AppEntry) item).getPackageName())) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * An AppEntry is found by package name, so a new object for the same package still locates the
     * old row; other items need an equals match.
     */
    private int findPosition(AppListItem item) {
        if (item instanceof AppEntry) {
            return indexOfPackage(((AppEntry) item).getPackageName());
        } else {
            return indexOfItem(item);
        }
    }

    /**
     * Inserts just before the first AddAppItem so that button stays after the apps. Example:
     * [FixFunc, A, B, Add, Ad] puts the new item at index 3. With no AddAppItem, addPos stays 0
     * and the item goes to the very top, ahead of any header.
     */
    public void addItem(AppListItem item) {
        int addPos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof AddAppItem) {
                addPos = i;
                break;
            }
        }
        // Position 0 is always valid, so insertion cannot go out of range even on an empty list.
        items.add(addPos, item);
        saveOrder(items);
        notifyItemInserted(addPos);
    }

    /**
     * Replaces the existing item with the same package name.
     */
    public void updateItem(AppEntry item) {
        int position = indexOfPackage(item.getPackageName());
        if (position < 0) {
            return;
        }
        setItemAt(position, item);
    }

    /**
     * index is not checked and must be within the list.
     */
    public void setItemAt(int index, AppListItem item) {
        items.set(index, item);
        saveOrder(items);
        notifyItemChanged(index);
    }

    public void removeItem(AppListItem item) {
        int index = findPosition(item);
        if (index < 0) {
            return;
        }
        items.remove(index);
        saveOrder(items);
        notifyItemRemoved(index);
    }

    /**
     * Removing first shifts later items, which matches notifyItemMoved. Example: [A,B,C] moved 0
     * to 2 gives [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        AppListItem fromApp = items.remove(fromPosition);
        items.add(toPosition, fromApp);
        saveOrder(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void refreshItem(AppListItem item){
        if (items == null){
            return;
        }
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * A rebind reruns onBindViewHolder, which calls updateBadge with the current map value for
     * that package.
     */
    public void refreshBadge(String packageName) {
        LogUtils.log(TAG, "refreshIndex pkg:", packageName);
        int index = indexOfPackage(packageName);
        if (index < 0){
            return;
        }
        refreshItem(items.get(index));
    }

    /**
     * Each call inserts another FixFuncItem at the top without saving order; setItems later
     * re-adds exactly one because fixFuncView stays set.
     */
    public void addFixFuncView(View view) {
        fixFuncView = view;
        items.add(0, new FixFuncItem());
        notifyItemInserted(0);
    }

    /**
     * Appended after everything else, so the notified index is the new last one.
     */
    public void addAdsView(View view) {
        adsView = view;
        items.add(new AdItem());
        notifyItemInserted(items.size() - 1);
    }

    public void removeAdsView() {
        if (adsView != null) {
            // Cleared first so that later setItems calls stop adding an AdItem.
            adsView = null;
            // walk backwards so removals do not shift the indices still to visit
            for (int index = items.size() - 1; index >= 0; index--) {
                if (items.get(index) instanceof AdItem) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * View types reuse MainActivity action ids: the settings id for the header, the no-ads id for
     * ad rows and the lock-switch id for every other item; onCreateViewHolder and the span lookup
     * key on these same values.
     */
    @Override
    public int getItemViewType(int position) {
        AppListItem item = items.get(position);
        if (item instanceof FixFuncItem) {
            return MainActivity.ActionIds.ACTION_SETTINGS;
        } else if (item  instanceof AdItem) {
            return MainActivity.ActionIds.ACTION_NO_ADS;
        } else {
            return MainActivity.ActionIds.ACTION_LOCK_SWITCH;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Header and ad holders wrap caller-supplied views and have nothing to bind.
        if (!(holder instanceof GuestAppViewHolder)) {
            return;
        }
        final AppListItem item = items.get(position);

        final GuestAppViewHolder viewHolder = (GuestAppViewHolder) holder;
        viewHolder.nameView.setText(item.getName().trim());
        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, so rows moved after binding report their
                // current index, which is -1 (RecyclerView.NO_POSITION) while a row is being
                // removed.
                listener.onBtnClick(viewHolder.getAdapterPosition(), item, viewHolder.itemView);
            }
        });

        // Pending installs start at an empty icon and get a polling job; all other items show the
        // icon fully filled at 100.
        boolean isTemp = item instanceof PendingApp;
        if (isTemp) {
            PendingApp tempItem = (PendingApp) item;
            Logger.verbose(TAG, tempItem.getPackageName() + " is temp app");
            loadHiddenState(tempItem.getPackageName(), viewHolder);
            // Needed because holders are recycled, and the polling loop stops as soon as the icon
            // already reports 100.
            viewHolder.progressView.setProgress(0);
            animateInstallProgress(viewHolder.progressView, tempItem.getPackageName());
        } else {
            viewHolder.progressView.setProgress(100);
        }

        // A recycled holder may still show another app's count; only a clone's row shows one.
        viewHolder.badgeView.setVisibility(View.GONE);
        if (item instanceof ClonedAppItem) {
            ClonedAppItem clonedAppItem = (ClonedAppItem) item;
            loadHiddenState(clonedAppItem.getPackageName(), viewHolder);
            updateBadge(clonedAppItem.getPackageName(), viewHolder);
        } else if (isTemp) {
            // A pending app's label is made visible after one second; loadHiddenState above also
            // makes it visible once its lookup returns.
            viewHolder.hiddenLabel.postDelayed(() -> showHiddenLabel(viewHolder), 1000);
        } else {
            // Recycled holders may still show a label from an earlier item.
            viewHolder.hiddenLabel.setVisibility(View.GONE);
        }

        if (item instanceof AddAppItem) {
            Log.d(TAG, "onBindViewHolder meet BtnAddApp");
            // Only the last AddAppItem row to be bound is remembered.
            addAppView = viewHolder.progressView;
        }

        // Remote icons are loaded by Glide from their URL and carry the ad flag; every other item
        // needs a non-null local icon, since its bounds are read just below.
        if (item instanceof RemoteIconItem) {
            viewHolder.adFlag.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(((RemoteIconItem) item).getIconUrl())
                    .into(viewHolder.progressView);
        } else {
            viewHolder.adFlag.setVisibility(View.GONE);
            viewHolder.progressView.setImageDrawable(item.getIcon());
            Rect bounds = item.getIcon().getBounds();
            Log.d(TAG, "onBindViewHolder holder:" + holder.getClass() + " w:" + bounds.width() + " h:" + bounds.height());
        }
    }

    private static void showHiddenLabel(GuestAppViewHolder viewHolder) {
        viewHolder.hiddenLabel.setVisibility(View.VISIBLE);
    }

    public View getAddAppView(){
        return addAppView;
    }

    /**
     * userId -1 matches any user. Example: for package x, -1 returns every cloned x in list order,
     * while 0 returns only those whose getUserId is 0. Each ClonedAppItem needs a non-null package
     * name.
     */
    public List<AppListItem> findApps(String packageName, int userId){
        List<AppListItem> appListItemList = new ArrayList<>();
        for(AppListItem item : items){
            if(item instanceof ClonedAppItem){
                ClonedAppItem clonedAppItem = (ClonedAppItem) item;
                if(clonedAppItem.getPackageName().equals(packageName)
                        && ( userId == -1 || userId == clonedAppItem.getUserId())){
                    appListItemList.add(clonedAppItem);
                }
            }
        }
        return appListItemList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header and ad holders wrap the views passed to addFixFuncView and addAdsView, so those
        // must be set before such items appear.
        if (viewType == MainActivity.ActionIds.ACTION_SETTINGS) {
            Logger.verbose(TAG, "new FixFuncBtnViewHolder");
            return new FixFuncBtnViewHolder(fixFuncView);
        } else if (viewType == MainActivity.ActionIds.ACTION_NO_ADS) {
            Logger.verbose(TAG, "new AdsViewHolder");
            return new AdsViewHolder(adsView);
        } else {
            Logger.verbose(TAG, "new layout_launcher_guest_app");
            // With a null root, the layout_* attributes on the row layout's root are not applied
            // against the parent.
            final View itemView = LayoutInflater.from(context).inflate(R.layout.layout_launcher_guest_app, null, false);
            return new GuestAppViewHolder(itemView);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Spans are set only for a GridLayoutManager; app rows take one cell while header and ad
        // rows take 4, which fills a whole row when the grid has 4 spans.
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanType = getItemViewType(position);
                    if (spanType == MainActivity.ActionIds.ACTION_LOCK_SWITCH) {
                        return 1;
                    } else {
                        return 4;
                    }
                }
            });
        }
    }

    private void updateBadge(String packageName, GuestAppViewHolder viewHolder) {
        // A badge appears only for a count above 0; stored entries at 0 or below stay hidden.
        if (badgers.containsKey(packageName) && badgers.get(packageName).badgerCount > 0) {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
            // %d formats with the default locale, so digits follow the device language.
            viewHolder.badgeView.setText(String.format("%d", badgers.get(packageName).badgerCount));
        } else {
            viewHolder.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The dual-app lookup runs on the io scheduler and its result is applied on the main thread to
     * the holder passed in.
     */
    private void loadHiddenState(String packageName, GuestAppViewHolder viewHolder) {
        LogUtils.log(TAG, "initHidenLabel ", packageName);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) {
                        e.onNext(ClientComponentInstaller.get().isDualApp(packageName));
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver() {
                    @Override
                    public void onNext(Object o) {
                        applyHiddenState((Boolean) o);
                    }

                    public void applyHiddenState(Boolean hidden){
                        // True shows a disabled label with the dual text and color; false shows an
                        // enabled label with the hidden text and color; both make the label
                        // visible.
                        if(hidden){
                            viewHolder.hiddenLabel.setVisibility(View.VISIBLE);
                            viewHolder.hiddenLabel.setEnabled(false);
                            viewHolder.hiddenLabel.setTextColor(viewHolder.hiddenLabel.getContext().getResources().getColor(R.color.dual_text_color));
                            viewHolder.hiddenLabel.setText(viewHolder.hiddenLabel.getContext().getResources().getString(R.string.dual_label));
                        }else{
                            viewHolder.hiddenLabel.setVisibility(View.VISIBLE);
                            viewHolder.hiddenLabel.setEnabled(true);
                            viewHolder.hiddenLabel.setTextColor(viewHolder.hiddenLabel.getContext().getResources().getColor(R.color.hiden_text_color));
                            viewHolder.hiddenLabel.setText(viewHolder.hiddenLabel.getContext().getResources().getString(R.string.hiden_label));
                        }
                    }
                });
    }

    /**
     * Polls install progress every 100 ms on the io scheduler and pushes percentages to the icon
     * on the main thread.
     */
    private void animateInstallProgress(final CoverLoadingIconView iconView, final String packageName) {
        LogUtils.log(TAG, "startLoadingAnimation ", packageName);
        Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> e) {
                        GInstallProgress installProgress = AppManager.getInstance().getInstallProgress(packageName);
                        LogUtils.log(TAG, "startLoadingAnimation: progress:", installProgress.getProgress());
                        int stage = -1;
                        double fakeProgress = -1;
                        int stageCap = 0;
                        // The loop runs while reported progress is at most 1.0, the install has
                        // not ended and the icon is still below 100.
                        while (installProgress.getProgress() <= 1.0f && !installProgress.isProceedEnd() && iconView.getProgress() < 100) {
                            // Once the package counts as installed, the icon is filled and polling
                            // stops.
                            if (AppManager.getInstance().isInstalled(packageName)) {
                                e.onNext(100);
                                break;
                            }
                            // A new stage resets the cap to the stage's maximum as a percentage
                            // and restarts the smoothed value from the current progress.
                            if (stage < installProgress.getStage()) {
                                stage = installProgress.getStage();
                                stageCap = (int) (installProgress.getStageMaxProgress() * 100);
                                fakeProgress = installProgress.getProgress();
                            }
                            // Reports for another package are not emitted; polling just continues.
                            if (packageName.equals(installProgress.getPkgName())) {
                                int progress = (int) (installProgress.getProgress() * 100);
                                long stageTime = installProgress.getStageTotalTimeMillis();
                                if (stageTime > 0) {
                                    // Each poll moves the smoothed value 100/stageTime of the way
                                    // to the stage maximum. Example: max 0.5, value 0.2, stageTime
                                    // 3000 gives 0.2 + 0.3*100/3000 = 0.21, so 21 is emitted.
                                    fakeProgress += (installProgress.getStageMaxProgress() - fakeProgress) * 100 / ((double) stageTime);
                                    LogUtils.logFormat(TAG, "fakeProgress: %f", fakeProgress);
                                    progress = (int) (100*fakeProgress);
                                    // Keeps the shown value one below the stage cap, e.g. 49 when
                                    // the stage maximum is 0.5, until a new stage raises the cap.
                                    if (progress >= stageCap) progress = stageCap - 1;
                                }
                                e.onNext(progress);
                                // Ends the job once the reported progress reaches 1, after
                                // emitting that poll's value.
                                if (installProgress.getProgress() >= 1) return;
                            }
                            try {
                                // An interrupt only shortens this wait; the loop keeps polling.
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            // A fresh progress object is fetched for each poll rather than reusing
                            // the first one.
                            installProgress = AppManager.getInstance().getInstallProgress(packageName);
                            Logger.verbose(TAG, "query progress = " + installProgress.getProgress());
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver() {
                    @Override
                    public void onNext(Object o) {
                        applyProgress((Integer) o);
                    }

                    public void applyProgress(Integer o){
                        Logger.verbose(TAG, packageName + " install process: " + o);
                        iconView.setProgress(o);
                    }

                });
    }

    /**
     * Public and static, with fields filled once from the row layout so binding does no lookups.
     */
    public static class GuestAppViewHolder extends RecyclerView.ViewHolder {
        private TextView badgeView;
        public int position;
        private CoverLoadingIconView progressView;
        private TextView hiddenLabel;
        private TextView adFlag;
        private TextView nameView;

        public GuestAppViewHolder(View itemView) {
            super(itemView);
            badgeView = itemView.findViewById(R.id.notification_count);
            progressView = itemView.findViewById(R.id.item_app_icon);
            hiddenLabel = itemView.findViewById(R.id.isHiden);
            adFlag = itemView.findViewById(R.id.ad_flag);
            nameView = itemView.findViewById(R.id.item_app_name);
        }
    }

    private class FixFuncBtnViewHolder extends RecyclerView.ViewHolder {
        public FixFuncBtnViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdsViewHolder extends RecyclerView.ViewHolder {
        public AdsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Saves only virtual AppEntry packages in list order; header, ad, add button and non-virtual
     * items are left out.
     */
    private void saveOrder(List<AppListItem> items) {
        List<String> pkgs = new LinkedList<>();
        for (AppListItem item: items) {
            if (item.isVirtualApp() && item instanceof AppEntry) {
                pkgs.add(((AppEntry) item).getPackageName());
            }
        }
        AppSettings.setVirtualPkgOrders(pkgs);
    }

    /**
     * Fills the slots held by virtual items with AppEntry items in the saved order, leaving
     * non-virtual items where they are. Example: [H, b, X, a, Ad] with saved order [a, c, b] gives
     * [H, a, X, b, Ad]; c is skipped because it is not in the list.
     */
    private ArrayList<AppListItem> sortItems(ArrayList<AppListItem> items) {
        Map<String, AppListItem> virtualAppMap = new HashMap<>();
        for (AppListItem tmpItem: items) {
            if (tmpItem.isVirtualApp() && tmpItem instanceof AppEntry) {
                virtualAppMap.put(((AppEntry) tmpItem).getPackageName(), tmpItem);
            }
        }
        // A package listed twice in the saved order enters the queue twice; the map holds one item
        // per package, keeping the last.
        List<String> appPkgList = AppSettings.getVirtualPkgOrders();
        Set<String> pkgInOrder = new HashSet<>();
        LinkedList<AppListItem> virtualItems = new LinkedList<>();
        for(String pkgName: appPkgList) {
            AppListItem item = virtualAppMap.get(pkgName);
            if (item == null) {
                continue;
            }
            virtualItems.add(item);
            pkgInOrder.add(pkgName);
        }

        // Virtual entries missing from the saved order follow the ordered ones, in their current
        // order.
        for(AppListItem item: items) {
            if (item.isVirtualApp() && item instanceof AppEntry) {
                AppEntry app = (AppEntry) item;
                if (!pkgInOrder.contains(app.getPackageName())) {
                    virtualItems.add(app);
                }
            }
        }

        ArrayList<AppListItem> result = new ArrayList<>();
        // Each virtual slot takes the next queued entry; a virtual item that is not an AppEntry
        // never enters the queue, so its slot is filled by the next entry or left out once the
        // queue is empty.
        for(AppListItem item: items) {
            if (!item.isVirtualApp()) {
                result.add(item);
            } else {
                if (virtualItems.size() > 0) {
                    result.add(virtualItems.removeFirst());
                }
            }
        }
        // Entries still queued after every slot is filled are appended at the end.
        result.addAll(virtualItems); // be safe
        return result;
    }
}
