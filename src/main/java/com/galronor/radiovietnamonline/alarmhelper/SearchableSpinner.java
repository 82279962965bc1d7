/*
 * Spinner that opens SearchDialog on tap instead of its own dropdown. When a hint is set, it shows
 * a one-row hint adapter until the first pick. setAdapter stores the caller's adapter as
 * originalAdapter and swaps in the hint in its place. Each tap copies originalAdapter's items into
 * the list given to the dialog, and a pick is looked up in that list to set the selection. While
 * the hint shows, getSelectedItem and getSelectedItemPosition report null and -1.
 */
package com.galronor.radiovietnamonline.alarmhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.galronor.radiovietnamonline.AttrIds;
import com.galronor.radiovietnamonline.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"ParcelCreator", "AppCompatCustomView"})
public class SearchableSpinner extends Spinner implements View.OnTouchListener, SearchDialog.ItemSelectedListener, Serializable, Parcelable {

    private List items;
    private SearchDialog dialog;
    private String hint;
    private Context context;
    private boolean selectionMade;
    private ArrayAdapter originalAdapter;
    private boolean ignoreAdapterReset;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                AttrIds.searchableSpinner);
        int cc = styledAttributes.getIndexCount();
        for (int i = 0; i < cc; i++) {
            int attr = styledAttributes.getIndex(i);
            // index 0 holds the hint text
            if (attr == 0) {
                // The hint is read from the styled attribute at index 0.
                hint = styledAttributes.getString(attr);
            }
        }
        styledAttributes.recycle();
        setupDialog();
    }

    private void setupDialog() {
        items = new ArrayList();
        dialog = SearchDialog.newInstance(items);
        dialog.setTitle(getResources().getString(R.string.search_radio));
        dialog.setPositiveText(getResources().getString(R.string.search_close_button));
        dialog.setListener(this);
        setOnTouchListener(this);
        // This is whatever adapter the superclass constructor set up, possibly null; onTouch does
        // nothing until an adapter has been stored.
        originalAdapter = (ArrayAdapter) getAdapter();
        if (!TextUtils.isEmpty(hint)) {
            ArrayAdapter hintSpinnerAdapter = new ArrayAdapter(context,
                    android.R.layout.simple_list_item_1, new String[]{hint});
            // Makes the next setAdapter call pass the hint adapter through without storing it as
            // originalAdapter; the flag clears after that one call.
            ignoreAdapterReset = true;
            setAdapter(hintSpinnerAdapter);
        }
    }

    // Walks down the ContextWrapper chain to the Activity, returning null when no Activity is
    // found.
    private Activity getActivity2(Context context) {
        if (context == null)
            return null;
        else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity2(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Object getSelectedItem() {
        if ((!TextUtils.isEmpty(hint) && !selectionMade)) {
            return null;
        }
        return super.getSelectedItem();
    }

    @Override
    public int getSelectedItemPosition() {
        if ((!TextUtils.isEmpty(hint) && !selectionMade)) {
            return -1;
        }
        return super.getSelectedItemPosition();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (originalAdapter != null) {
                // Refills the same list object handed to newInstance so that the dialog lists the
                // current adapter's items.
                items.clear();
                for (int i = 0; i < originalAdapter.getCount(); i++) {
                    items.add(originalAdapter.getItem(i));
                }
                dialog.show(getActivity2(context).getFragmentManager(), "TAG");
            }
        }
        // Returning true consumes every touch, so the Spinner's own dropdown never opens.
        return true;
    }

    @Override
    public void onItemSelected(Object item, int position) {
        // The dialog reports a filtered position, so the item is looked up in the full list
        // instead. With duplicate items, the first equal entry is selected.
        setSelection(items.indexOf(item));
        if (!selectionMade) {
            selectionMade = true;
            // selectionMade is already true, so setAdapter installs the real adapter without a
            // hint. Changing the adapter resets the selection, which is why it is set again.
            setAdapter(originalAdapter);
            setSelection(items.indexOf(item));
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (!ignoreAdapterReset) {
            originalAdapter = (ArrayAdapter) adapter;
            // Until the first pick, a caller's adapter is stored but the hint row is shown in its
            // place.
            if ((!TextUtils.isEmpty(hint) && !selectionMade)) {
                adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1,
                        new String[]{hint});
            }
        } else {
            ignoreAdapterReset = false;
        }

        super.setAdapter(adapter);

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
