/*
 * Hosts three tabs in a FragmentTabHost: all radios, favorites and recordings. It records the
 * selected tab in MainApplication.currentList, which the notification's previous and next buttons
 * read to choose a list. The radio and favorites tabs use RadioListFragment, the recordings tab
 * uses RecordingListFragment, and each gets nav and TAB_TITLE arguments. Creating the view also
 * sets MainActivity's control visibility, restores the last tab tag and colors the selected title
 * orange and the rest gray.
 */
package com.evsaro.rdkmobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;

import java.util.ArrayList;
import java.util.Objects;

public class TabbedRadioListFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String ARG_PARAM1 = "nav_type";
    private static final String ARG_PARAM2 = "nav";

    private View mRootView;

    /**
     * The arguments are stored under nav_type and nav, but onCreateView does not read them.
     */
    public static TabbedRadioListFragment newInstance(String param1, String param2) {
        TabbedRadioListFragment fragment = new TabbedRadioListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TabbedRadioListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_tabbed_radio_list, container, false);
        final FragmentTabHost mTabHost;
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

        // Tab tags are compared with the nav string resources; a tag matching none of them leaves
        // currentList unchanged.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                MainApplication mainApp = (MainApplication)getContext().getApplicationContext();
                Log.i("TABS", s);
                // Every title is reset to gray before the current one turns orange, so only one
                // tab stays highlighted.
                for (int i=0; i< mTabHost.getTabWidget().getChildCount(); i++) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                    tv.setTextColor(Color.parseColor("#dddddd"));
                }
                TextView t2 = (TextView)mTabHost.getCurrentTabView().findViewById(android.R.id.title);
                t2.setTextColor(Color.parseColor("#ff8040"));
                if (s.equals(getString(R.string.nav_all_radios))) {
                    mainApp.currentList = MainApplication.ListType.RADIO_LIST;
                } else if (s.equals(getString(R.string.nav_favorites))) {
                    mainApp.currentList = MainApplication.ListType.FAVORITE_LIST;
                } else if (s.equals(getString(R.string.nav_recordings))) {
                    mainApp.currentList = MainApplication.ListType.RECORDING_LIST;
                }
            }
        });
        // In the list view the seek bar and time are hidden, while the radio logo, record and play
        // controls are shown.
        mainActivity.setSeekbarVisibility(View.INVISIBLE);
        mainActivity.setTimeVisibility(View.INVISIBLE);
        mainActivity.setStatusRadioLogoVisibility(View.VISIBLE);
        mainActivity.setRecordVisibility(View.VISIBLE);
        mainActivity.setPlayVisibility(View.VISIBLE);

        // setup must come before addTab because it supplies the context, child fragment manager
        // and content container that the tabs use.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        ArrayList<Pair<String, String>> tabs = new ArrayList<>();
        tabs.add(new Pair<>(getString(R.string.nav_all_radios), getString(R.string.nav_all_radios_title)));
        tabs.add(new Pair<>(getString(R.string.nav_favorites), getString(R.string.nav_favorites_title)));
        tabs.add(new Pair<>(getString(R.string.nav_recordings), getString(R.string.nav_recordings_title)));
        // The first string of each pair is the tab tag and the key the listener matches; the
        // second is the visible indicator title.
        for (Pair tab: tabs) {
            Bundle b = new Bundle();
            b.putString("nav", (String) tab.first);
            b.putString("TAB_TITLE", (String) tab.second);
            // Only the recordings tab uses RecordingListFragment; the other two share
            // RadioListFragment and are told apart by the nav argument.
            if (!Objects.equals(tab.first, getString(R.string.nav_recordings))) {
                mTabHost.addTab(mTabHost.newTabSpec((String) tab.first).setIndicator((CharSequence) tab.second),
                        RadioListFragment.class, b);
            } else {
                mTabHost.addTab(mTabHost.newTabSpec((String)tab.first).setIndicator((CharSequence)tab.second),
                        RecordingListFragment.class, b);
            }
        }
        // Styling runs after the loop because addTab creates the tab widget children being styled.
        for (int i=0; i<mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#dddddd"));
            tv.setTypeface(mainActivity.mTypeFace);
            tv.setTextSize(15f);
        }
        mTabHost.setCurrentTabByTag(mainActivity.getLastTabTag());
        // The current tab is highlighted here as well, since the listener only colors titles when
        // a tab-change event is delivered.
        TextView t2 = (TextView)mTabHost.getCurrentTabView().findViewById(android.R.id.title);
        t2.setTextColor(Color.parseColor("#ff8040"));
        mRootView = view;
        // The layout listener only logs, and onDestroyView removes it.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        Log.i("TABBEDVIEW", "Inflated");
    }

    @Override
    public void onGlobalLayout() {
        Log.i("TABBEDVIEW", "GlobalLayout");
    }
}
