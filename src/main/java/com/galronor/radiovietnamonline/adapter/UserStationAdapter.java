/*
 * Shows a list of stations in RecyclerView rows built from user_station_item, each with name,
 * subtitle and logo. Unlike StationAdapter it has no filtering or playback state: every bind only
 * copies the station's texts and loads its logo through Glide.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.model.MediaItem;

import java.util.ArrayList;

public class UserStationAdapter extends RecyclerView.Adapter<UserStationAdapter.UserStationViewHolder> {

    /**
     * Held by reference, so changes to the caller's list show once the adapter is notified.
     */
    private ArrayList<MediaItem> stations;
    private Context context;
    /**
     * Holds only the station of the most recent bind.
     */
    MediaItem currentStation = null;

    public UserStationAdapter(Context context, ArrayList<MediaItem> stations) {

        this.context = context;
        this.stations = stations;
    }

    @Override
    public int getItemCount() {

        return stations.size();
    }

    public MediaItem getStation(int position) {

        // Out-of-range positions throw from ArrayList.get instead of returning null as
        // StationAdapter.getStation does.
        return stations.get(position);
    }

    @Override
    public void onBindViewHolder(UserStationViewHolder holder, int position) {
        currentStation = stations.get(position);

        holder.titleView.setText(currentStation.getCategory());
        holder.descriptionView.setText(currentStation.getSubtitle());
        RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(context)
                .load(currentStation.getPath())
            .fitCenter();
                // The placeholder is shown until Glide has loaded the logo, and loaded images are
                // kept in the disk cache.
                req.placeholder(R.drawable.radio_no_img)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(holder.logoView);

    }

    @Override
    public UserStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_station_item, parent, false);

        return new UserStationViewHolder(view);
    }

    public class UserStationViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        ImageView logoView;

        /**
         * Child views are looked up once per holder and reused for every station bound to it.
         */
        public UserStationViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.txtTitle);
            descriptionView = view.findViewById(R.id.txtDescription);
            logoView = view.findViewById(R.id.ivStationLogo);
        }
    }
}
