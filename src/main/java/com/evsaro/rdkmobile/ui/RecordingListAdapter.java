/*
 * Backs the recordings ListView: it shows a filterable list of Recording objects, each with a type
 * icon, a file name and a checkbox for picking files to delete. Checkbox changes go through
 * onCheckedChanged into the owning RecordingListFragment's toDelete collection, using the
 * Recording stored in the checkbox tag. The same state is kept in Recording.isChecked so that
 * recycled rows can restore it. Checkboxes are visible only while the fragment's list mode is
 * DELETE. The row whose file name matches the player service's current file is highlighted, and
 * its position is written to the fragment's selectedPos. The context must be a MainActivity,
 * because getView casts it.
 */
package com.evsaro.rdkmobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Recording;

import java.util.ArrayList;
import java.util.List;

class RecordingListAdapter extends BaseAdapter implements Filterable, CompoundButton.OnCheckedChangeListener {
    int selectedPos = -1;
    private List<Recording> mRecordings;
    /**
     * Rows shown; it points to mRecordings until a filter pass swaps in a new list of matches.
     */
    private List<Recording> mFilteredRecordings;
    private Context mContext;
    private LayoutInflater mInflater;
    private ItemFilter mFilter = new ItemFilter();
    private final RecordingListFragment mFragment;

    RecordingListAdapter(Context context, List<Recording> recordings, RecordingListFragment frag) {
        mRecordings = recordings;
        mFragment = frag;
        mFilteredRecordings = mRecordings;
        mContext = context;
        mInflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a checkbox of exactly this class is handled, since its tag holds the row's
        // Recording; the flag on the recording keeps the state when the row is recycled.
        if (buttonView.getClass().equals(AppCompatCheckBox.class)) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) buttonView;
            Recording r = (Recording) checkBox.getTag();
            r.isChecked = isChecked;
            if (isChecked)
                mFragment.toDelete.add(r);
            else
                mFragment.toDelete.remove(r);
        }
    }

    public void removeRecording(int i){
        mRecordings.remove(i);
    }

    /**
     * Before any filtering both fields point to the same list, so the second remove finds nothing;
     * after filtering they are separate lists, and each must drop the item.
     */
    public void removeRecording(Recording recording) {
        mRecordings.remove(recording);
        mFilteredRecordings.remove(recording);
    }

    /**
     * Sets isChecked on every recording in the full list and adds or removes the currently
     * filtered recordings in the fragment's toDelete; the final redraw makes visible checkboxes
     * show the new flags.
     */
    public void checkAll(boolean all){
        for(int i=0;i<mRecordings.size();i++){
            mRecordings.get(i).isChecked = all;
            if (all)
                mFragment.toDelete.addAll(mFilteredRecordings);
            else
                mFragment.toDelete.removeAll(mFilteredRecordings);
        }
        notifyDataSetChanged();
    }
    public int getCount() {
        return mFilteredRecordings.size();
    }

    public Object getItem(int position) {
        return mFilteredRecordings.get(position);
    }

    /**
     * Ids are just row positions, so the id of a recording changes when the filter changes.
     */
    public long getItemId(int position) {
        return position;
    }

    private static class RecordingListViewHolder {
        ImageView recordingIcon;
        TextView recordingFileName;
        AppCompatCheckBox recordingCheckBox;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final Recording recording= (Recording) getItem(position);
        RecordingListViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.recording_list_element, parent, false);
            holder = new RecordingListViewHolder();
            MainActivity act = (MainActivity) this.mContext;
            holder.recordingIcon = view.findViewById(R.id.recorded_icon);
            holder.recordingFileName = view.findViewById(R.id.recorded_filename);
            holder.recordingFileName.setTypeface(act.mTypeFace);
            holder.recordingCheckBox = view.findViewById(R.id.recorded_check);
            holder.recordingCheckBox.setTag(recording);
            holder.recordingCheckBox.setOnCheckedChangeListener(this);
            view.setTag(holder);
        } else {
            holder = (RecordingListViewHolder) view.getTag();
        }
        if (recording!=null) {
            // The extension is everything from the last dot and is compared case-insensitively:
            // "show.AAC" gets the AAC icon, and any other extension gets the MP3 icon.
            String extension = recording.fileName.substring(recording.fileName.lastIndexOf("."));
            if (extension.toLowerCase().equals(".aac")) {
                holder.recordingIcon.setImageResource(R.drawable.icon_aac);
            } else {
                holder.recordingIcon.setImageResource(R.drawable.icon_mp3);
            }
            // Checkboxes appear only in DELETE mode; in any other mode they are taken out of the
            // layout.
            holder.recordingCheckBox.setVisibility(mFragment.mListMode == RecordingListFragment.ListMode.DELETE ? View.VISIBLE : View.GONE);
            // The tag is reset on every bind, because a recycled checkbox still carries the
            // recording of its previous row.
            holder.recordingCheckBox.setTag(recording);
            // detach the listener so restoring the checked state does not touch the delete list
            holder.recordingCheckBox.setOnCheckedChangeListener(null);
            holder.recordingCheckBox.setChecked(recording.isChecked);
            holder.recordingCheckBox.setOnCheckedChangeListener(this);
            MainActivity act = (MainActivity) this.mContext;
            if (act!=null && act.mPlayerService!=null) {
                String streamFileName = act.mPlayerService.getCurrentFileName();
                // Highlighting is decided only when a current file name exists: the matching row
                // turns grey and records its position in the fragment, and other rows become
                // transparent.
                if (streamFileName != null) {
                    if (recording.fileName.equals(streamFileName)) {
                        mFragment.selectedPos = position;
                        view.setBackgroundColor(Color.LTGRAY);
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
            holder.recordingFileName.setText(recording.fileName);
        }
        return view;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Case-insensitive substring match on file names over the full list; an empty
            // constraint keeps every recording.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Recording> list = mRecordings;
            int count = list.size();
            final ArrayList<Recording> nlist = new ArrayList<>(count);
            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).fileName;
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredRecordings = (List<Recording>) results.values;
            notifyDataSetChanged();
        }
    }
}
