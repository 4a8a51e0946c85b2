/*
 * A fragment that lists installed apps for the user to select and import. In onStart it creates an
 * AppPickerPresenter that reports back through showLoading and onAppsLoaded. The adapter sorts and
 * groups the list and reports the selection count, which drives the import button's state and
 * label. Pressing import hands the selected apps to the host activity, which must implement
 * AppSelectionListener. A scroll listener keeps an index title in step with the adapter's section
 * titles.
 */
package com.seltatra.hide.ui.osimport;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.contract.picker.AppPickerView;
import com.seltatra.hide.presenter.AppPickerPresenter;
import com.seltatra.hide.presenter.Starter;
import com.seltatra.hide.ui.adapter.AppIndexAdapter;
import com.seltatra.hide.ui.decoration.DividerDecoration;
import com.seltatra.hide.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OsImportFragment.AppSelectionListener}
 * interface
 * to handle interaction events.
 * Use the {@link OsImportFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OsImportFragment extends Fragment implements AppPickerView {
    private static final String TAG = Logger.buildTagForClass(OsImportFragment.class);
    private AppIndexAdapter adapter;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OsImportFragment() {
    }

    /**
     * Both parameters are ignored, and the fragment gets an empty arguments bundle.
     */
    public static OsImportFragment newInstance(String param1, String param2) {
        OsImportFragment fragment = new OsImportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    private RecyclerView appRecyclerView;

    private ProgressBar loadingProgress;

    private Button importButton;


    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_from_os_import_app, container, false);
        appRecyclerView = (RecyclerView) rootView.findViewById(R.id.select_app_recycler_view);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.pb_list_installed_apps);
        importButton = (Button) rootView.findViewById(R.id.btn_begin_import);

        appRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        appRecyclerView.setLayoutManager(layoutManager);
        // The decoration is kept in the view's tag and only added when the tag is empty, so one
        // RecyclerView never gets two dividers.
        if (appRecyclerView.getTag() == null) {
            appRecyclerView.setTag(new DividerDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.list_apps_on_host_divider)));
            appRecyclerView.addItemDecoration((DividerDecoration) appRecyclerView.getTag());
        }
        final LinearLayout topArea = (LinearLayout) rootView.findViewById(R.id.top_idx_title_area);
        // A count of 3 fills install_ds with "(3)" and enables the button; a count of 0 fills it
        // with an empty string and disables the button.
        adapter = new AppIndexAdapter(getActivity(), new AppIndexAdapter.CountChangeListener() {
            @Override
            public void onCountChanged(int count) {
                importButton.setEnabled(count > 0);
                importButton.setText(String.format(Locale.ENGLISH, getResources().getString(R.string.install_ds), count > 0 ? ("(" + count + ")") : ""));
            }
        });

        // specify an adapter
        appRecyclerView.setAdapter(adapter);

        final TextView indexTitle = (TextView) rootView.findViewById(R.id.index_title);

        appRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Starting at -1 means the first scroll always counts as a change and as a downward
            // scroll.
            int lastFirstVisibleItemPosition = -1;//上次第一个可见元素

            private int titleAreaHeight;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                titleAreaHeight = topArea.getHeight();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (lastFirstVisibleItemPosition == layoutManager.findFirstVisibleItemPosition()) {
                    /// 可见的第一个item还是之前的，
                } else {
                    // 可见的第一个item有变化了，
                    final boolean scrollDown;
                    int position = layoutManager.findFirstVisibleItemPosition();

                    // Direction comes only from how the first visible position moved, not from dy.
                    scrollDown = position > lastFirstVisibleItemPosition;

                    lastFirstVisibleItemPosition = position;
                    // The title changes on even positions when scrolling down and on odd positions
                    // when scrolling up, using the preceding even position. For example, scrolling
                    // down onto 4 reads section 4, and scrolling up onto 3 reads section 2.
                    if (lastFirstVisibleItemPosition % 2 == 0 && scrollDown) {
                        indexTitle.setText(adapter.getSectionTitle(lastFirstVisibleItemPosition));
                    } else if (lastFirstVisibleItemPosition % 2 == 1 && !scrollDown) {
                        indexTitle.setText(adapter.getSectionTitle(lastFirstVisibleItemPosition - 1));
                    }
                }
                View view = layoutManager.findViewByPosition(lastFirstVisibleItemPosition + 1);
                if (view == null) {
                    return;
                }
            }
        });
        return rootView;
    }

    private AppSelectionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails right at attach, so onImportClicked
        // can rely on listener being non-null while attached.
        if (context instanceof AppSelectionListener) {
            listener = (AppSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity after detaching.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // importButton is assigned in onCreateView, which runs before onStart. Each start resets
        // the button to disabled and creates a fresh presenter, which reloads the list.
        importButton.setEnabled(false);
        importButton.setText(getResources().getString(R.string.install_d));
        importButton.setOnClickListener(this::onImportClicked);
        presenter = new AppPickerPresenter(getContext(), this);
        presenter.start();
    }

    private void onImportClicked(View v) {
        // The selection is read from the adapter at the moment of the click.
        ArrayList<AppCandidate> candidate = adapter.getSelectedApps();
        listener.onAppsSelected(candidate);
    }

    @Override
    public void showLoading() {
        // Shows the spinner in place of the list until onAppsLoaded swaps them back.
        loadingProgress.setVisibility(View.VISIBLE);
        appRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onAppsLoaded(List<AppCandidate> candidates) {
        Logger.verbose(TAG, "loadApp finish, count = " + candidates.size());
        // The list is only shown after the adapter has sorted and grouped the candidates.
        adapter.sortAndGroup(candidates);
        loadingProgress.setVisibility(View.GONE);
        appRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaced on every onStart, so only the newest presenter remains referenced here.
     */
    private Starter presenter;

    public interface AppSelectionListener {
        void onAppsSelected(ArrayList<AppCandidate> candidate);
    }

}
