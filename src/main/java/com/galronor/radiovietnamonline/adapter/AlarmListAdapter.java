/*
 * Fills an alarm list view from a list of AlarmItem, one row per alarm, and sends user actions
 * back to the AlarmFragment it was given. getView reuses rows through an AlarmViewHolder stored as
 * the view tag, then writes the station name, on and off times, weekday labels, enable switch and
 * recording icon for the alarm at that position. Switch changes go to
 * AlarmFragment.setAlarmEnabled and also update the item in the shared list. Taps open the alarm's
 * details and long presses ask to delete it.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.activity.AlarmFragment;
import com.galronor.radiovietnamonline.alarmhelper.AlarmItem;

import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

    /**
     * Shared with the caller, not copied; the switch listener writes the enabled flag straight
     * into these items.
     */
    private List<AlarmItem> alarms;
    private Context context;
    private AlarmFragment actionHandler;

    public AlarmListAdapter(Context context, List<AlarmItem> alarms, AlarmFragment actionHandler) {
        this.context = context;
        this.alarms = alarms;
        this.actionHandler = actionHandler;
    }

    @Override
    public int getCount() {
        if (alarms != null) {
            return alarms.size();
        }

        return 0;
    }

    @Override
    public Object getItem(final int position) {
        if (alarms != null) {
            return alarms.get(position);
        }

        return null;
    }

    /**
     * Row ids are the alarms' own alarmId values, not positions.
     */
    @Override
    public long getItemId(int position) {
        if (alarms != null) {
            return alarms.get(position).alarmId;
        }
        return 0;
    }

    @Override
    public View getView(int id, View view, ViewGroup parent) {

        AlarmViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // its tag gives the child views without another findViewById.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.alarm_list_item, parent, false);
            holder = new AlarmViewHolder();

            holder.timeView = view.findViewById(R.id.alarm_item_time);
            holder.timeOffView = view.findViewById(R.id.alarm_item_time_off);
            holder.repeatView = view.findViewById(R.id.alarm_item_repeat);
            holder.toggleView = view.findViewById(R.id.alarm_item_toggle);
            holder.nameView = view.findViewById(R.id.alarm_item_name);
            holder.recView = view.findViewById(R.id.alarm_item_rec);

            view.setTag(holder);
        } else {
            holder = (AlarmViewHolder) view.getTag();
        }

        if (alarms != null && alarms.size() > 0) {
            final AlarmItem alarm = (AlarmItem) getItem(id);

            // The row title comes from the static AlarmFragment.nameMap, keyed by the alarm's
            // radio field.
            String name = AlarmFragment.nameMap.get(alarm.radio);

            holder.nameView.setText(name);
            // Times are zero-padded, e.g. hour 7 and minute 5 show as "07 : 05"; a time that is
            // not set leaves its field empty.
            if (alarm.onTime)
                holder.timeView.setText(String.format("%02d : %02d",alarm.hour, alarm.minute));
            else
                holder.timeView.setText("");
            if (alarm.offTime)
                holder.timeOffView.setText(String.format("%02d : %02d",alarm.hourOff, alarm.minuteOff));
            else
                holder.timeOffView.setText("");
            // An alarm with only an off time is shown as a stop timer, replacing the station name
            // set above.
            if (alarm.onTime == false && alarm.offTime == true) {
                holder.nameView.setText(context.getString(R.string.stop_timer));
            }

            // Weekday labels: enabled days in black, the others in grey
            String coloredText = String.format("<font color='%s'>T2</font> <font color='%s'>T3</font> <font color='%s'>T4</font> <font color='%s'>T5</font> <font color='%s'>T6</font> <font color='%s'>T7</font> <font color='%s'>CN</font> ",
                    alarm.isDayEnabled(1) ? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(2)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(3)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(4)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(5)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(6)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888" ,
                    alarm.isDayEnabled(0)? "0x"+ Integer.toHexString(ContextCompat.getColor(context, R.color.text_colorBlack)) : "0x888888");

            // In the label string built above, T2 to T7 take isDayEnabled(1) to isDayEnabled(6)
            // and the final CN takes isDayEnabled(0); Html.fromHtml turns the font tags into
            // colour spans, and non-weekly alarms get no labels.
            if (alarm.weekly)
                holder.repeatView.setText(Html.fromHtml(coloredText), TextView.BufferType.SPANNABLE);
            else
                holder.repeatView.setText("");

            // The old listener is removed first because a recycled switch still carries the
            // listener of the alarm it showed before, and setChecked would otherwise fire it and
            // change that other alarm.
            holder.toggleView.setOnCheckedChangeListener(null);
            holder.toggleView.setChecked(alarm.enabled);
            // The listener reads the id back from this tag, so the tag must be set on every bind.
            holder.toggleView.setTag(alarm.alarmId);

            final AlarmViewHolder boundHolder = holder;
            holder.toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Besides telling the fragment, the handler updates the item's enabled flag
                    // and the recording icon at once, so the row looks right before any rebind.
                    actionHandler.setAlarmEnabled((Long) compoundButton.getTag(), b);
                    ((AlarmItem)getItem(id)).enabled = b;
                    if(alarm.recordMute) {
                        boundHolder.recView.setBackgroundResource(b ? R.drawable.ic_action_rec_alarm_mute : R.drawable.ic_action_rec_alarm_mute_grey);
                    } else {
                        boundHolder.recView.setBackgroundResource(b ? R.drawable.ic_action_rec_alarm : R.drawable.ic_action_rec_alarm_grey);
                    }
                }
            });

            // Display recording icon if alarm has recording
            if(alarm.record) {
                // The icon starts as the coloured recording image and is then overridden: grey
                // when disabled, and the mute variant, coloured or grey by enabled, when
                // recordMute is set.
                holder.recView.setVisibility(View.VISIBLE);
                holder.recView.setBackgroundResource(R.drawable.ic_action_rec_alarm);
                if(alarm.enabled == false) {
                    holder.recView.setBackgroundResource(R.drawable.ic_action_rec_alarm_grey);
                }
                if(alarm.recordMute) {
                    holder.recView.setBackgroundResource(alarm.enabled ? R.drawable.ic_action_rec_alarm_mute : R.drawable.ic_action_rec_alarm_mute_grey);
                }
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the row layout.
                holder.recView.setVisibility(View.INVISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    actionHandler.openAlarmDetails(alarm.alarmId);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View view) {

                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    actionHandler.showDeleteDialog(alarm.alarmId);
                    return true;
                }
            });
        } else {
            // Placeholder text when the list is null or empty.
            holder.nameView.setText("NO DATA");
        }
        return view;
    }

    /**
     * Caches the row's child views so rebinding a recycled row skips the lookups.
     */
    public static class AlarmViewHolder {
        TextView nameView;
        TextView timeView;
        TextView timeOffView;
        TextView repeatView;
        SwitchCompat toggleView;
        ImageView recView;
    }
}
