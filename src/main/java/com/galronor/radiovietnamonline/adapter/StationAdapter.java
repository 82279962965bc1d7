/*
 * Binds radio stations to RecyclerView rows and supports text filtering of them. The public
 * stations list is what the rows show; StationFilter replaces it with a filtered list, searching
 * originalStations, a copy taken at construction that stays the unfiltered source. Each bind sets
 * the station's name, subtitle, logo and favourite frame. It then shows a loading spinner, a
 * visualizer or a pin, depending on the station's progress and on whether its position is the
 * station index held by the Common application object.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.equalizer.MusicVisualizer;
import com.galronor.radiovietnamonline.model.MediaItem;

import java.util.ArrayList;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> implements Filterable {

    /**
     * Public so StationFilter can swap in its results; replacing it changes what getItemCount and
     * every bind see.
     */
    public ArrayList<MediaItem> stations;
    private ArrayList<MediaItem> originalStations;
    private Context context;
    private StationFilter filter;
    private String frameUrl;
    private MediaItem selectedStation = null;
    private Common app;

    public StationAdapter(Context context, ArrayList<MediaItem> stations, String frameUrl) {

        this.context = context;
        this.stations = stations;
        this.originalStations = new ArrayList<>(stations);
        this.frameUrl = frameUrl;

        // The context passed in must itself be the Common application object, or this cast throws
        // ClassCastException.
        app =  (Common) context;
    }

    @Override
    public int getItemCount() {

        return stations.size();
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new StationFilter(originalStations, this);
        }

        return filter;
    }

    public MediaItem getStation(int position) {

        // Positions at or past the end give null rather than an exception; a negative position
        // still throws.
        if (position < stations.size()) {
            return stations.get(position);
        } else {

            return null;
        }
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int pos) {

        // selectedStation is just the station of the last bound row and is overwritten on each
        // bind.
        selectedStation = stations.get(pos);

        holder.titleView.setText(selectedStation.getCategory());
        holder.descriptionView.setText(selectedStation.getSubtitle());
        // Non-favourite stations get a transparent background, so reused rows drop the favourite
        // frame.
        holder.favoriteView.setBackgroundResource(selectedStation.isFavorite() ? R.drawable.frame_love : R.color.backgroundTransparent);
        RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(context).load(selectedStation.getPath()).fitCenter();
        // The placeholder image shows until Glide has loaded the logo, and both source and resized
        // images go to the disk cache.
        req.placeholder(R.drawable.radio_no_img)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(holder.logoView);

        // Progress 1 shows the spinner and 2 the visualizer, but only on the row at the app's
        // station index; e.g. with index 3, a station at position 5 with progress 2 falls to the
        // last branch. Each branch sets all three views, because a recycled holder keeps whatever
        // the previous station left visible.
        if(selectedStation.getProgress() == 1
                && (app == null || app.getStationIndex() == pos )) {

            holder.loadingView.setVisibility(View.VISIBLE);
            holder.loadingView.invalidate();

            holder.visualizerView.setVisibility(View.GONE);
            holder.pinView.setVisibility(View.GONE);
        }
        else if(selectedStation.getProgress() == 2
                && (app == null || app.getStationIndex() == pos )) {

            holder.loadingView.setVisibility(View.GONE);

            holder.visualizerView.setVisibility(View.VISIBLE);
            holder.pinView.setVisibility(View.GONE);
        } else {

            holder.loadingView.setVisibility(View.GONE);
            holder.visualizerView.setVisibility(View.GONE);

            // The pin shows only for stations with a positive timestamp.
            if(selectedStation.getTimestamp() > 0) {
                holder.pinView.setVisibility(View.VISIBLE);
            } else {
                holder.pinView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mylist, parent, false);
        RelativeLayout addShortcutRv = view.findViewById(R.id.addShortcutRv);

        // The shortcut row is made visible only on API 26 and later; on older versions it keeps
        // the layout's own setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addShortcutRv.setVisibility(View.VISIBLE);
        }

        return new StationViewHolder(view);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        ImageView logoView;
        ImageView frameView;
        ImageView favoriteView;
        ImageView pinView;
        ProgressBar loadingView;
        MusicVisualizer visualizerView;

        public StationViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.txtTitle);
            descriptionView = view.findViewById(R.id.txtDescription);
            logoView = view.findViewById(R.id.ivStationLogo);
            favoriteView = view.findViewById(R.id.imageLove);
            pinView =  view.findViewById(R.id.imgPin);
            loadingView = view.findViewById(R.id.avi);

            visualizerView = (MusicVisualizer) view.findViewById(R.id.equalizer_view);
            // The visualizer is coloured with foregroundColorRed once per holder.
            int color = context.getResources().getColor(R.color.foregroundColorRed);
            visualizerView.setColor(color);

            // The frame image is loaded once per holder, not per bind, and frameView stays null
            // when no frame URL was given.
            if(frameUrl != null) {
                frameView = view.findViewById(R.id.imageFrame);
                RequestBuilder<Drawable> frameReq = com.bumptech.glide.Glide.with(context).load(frameUrl);
                frameReq.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(frameView);
            }
        }
    }
}
