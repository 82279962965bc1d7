/*
 * Dialog fragment showing a searchable list of the items passed to newInstance. Typing in the
 * SearchView filters a FilterableArrayAdapter; tapping an item reports it to the
 * ItemSelectedListener and dismisses the dialog. The title, button text and listener are plain
 * fields set through setters before the dialog is shown, and they are not written to the
 * arguments. The item list travels in the arguments bundle under "items".
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.FilterableArrayAdapter;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.io.Serializable;
import java.util.List;

public class SearchDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private ListView listView;
    private SearchView searchView;
    private FilterableArrayAdapter adapter;
    private ItemSelectedListener listener;
    private String title;
    private String positiveText;
    private DialogInterface.OnClickListener positiveClickListener;
    private QueryListener queryListener;

    /**
     * Serializable, though the listener is not saved: a saved state cannot hold a view.
     */
    public interface ItemSelectedListener<T> extends Serializable {
        /**
         * The position is the one in the adapter as currently filtered, not in the full list.
         */
        void onItemSelected(T t, int position);
    }

    public interface QueryListener {
        void onQueryChanged(String query);
    }

    /**
     * The list is cast to Serializable, so the caller must pass a list type that implements it,
     * such as ArrayList.
     */
    public static SearchDialog newInstance(List items) {
        SearchDialog dialog = new SearchDialog();
        Bundle args = new Bundle();
        args.putSerializable("items", (Serializable) items);
        dialog.setArguments(args);
        return dialog;
    }

    private void setupViews(View view) {

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) view.findViewById(R.id.search);
        searchView.setQueryHint("Tìm kiếm");
        // Search settings come from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        List items = (List) getArguments().getSerializable("items");
        listView = (ListView) view.findViewById(R.id.listItems);
        adapter = new FilterableArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items) {
            @Override
            protected boolean matches(Object o, String charSequence) {
                // An item matches when its lower-cased text, or its text after removeDiacritics,
                // contains the query. The query itself is not lower-cased here.
                return o.toString().toLowerCase().contains(charSequence) ||
                        RadioUtils.removeDiacritics(o.toString()).contains(charSequence);
            }
        };
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                listener.onItemSelected(adapter.getItem(position), position);
                // The listener must be set before a tap, since it is called without a null check.
                getDialog().dismiss();
            }
        });

    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty query clears the filter so the full list shows again.
        if (TextUtils.isEmpty(s)) {
            adapter.getFilter().filter(null);
        } else {
            adapter.getFilter().filter(s);
        }
        if (queryListener != null) {
            // The query listener is optional and sees every change, including the empty query.
            queryListener.onQueryChanged(s);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering already happens on each change, so submitting only drops focus from the search
        // field.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView handle closing in its default way.
        return false;
    }

    public void setListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setPositiveText(String text) {
        positiveText = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        if (savedInstanceState != null) {
            // The listener, a view of the old screen, is not saved, so a recreated dialog closes.
            // The spinner opens a new one on the next tap.
            dismiss();
        }
        View dialoglayout = inflater.inflate(R.layout.searchable_list_dialog, null);
        setupViews(dialoglayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialoglayout);
        // Without the setters, the button reads "CLOSE" and the title reads "Select Item".
        builder.setPositiveButton(positiveText == null ? "CLOSE" : positiveText,
                positiveClickListener);
        builder.setTitle(title == null ? "Select Item" : title);
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // getDialog is already set here, because a DialogFragment builds its dialog in
        // onCreateDialog before onCreateView.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.backgroundWhite)));

        final String theme = RadioUtils.getStringSetting(getActivity(), "themePref", "light");

        // With the dark theme, dimming behind the dialog is set to full.
        if ("dark".equals(theme)) {
            getDialog().getWindow().setDimAmount(1f);
        }

        // The content comes from the builder's view, so the default view of the superclass is
        // returned unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
