package com.seltatra.hide.ui.acitivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.hide.bean.AppListItem;

/**
 * The hider's home: the grid of cloned apps.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        RecyclerView grid = findViewById(R.id.guest_app_list);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
    }

    /**
     * A tap on a grid cell or a fix-function button.
     */
    public interface OnBtnClickListener {
        void onBtnClick(int position, AppListItem item, View view);
    }

    /**
     * The grid's row kinds: app cells, the fix-function header and the ad row.
     */
    public static final class ActionIds {
        public static final int ACTION_LOCK_SWITCH = 0;
        public static final int ACTION_SETTINGS = 1;
        public static final int ACTION_NO_ADS = 2;
    }
}
