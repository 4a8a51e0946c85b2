/*
 * Lists candidate apps in lettered sections, each section using two adapter rows: an even position
 * for the title and the following odd position for a three-column grid. That grid is driven by a
 * nested SelectableAppAdapter. sortAndGroup builds the ordered keys and the key-to-apps map that
 * both row types read. Selection lives in one list shared by every section's callback, capped at
 * nine apps, with installed apps never selectable. Each toggle reports the new count to the
 * CountChangeListener.
 */
package com.seltatra.hide.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.ui.decoration.DividerDecoration;
import com.seltatra.hide.ui.widgets.LabelView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_TITLE = -1;
    public static final int VIEW_TYPE_CONTENT = -2;
    private CountChangeListener listener;

    private Context context;
    /**
     * Display order of the sections. Adapter position p belongs to the key at index p / 2.
     */
    private ArrayList<String> sectionKeys = new ArrayList<>();
    /**
     * This map is null until sortAndGroup runs. Until then sectionKeys is empty, so no row is ever
     * bound.
     */
    private HashMap<String, ArrayList<AppCandidate>> sectionApps;

    /**
     * This collator orders only the "#" group of names that start with an ideograph.
     */
    private Collator collator = Collator.getInstance(Locale.CHINA);
    /**
     * The selected list is shared across all sections and survives rebinds. Membership uses
     * AppCandidate equality through contains and remove.
     */
    private ArrayList<AppCandidate> selectedApps = new ArrayList<>();

    public AppIndexAdapter(Context context, CountChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions 2 and 3 both resolve to key index 1: the title row and the grid row of the
        // same section.
        String key = sectionKeys.get(position / 2);
        if (holder instanceof SectionTitleHolder) {
            ((SectionTitleHolder) holder).titleView.setText(key);
        } else if (holder instanceof AppSectionHolder) {
            ArrayList<AppCandidate> appPackageInfos = sectionApps.get(key);
            ((AppSectionHolder) holder).bindApps(appPackageInfos);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TITLE) {
            return new SectionTitleHolder(LayoutInflater.from(context)
                    .inflate(R.layout.layout_index_section_title, parent, false));
        } else {
            return new AppSectionHolder(LayoutInflater.from(context)
                    .inflate(R.layout.layout_apps_on_host_section_content_area, parent, false));
        }
    }


    @Override
    public int getItemCount() {
        // Each section contributes exactly two rows, so 5 keys give 10 items.
        return sectionKeys == null ? 0 : 2 * sectionKeys.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position % 2 == 0) {
            return VIEW_TYPE_TITLE;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    /**
     * whether is a Chinese Name
     *
     * @param name the APPName
     */
    public boolean isChineseName(String name) {
        // The whole string must fall in the given character range. Callers pass only a
        // one-character key, so this tests the first character of a name.
        return name.matches("^[\u4e00-\u9fa5]+$");
    }

    /**
     * get section item title
     */
    public String getSectionTitle(int position) {
        // Returns the same title for both rows of a section.
        return sectionKeys.get(position / 2);
    }

    public ArrayList<AppCandidate> getSelectedApps() {
        // Returns the live list, not a copy, so changes made by the caller affect selection state.
        return selectedApps;
    }

    /**
     * Sort apps by name, grouping by first char in names. apps with Chinese
     * name will be grouped into a group titled "#". and put at the end of the
     * list.
     */
    public void sortAndGroup(List<AppCandidate> candidates) {
        // Names are first ordered case-insensitively on their trimmed text. Group lists keep this
        // order because members are appended while iterating.
        Collections.sort(candidates, new Comparator<AppCandidate>() {
            @Override
            public int compare(AppCandidate candidate, AppCandidate other) {
                return candidate.name.toString().trim().compareToIgnoreCase(other.name.toString().trim());
            }
        });
        List<AppCandidate> chineseNames = new ArrayList<>();
        Map<String, ArrayList<AppCandidate>> groups = new LinkedHashMap<>();
        for (AppCandidate candidate : candidates) {
            // Candidates with empty names are dropped and appear in no section.
            if (TextUtils.isEmpty(candidate.name)) {
                continue;
            }
            // The key is the first character upper-cased, so "maps" and "Mail" share section "M".
            String key = candidate.name.subSequence(0, 1).toString().toUpperCase();
            if (isChineseName(key) || TextUtils.isEmpty(candidate.name) || candidate.name.length() < 1) {
                // contains-checks skip duplicate candidates, both here and in the letter groups
                // below.
                if (!chineseNames.contains(candidate)) {
                    chineseNames.add(candidate);
                }
                continue;
            }
            // LinkedHashMap keeps keys in first-seen order, which follows the sorted order of the
            // names.
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            if (!groups.get(key).contains(candidate)) {
                groups.get(key).add(candidate);
            }
        }
        Collections.sort(chineseNames, new Comparator<AppCandidate>() {
            @Override
            public int compare(AppCandidate candidate, AppCandidate other) {
                return collator.compare(candidate.name.toString(), other.name.toString());
            }
        });

        sectionKeys.clear();
        // The keys are rebuilt from the groups' insertion order on every call, discarding the
        // previous sections.
        sectionKeys.addAll(groups.keySet());
        if (!chineseNames.isEmpty()) {
            // Names that start with "#" already have a "#" section: it joins this one, first.
            if (groups.containsKey("#")) {
                chineseNames.addAll(0, groups.get("#"));
                sectionKeys.remove("#");
            }
            // "#" is always the last key. For example, groups A, #, B plus ideograph names give
            // keys A, B, #, with the original "#" apps followed by the collated ideograph names.
            groups.put("#", (ArrayList<AppCandidate>) chineseNames);
            sectionKeys.add("#");
        }
        // The cast holds because LinkedHashMap extends HashMap.
        sectionApps = (HashMap<String, ArrayList<AppCandidate>>) groups;

        notifyDataSetChanged();
    }

    /**
     * The callback links a section's grid adapter to the outer shared selection list and nine-app
     * cap.
     */
    public interface AppSelectionCallback {
        void onAppClicked(AppCandidate app, int position);

        boolean canSelectAt(int position);

        boolean isSelected(AppCandidate app);
    }
    /**
     * RecyclerView reuses this holder across sections. bindApps replaces its layout manager and
     * its inner adapter on every bind.
     */
    private class AppSectionHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        private SelectableAppAdapter appAdapter;

        AppSectionHolder(View v) {
            super(v);
            recyclerView = (RecyclerView) v.findViewById(R.id.select_app_recycler_view);
        }

        /**
         * bind apps
         */
        public void bindApps(List<AppCandidate> candidates) {

            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

            // The view tag records that the divider decoration was already added, so a reused
            // holder does not stack decorations.
            if (recyclerView.getTag() == null) {
                recyclerView.setTag(new DividerDecoration(context.getResources().getDimensionPixelSize(R.dimen.list_apps_on_host_divider)));
                recyclerView.addItemDecoration((DividerDecoration) recyclerView.getTag());
            }

            // The callback's appAdapter reference is the holder field, which points at whatever
            // adapter the most recent bind created.
            AppSelectionCallback callback = new AppSelectionCallback() {
                @Override
                public void onAppClicked(AppCandidate app, int position) {
                    AppManager appManager = AppManager.getInstance();
                    // Installed apps ignore clicks even if a stale cell left them clickable.
                    if (appManager.isInstalled(app.packageName)) {
                        return;
                    }
                    // selectedSize is the count before this click. Going from 8 to 9 redraws only
                    // the tapped cell, while going from 9 to 8 rebinds every section.
                    int selectedSize = selectedApps.size();
                    // With nine selected, an unselected app only shows a toast. A selected app can
                    // always be deselected.
                    if (!isSelected(app) && selectedSize >= 9) {
                        Toast.makeText(context, R.string.install_too_much_once_time, Toast.LENGTH_SHORT)
                            .show();
                    } else {
                        if (!selectedApps.contains(app)) {
                            selectedApps.add(app);
                        } else {
                            selectedApps.remove(app);
                        }
                        // Only the tapped cell is redrawn. Other cells keep the clickability
                        // computed at their bind, which is why the cap is checked here as well as
                        // in canSelectAt. Leaving the cap rebinds every section, so cells bound
                        // at the cap become selectable again.
                        if (selectedSize >= 9) {
                            AppIndexAdapter.this.notifyDataSetChanged();
                        } else {
                            appAdapter.refreshItem(position);
                        }
                        if (listener != null) {
                            listener.onCountChanged(selectedApps.size());
                        }
                    }
                }

                @Override
                public boolean canSelectAt(int position) {
                    // A cell is selectable when its app is not installed and it is either already
                    // selected or fewer than nine apps are selected.
                    boolean isAppInstalled = AppManager.getInstance().isInstalled(appAdapter.getApp(position).packageName);
                    if (isAppInstalled) {
                        return false;
                    }
                    int selectedSize = selectedApps.size();
                    return isSelected(appAdapter.getApp(position)) || selectedSize < 9;

                }

                @Override
                public boolean isSelected(AppCandidate app) {
                    return selectedApps.contains(app);
                }
            };
            appAdapter = new SelectableAppAdapter(context, callback);
            recyclerView.setAdapter(appAdapter);
            appAdapter.setApps(candidates);
        }

    }
    private class SectionTitleHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        SectionTitleHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.index_title);
        }

    }
    public interface CountChangeListener {
        void onCountChanged(int size);
    }
    /**
     * Each section bind creates one of these adapters. Every cell's clickability and check mark
     * come from the selection callback.
     */
    public class SelectableAppAdapter extends RecyclerView.Adapter {
        private List<AppCandidate> apps;
        private LayoutInflater inflater;
        private AppSelectionCallback selectionCallback;

        public SelectableAppAdapter(Context context, AppSelectionCallback selectionCallback) {
            inflater = LayoutInflater.from(context);
            this.selectionCallback = selectionCallback;
        }

        public List<AppCandidate> getApps() {
            return apps;
        }

        public void setApps(List<AppCandidate> apps) {
            // The given list is stored as is, so the grid reflects the section's list from
            // sortAndGroup.
            this.apps = apps;
            notifyDataSetChanged();
        }

        /**
         * refresh the item state at given position
         */
        public void refreshItem(int position) {
            notifyItemChanged(position);
        }

        public AppItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_apps_on_host_item, null);
            return new AppItemHolder(view);
        }

        public void bindItem(AppItemHolder holder, final int position) {
            final AppCandidate candidate = apps.get(position);
            holder.icon.setImageDrawable(candidate.icon);
            holder.nameView.setText(candidate.name);

            // The check mark is hidden first because holders are reused, and a cell may have shown
            // a check at its previous bind.
            holder.checkedView.setVisibility(View.INVISIBLE);

            // Only a selected candidate shows the check icon. Installed and unselected candidates
            // both end opaque with the check hidden.
            if (selectionCallback.isSelected(candidate)) {
                holder.icon.setAlpha(1.0f);
                holder.checkedView.setVisibility(View.VISIBLE);
                holder.checkedView.setImageResource(R.drawable.ic_check);
            } else {
                AppManager appManager = AppManager.getInstance();
                if (appManager.isInstalled(candidate.packageName)) {
                    holder.icon.setAlpha(1.0f);
                    holder.checkedView.setVisibility(View.INVISIBLE);
                } else {
                    holder.icon.setAlpha(1.0f);
                    holder.checkedView.setVisibility(View.INVISIBLE);
                }
            }

            // The label shows cloneCount + 1, so cloneCount 2 displays "3". It is hidden at 0.
            if (candidate.cloneCount > 0) {
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setText((candidate.cloneCount + 1) + "");
            } else {
                holder.labelView.setVisibility(View.INVISIBLE);
            }

            // Clickability is fixed at bind time, and the lambda captures this bind's position for
            // onAppClicked.
            if (isItemSelectable(position)) {
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(view -> onItemClick(candidate, position, view));
            } else {
                holder.itemView.setClickable(false);
            }
        }

        private void onItemClick(final AppCandidate candidate, final int position, View view) {
            selectionCallback.onAppClicked(candidate, position);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * @return Whether the given position item clickable
         */
        protected boolean isItemSelectable(int position) {
            return selectionCallback.canSelectAt(position);
        }

        @Override
        public int getItemCount() {
            // Reports zero items until setApps has been called.
            return apps == null ? 0 : apps.size();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public AppCandidate getApp(int position) {
            return apps.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AppItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        class AppItemHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView nameView;
            private ImageView checkedView;
            private ImageView alphaView;
            private LabelView labelView;

            AppItemHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.item_app_icon);
                nameView = (TextView) v.findViewById(R.id.item_app_name);
                checkedView = (ImageView) v.findViewById(R.id.item_app_checked);
                alphaView = (ImageView) v.findViewById(R.id.alpha);
                labelView = (LabelView) v.findViewById(R.id.item_app_clone_count);
            }

        }
    }
}
