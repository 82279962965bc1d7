/*
 * Filters the station list given at construction by a text query and hands the result to the
 * StationAdapter by replacing its stations field. performFiltering builds the match list, then
 * publishResults swaps it in and refreshes the adapter.
 */
package com.galronor.radiovietnamonline.adapter;

import android.widget.Filter;

import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.ArrayList;

public class StationFilter extends Filter  {

    private StationAdapter adapter;
    private ArrayList<MediaItem> stations;

    public StationFilter(ArrayList<MediaItem> stations, StationAdapter adapter) {

        this.adapter = adapter;
        this.stations = stations;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results = new FilterResults();

        if (constraint != null && constraint.length() > 0) {
            constraint = constraint.toString().toLowerCase();

            ArrayList<MediaItem> filteredStations = new ArrayList<MediaItem>();

            for (int i = 0; i < stations.size(); i++) {
                String title = stations.get(i).getCategory().toLowerCase();
                String newTitle = RadioUtils.removeDiacritics(stations.get(i).getCategory());
                // A station matches if its lowercased name, or the name passed through
                // RadioUtils.removeDiacritics, contains the lowercased query; e.g. query "fm"
                // keeps any station whose name contains "fm".
                if (title.contains(constraint) || newTitle.contains(constraint)) {
                    filteredStations.add(stations.get(i));
                }
            }

            results.count = filteredStations.size();
            results.values = filteredStations;
        } else {

            results.count = this.stations.size();
            // An empty or null query returns the source list itself, not a copy, so the adapter
            // then shows that same list object.
            results.values = this.stations;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        adapter.stations = (ArrayList<MediaItem>) results.values;
        adapter.notifyDataSetChanged();
    }
}
