package com.evsaro.rdkmobile;

import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app under Robolectric with the stand-in server, from the launcher, and
 * what its main screen shows. Not a test; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        MainActivity main = host.launch(null);
        System.out.println("Title: " + main.getTitle());
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("Tab: " + ((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
        }
        ListView list = main.findViewById(R.id.radio_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("Station: " + ((Radio) list.getAdapter().getItem(i)).name);
        }
    }
}
