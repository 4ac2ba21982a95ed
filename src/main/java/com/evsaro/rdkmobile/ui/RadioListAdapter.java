/*
 * Backs the radio ListView: it shows a filterable list of Radio objects, loads each logo with
 * Picasso, highlights the row of the radio the activity's player service is playing, and toggles
 * favorites from each row's heart icon. The constructor stores the full list and shows it
 * unfiltered at first. The ItemFilter returned by getFilter builds a narrowed copy, and
 * publishResults swaps that copy in, so getCount and getItem read only mFilteredRadios. getView
 * writes the highlighted position into the owning RadioListFragment's selectedPos, which the
 * fragment's click handler later uses to clear that highlight. The context passed in must be a
 * MainActivity, because getView casts it to read the typeface and the player service.
 */
package com.evsaro.rdkmobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaro.rdkmobile.MainApplication;
import com.evsaro.rdkmobile.R;
import com.evsaro.rdkmobile.api.Radio;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class RadioListAdapter extends BaseAdapter implements Filterable {
    /**
     * Tag attached to every logo request made in getView, which groups them for Picasso's
     * tag-based pause, resume and cancel calls.
     */
    private final static String RADIO_PICTURE_TAG = "RADIO_PICTURE_TAG";
    int selectedPos = -1;
    private Context mContext;
    private LayoutInflater mInflater;
    public List<Radio> mRadios;
    /**
     * Rows actually shown; it points to mRadios until the first filter pass replaces it with a new
     * list of matches.
     */
    private List<Radio> mFilteredRadios;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Read once from the default shared preferences in the constructor, false when unset, so a
     * changed preference only applies to adapters built afterwards; it is passed to
     * Radio.getPictureURL to choose the logo source.
     */
    private boolean useLogoFromNet;
    private final RadioListFragment mFragment;

    RadioListAdapter(Context context, List<Radio> radios, RadioListFragment frag) {
        mRadios = radios;
        mFragment = frag;
        mFilteredRadios = mRadios;
        mContext = context;
        mInflater = (LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext );
        useLogoFromNet = sharedPref.getBoolean(mContext.getResources().
                getString(R.string.pref_key_useLogoFromNet),false);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public int getCount() {
        return mFilteredRadios.size();
    }

    public Object getItem(int position) {
        return mFilteredRadios.get(position);
    }

    /**
     * Returns the radio's own index rather than the row position, so the id given to item
     * listeners identifies the station whatever the current filter.
     */
    public long getItemId(int position) {
        Radio r = (Radio) getItem(position);
        return r.index;
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class RadioListViewHolder {
        ImageView radioIcon;
        TextView name;
        ImageView favorite;
        TextView description;
        int position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        RadioListViewHolder holder;
        // A null view means no recycled row is available: inflate a new one, look up its children
        // once and apply the activity's typeface; a recycled row reuses the holder stored in its
        // tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.radio_list_element, parent, false);
            holder = new RadioListViewHolder();
            holder.radioIcon = view.findViewById(R.id.radio_list_element_icon);
            holder.name = view.findViewById(R.id.radio_list_element_name);
            MainActivity act = (MainActivity) this.mContext;
            holder.name.setTypeface(act.mTypeFace);
            holder.favorite = view.findViewById(R.id.radio_list_element_favorite);
            view.setTag(holder);
        } else {
            holder = (RadioListViewHolder) view.getTag();
        }
        final Radio radio = (Radio) getItem(position);
        if (radio != null) {
			MainActivity main = ((MainActivity) mContext);
			// The highlight depends on the activity's player service; before the service is set,
			// the row background is not touched.
			if (main != null && main.mPlayerService != null) {
				Radio currentRadio = main.mPlayerService.getCurrentRadio();
				// Only the current radio's row is grey; with no current radio, every row is white.
				if (currentRadio != null && radio.equals(currentRadio)) {
					// Storing the position in the fragment's selectedPos lets its click handler
					// reset this row's background when a different radio is chosen.
					mFragment.selectedPos = position;
					view.setBackgroundColor(Color.LTGRAY);
				} else {
					view.setBackgroundColor(Color.WHITE);
				}
			}
            holder.name.setText(radio.name);
            final RadioListViewHolder finalViewHolder = holder;
            // Loads the logo without Picasso's disk cache and tags the request for group control;
            // on failure the callback makes a second load, from the URL returned by
            // Radio.setNoPictureUrl, into the same ImageView.
            Picasso.get().load(radio.getPictureURL(useLogoFromNet))
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .tag(RADIO_PICTURE_TAG)
                    .into(holder.radioIcon, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(Radio.setNoPictureUrl(radio, useLogoFromNet)).into(finalViewHolder.radioIcon);
                }
            });

            // favorite works as a flag: exactly 1 gives the orange heart, and any other value
            // gives the dark one.
            if (radio.favorite == 1) {
                holder.favorite.setImageResource(R.drawable.ic_heart_orange);
            } else {
                holder.favorite.setImageResource(R.drawable.ic_heart_dark);
            }
            // A new listener is set on every bind and replaces the one from the row's previous
            // radio, so a tap always acts on the radio now shown.
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final MainApplication app = (MainApplication) mContext.getApplicationContext();
                    final ImageView image = (ImageView) v;
                    // Both branches run the application's favorite update in doInBackground, off
                    // the main thread. Meanwhile onPreExecute spins the heart one full turn in 440
                    // ms, counter-clockwise for removal and clockwise for adding. onPostExecute
                    // then runs on the main thread, sets the new heart and redraws the list.
                    if (radio.favorite == 1) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                RotateAnimation rotate = new RotateAnimation(
                                        0, -360,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setDuration(440);
                                rotate.setInterpolator(new LinearInterpolator());
                                image.startAnimation(rotate);
                            }
                            @Override
                            protected Void doInBackground(Void... voids) {
                                app.removeFavorite(radio);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                image.setImageResource(R.drawable.ic_heart_dark);
                                // Redrawing makes every visible row work out its heart and
                                // highlight again in getView.
                                notifyDataSetChanged();
                            }
                        }.execute();
                    } else {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                RotateAnimation rotate = new RotateAnimation(
                                        0, 360,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setDuration(440);
                                rotate.setInterpolator(new LinearInterpolator());
                                image.startAnimation(rotate);
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                app.addFavorite(radio);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                image.setImageResource(R.drawable.ic_heart_orange);
                                notifyDataSetChanged();
                            }
                        }.execute();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Matching is a case-insensitive substring test on the radio name over the full list, not the
     * current filtered one; for example, the constraint "FM" keeps a radio named "Super fm", and
     * an empty constraint keeps every radio.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final List<Radio> list = mRadios;
            int count = list.size();
            // Sized to the full list, because at most every radio can match.
            final ArrayList<Radio> nlist = new ArrayList<>(count);
            String filterableString;
            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).name;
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
            // Runs on the main thread and replaces the displayed list with the new matches, while
            // mRadios stays whole for later passes.
            mFilteredRadios = (List<Radio>) results.values;
            notifyDataSetChanged();
        }
    }
}
