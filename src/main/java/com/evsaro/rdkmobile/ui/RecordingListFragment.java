/*
 * Shows the app's recordings in a list that plays a recording on tap and, after a long press,
 * switches to a multi-select delete mode run by an action mode. onCreateView asks for storage
 * permission and fills the list from MainApplication.getRecordings(). It does this at once if
 * permission is already granted, or later in onRequestPermissionsResult. The click listeners and
 * the action mode callbacks share mListMode, selectedPos and toDelete: a long press sets DELETE,
 * which makes taps do nothing, and onDestroyActionMode returns to PLAY and clears the selection.
 * The host must be a MainActivity that implements OnFragmentInteractionListener.
 */
package com.evsaro.rdkmobile.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evsaro.rdkmobile.Environment;
import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Recording;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RecordingListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RecordingListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecordingListFragment extends Fragment implements AbsListView.MultiChoiceModeListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request code that onRequestPermissionsResult matches to find the answer to the storage
     * prompt.
     */
    private static final int REQUEST_LIST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so it is shared by every instance; it holds the last write-permission check, and
     * because PERMISSION_GRANTED is 0, the reset value counts as granted on API levels below M
     * where no check runs.
     */
    private static int permission;
    /**
     * Adapter position of the row highlighted as playing, or -1 when no row is highlighted.
     */
    public int selectedPos = -1;
    public ListMode mListMode = ListMode.PLAY;
    /**
     * Recordings queued for deletion; with no comparator given, TreeSet needs Recording elements
     * to be mutually comparable, and equal ones collapse into one entry.
     */
    public Set<Recording> toDelete = new TreeSet<>();
    private RecordingListAdapter mAdapter;
    /**
     * Kept so onPause can close an open action mode.
     */
    private ActionMode mActionMode;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private ListView mListView;

    public RecordingListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RecordingListFragment.
     */
    public static RecordingListFragment newInstance(String param1, String param2) {
        RecordingListFragment fragment = new RecordingListFragment();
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
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Only write permission is checked, but both read and write are requested; requestPermissions
     * answers asynchronously, so after a prompt the static permission field stays non-granted for
     * onCreateView and the adapter is attached later in onRequestPermissionsResult.
     */
    public void verifyStoragePermissionsFragment() {
        permission = 0;
        // Check if we have write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                requestPermissions(
                        PERMISSIONS_STORAGE,
                        REQUEST_LIST_EXTERNAL_STORAGE
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LIST_EXTERNAL_STORAGE: {
                // grantResults can be empty if the request was interrupted; index 0 is the first
                // entry of PERMISSIONS_STORAGE.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MainApplication mApplication = (MainApplication) getContext().getApplicationContext();
                    // Builds the same adapter as onCreateView, so either path leaves mAdapter set.
                    mListView.setAdapter(new RecordingListAdapter(getContext(), mApplication.getRecordings(), this));
                    mAdapter = (RecordingListAdapter) mListView.getAdapter();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_list_access_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final MainApplication mApplication = (MainApplication) getContext().getApplicationContext();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recording_list, container, false);

        mListView = view.findViewById(R.id.recording_list);

        final RecordingListFragment self = this;
        // Casting requires the host activity to be a MainActivity, whose typeface and player
        // controls are used below.
        final MainActivity activity = (MainActivity) getActivity();
        ((TextView) activity.findViewById(R.id.status_text)).setTypeface(activity.mTypeFace);

        // Must run before the check below, since it writes the static permission field that the
        // check reads.
        verifyStoragePermissionsFragment();
        if (permission == PackageManager.PERMISSION_GRANTED) {
            mListView.setAdapter(new RecordingListAdapter(getContext(), mApplication.getRecordings(), this));
            mAdapter = (RecordingListAdapter) mListView.getAdapter();
        }
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Modal multi-choice with a checked item starts the action mode, calling
                // onCreateActionMode on this fragment; DELETE makes the tap listener ignore clicks
                // until onDestroyActionMode restores PLAY.
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mListView.setMultiChoiceModeListener(self);
                mListView.setItemChecked(0, true);
                mListMode = ListMode.DELETE;
                return true;
            }
        });
        // Sets up MainActivity's shared controls for this tab: seek bar and time shown, radio logo
        // and record control hidden.
        activity.setSeekbarVisibility(View.VISIBLE);
        activity.setTimeVisibility(View.VISIBLE);
        activity.setStatusRadioLogoVisibility(View.INVISIBLE);
        activity.setRecordVisibility(View.INVISIBLE);
        activity.setLastTabTag(getString(R.string.nav_recordings));

        // A freshly created view has no highlighted row.
        selectedPos = -1;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListMode == ListMode.DELETE) return;
                // Playback is refused while the player service is recording.
                if (activity.mPlayerService.isRecording()) {
                    Toast.makeText(activity, R.string.service_recording_busy, Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedPos > -1) {
                    // Prefer first *visible* element instead
                    int firstPositionOnScreen = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
                    int relativePositionAboutToUnselect = selectedPos - firstPositionOnScreen;

                    if ((relativePositionAboutToUnselect >= 0) &&
                            (relativePositionAboutToUnselect < mListView.getChildCount()))
                        mListView.getChildAt(relativePositionAboutToUnselect).setBackgroundColor(Color.TRANSPARENT);
                    else // Otherwise, you have to keep the reference to your last view yourself
                        Log.w("WTF", "Unable to get view for desired position, because it's not being displayed on screen.");
                }
                selectedPos = position;
                // Opaque light grey in ARGB marks the playing row.
                view.setBackgroundColor(0xFFCCCCCC);

                // The recording's fileName is turned into a full path by Environment.songPath and
                // handed to the player service.
                Recording rec = ((Recording) parent.getItemAtPosition(position));

                ((MainActivity) getActivity()).mPlayerService.commandPlay(
                        Environment.songPath(rec.fileName)
                );
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only while attached, since onDetach clears the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach when the host cannot receive interaction callbacks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        // Replaces any existing items with the delete menu and keeps the mode for onPause;
        // returning true lets the mode start.
        menu.clear();
        mActionMode = mode;
        getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // The confirmation dialog opens only when toDelete holds at least one recording; otherwise
        // delete falls through and returns false.
        if (item.getItemId() == R.id.action_delete && toDelete.size() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            // set title
            alertDialogBuilder.setTitle("Dosya İşlemleri");

            // set icon and buttons
            alertDialogBuilder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Sil", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Each file is deleted on disk first and removed from the adapter only
                            // if that succeeds, so files that fail stay listed; one
                            // notifyDataSetChanged after the loop refreshes the list, and
                            // finishing the mode runs onDestroyActionMode, which empties toDelete.
                            for (Recording rec : toDelete) {
                                final File file = new File(Environment.songPath(rec.fileName));

                                if (file.delete()) {
                                    mAdapter.removeRecording(rec);
                                } else {
                                    Log.i("DELETE", "Not deleted: " + file.getPath());
                                }
                            }

                            mAdapter.notifyDataSetChanged();
                            mode.finish();
                        }
                    })
                    .setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog; the action mode and its selection stay
                        // open.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // set dialog message
            alertDialogBuilder
                    .setMessage("Bu " + toDelete.size() + " kaydı silmek istiyor musunuz?");

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            return true;
        } else if (item.getItemId() == R.id.action_delete_select_all) {
            // Select-all is delegated to the adapter's checkAll.
            mAdapter.checkAll(true);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Undoes what the long press set up: the queue is emptied, single choice and PLAY mode are
        // restored, and both the ListView's checked state and the adapter's checks are cleared.
        toDelete.clear();
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListMode = ListMode.PLAY;
        mListView.clearChoices();

        mAdapter.checkAll(false);
    }

    //Handle ActionBar if activity is paused.
    @Override
    public void onPause() {
        // Finishing the mode here also runs onDestroyActionMode, so the list is back in PLAY mode
        // on return.
        super.onPause();
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * PLAY lets taps start playback; DELETE makes taps do nothing while the action mode is open.
     */
    enum ListMode {
        PLAY, DELETE
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
