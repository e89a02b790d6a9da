/*
 * Supplies country suggestions to an auto-complete field. Its Filter runs Country.findSync on the
 * typed text and, when matches are found, replaces the backing list that getCount, getItem and
 * getView read. Each getView reuses or inflates a row whose root view is itself the TextView that
 * holds the country name.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.loopback.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private static final int MAX_RESULTS = 10;
    private boolean isFinding = false;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Country> mCountries = new ArrayList<>();

    public CountryAutoCompleteAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Country getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids refer to slots in the current result list and not
        // to particular countries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The inflated root is cast to TextView below, so item_country_auto_complete must have
            // a TextView as its root view.
            convertView = mInflater.inflate(R.layout.item_country_auto_complete, parent, false);
        }

        Country country = getItem(position);
        if (country != null) {
            ((TextView) convertView).setText(country.getName());
        } else {
            ((TextView) convertView).setText(R.string.n_a);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter runs performFiltering on a worker thread, so the synchronous
                // lookup does not block the UI; publishResults then runs on the UI thread.
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty results with count 0, which publishResults
                // treats as no match.
                if (constraint != null) {
                    List<Country> countries = Country.findSync(constraint.toString());
                    // Assign the data to the FilterResults
                    filterResults.values = countries;
                    filterResults.count = countries.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, mCountries keeps the previous list and observers are told the
                // data set is invalid instead of being given an empty list.
                if (results != null && results.count > 0) {
                    // Unchecked cast of the List stored in performFiltering; the list is swapped
                    // on the UI thread before observers are notified.
                    mCountries = (List<Country>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }
        };
        return filter;
    }
}
