/*
 * Shows one list of radios inside MainActivity, chosen by the "nav" argument: favorites come
 * straight from the application, while all radios arrive later through an OnlineDB.IGetRadios
 * callback. The arguments are set by newInstance, and onCreate copies the "nav" value before
 * onCreateView compares it with the navigation strings. Tapping a row starts playback through the
 * activity's player service unless a recording is running, and moves the grey highlight using
 * selectedPos, which RadioListAdapter also updates while it binds rows. Long-pressing a row opens
 * a dialog that sends optional feedback for that radio. The host must implement
 * OnFragmentInteractionListener and must be a MainActivity.
 */
package com.evsaro.rdkmobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Radio;
import com.evsaro.rdkmobile.data.OnlineDB;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RadioListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RadioListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RadioListFragment extends Fragment implements AbsListView.OnScrollListener {
    private static final String ARG_PARAM1 = "nav_type";
    private static final String ARG_PARAM2 = "nav";

    /**
     * Navigation key from the "nav" argument; it is compared with the nav_favorites and
     * nav_all_radios strings to pick the list source, and handed to the activity as the last tab
     * tag.
     */
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private ListView mListView;
    /**
     * Adapter position of the highlighted row, or -1 when there is none; it is set by clicks here
     * and by RadioListAdapter.getView for the radio that is playing.
     */
    public int selectedPos = -1;

    @Override
    public void onPause() {
        super.onPause();
    }

    public RadioListFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both values into the arguments bundle so they survive fragment recreation; only the
     * second value is read back, in onCreate.
     */
    public static RadioListFragment newInstance(String param1, String param2) {
        RadioListFragment fragment = new RadioListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh list view has no highlighted row yet, so any position left from an earlier view
        // is dropped.
        selectedPos = -1;
        Log.i("RadioListFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_radio_list, container, false);
        mListView = view.findViewById(R.id.radio_list);
        MainActivity activity = (MainActivity) getActivity();

        TextView logoText = activity.findViewById(R.id.status_text);
        logoText.setTypeface(activity.mTypeFace);
        // Sets the shared activity controls for live radio: time and seek bar are hidden, while
        // the status logo, record and play controls are shown.
        activity.setTimeVisibility(View.INVISIBLE);
        activity.setSeekbarVisibility(View.INVISIBLE);
        activity.setStatusRadioLogoVisibility(View.VISIBLE);
        activity.setRecordVisibility(View.VISIBLE);
        activity.setPlayVisibility(View.VISIBLE);
        activity.setLastTabTag(mParam2);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the service is recording, changing station is refused with a toast and the
                // highlight stays as it is.
                if (activity.mPlayerService.isRecording()) {
                    Toast.makeText(activity, R.string.service_recording_busy, Toast.LENGTH_LONG).show();
                } else {
                    if (selectedPos > -1) {
                        // Converts the adapter position of the old highlight into an index among
                        // the on-screen children; for example, with no headers, a first visible
                        // position of 10 and a selectedPos of 12, child 2 is cleared. An
                        // off-screen row is only logged.
                        int listPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                        int childIndex = selectedPos - listPos;
                        if (childIndex >= 0 && childIndex < mListView.getChildCount()) {
                            mListView.getChildAt(childIndex).setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            // View is not visible
                            Log.w("WTF", "Unable to get view for desired position, because it's not being displayed on screen.");
                        }
                    }
                    selectedPos = position;
                    view.setBackgroundColor(Color.LTGRAY);
                    // The radio at the clicked position comes from the adapter's filtered list; it
                    // is played and also set as the activity's status logo.
                    Radio r = (Radio) parent.getItemAtPosition(position);
                    activity.mPlayerService.commandPlay(r);
                    activity.setStatusRadioLogoImage(r);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Radio radio = (Radio) parent.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.feedback_dialog, null);
                builder.setView(dialogView);
                EditText feedbackEdit = dialogView.findViewById(R.id.feedbackText);
                builder.setTitle("Radyoyu dinleyemiyor musunuz?");
                builder.setMessage("Bize bildirin, kontrol edelim (boş da bırakabilirsiniz)");
                builder.setPositiveButton("Gönder", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the typed text as it is, possibly empty, keyed by the radio's
                        // index.
                        Radio.sendFeedback(radio.index, feedbackEdit.getText().toString());
                    }
                });
                builder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;
            }
        });

        MainApplication application = (MainApplication) getActivity().getApplication();
        // A key other than the two navigation strings leaves the list without an adapter.
        if (mParam2.equals(getString(R.string.nav_favorites))) {
            RadioListAdapter listAdapter = new RadioListAdapter(getContext(), application.getFavoriteList(), this);
            mListView.setAdapter(listAdapter);
        } else if (mParam2.equals(getString(R.string.nav_all_radios))) {
            final RadioListFragment fragment = this;
            // The adapter is created only when the callback delivers the radios; a null result
            // leaves the list empty.
            application.getRadioList(new OnlineDB.IGetRadios() {
                @Override
                public void done(List<Radio> radios) {
                    if (radios != null) {
                        RadioListAdapter listAdapter = new RadioListAdapter(getContext(), radios, fragment);
                        mListView.setAdapter(listAdapter);
                    }
                }
            });
        }
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener; the reference is
        // cleared again in onDetach.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        final Context context = getContext();
        final Picasso picasso = Picasso.get();
		// Picasso requests tagged with the context run while the list is idle or being dragged by
		// touch, and are paused during a fling.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			picasso.resumeTag(context);
		} else {
			picasso.pauseTag(context);
		}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
