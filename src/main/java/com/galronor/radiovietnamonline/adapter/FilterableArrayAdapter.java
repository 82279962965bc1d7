/*
 * Base for ArrayAdapters that can be narrowed by a text query, with subclasses deciding through
 * matches whether an item fits. The caller's list is kept as the unchanged source while the
 * adapter itself holds a copy, so each filter pass rebuilds the shown items from the full source.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterableArrayAdapter<T> extends ArrayAdapter<T> {
    private List<T> items;
    private Filter filter;

    public FilterableArrayAdapter(Context context, int resource, int textViewResourceId, List<T> items) {
        // The superclass gets a copy, so the clear and addAll done by the filter change only that
        // copy and never the source list.
        super(context, resource, textViewResourceId, new ArrayList<T>(items));
        this.items = items;
    }

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        this(context, resource, 0, objects);
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused for every query.
        if(filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> allItems = new ArrayList<>(items);
            FilterResults results = new FilterResults();

            // A null or empty query shows every source item.
            if(constraint == null || constraint.length() <= 0) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                // The query is lowercased once, so matches always receives lowercase text.
                String text = constraint.toString().toLowerCase();

                ArrayList<T> filteredItems = new ArrayList<>();
                for (T item: allItems) {
                    if(matches(item, text)) {
                        filteredItems.add(item);
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            if(results.count > 0) {
                addAll((ArrayList<T>)results.values);
                notifyDataSetChanged();
            } else {
                // With no matches the view is told its data is invalid instead of changed.
                notifyDataSetInvalidated();
            }
        }
    }

    protected abstract boolean matches(T item, String text);
}
