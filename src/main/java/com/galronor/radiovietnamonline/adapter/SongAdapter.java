/*
 * Shows a list of ProgramItem recordings as numbered rows and starts playback or opens a menu when
 * a row is touched. getView reuses row views through a SongViewHolder kept in the view tag and
 * fills it for the given position, reading playback state from the Common application object. A
 * tap either selects the song in the music service or starts playback, depending on the app's
 * auto-play setting. The overflow icon asks the OnSongLongClickListener to show a menu for that
 * position.
 */
package com.galronor.radiovietnamonline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.listener.OnSongLongClickListener;
import com.galronor.radiovietnamonline.model.ProgramItem;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {

    private ArrayList<ProgramItem> songs;
    private LayoutInflater inflater;
    private Context context;
    private OnSongLongClickListener menuListener;
    /**
     * Overwritten on every getView call, like song below; the click handlers capture the final
     * position instead of these fields.
     */
    SongViewHolder holder;
    private Common app;
    private ProgramItem song;

    public SongAdapter(Context context, ArrayList<ProgramItem> songs, OnSongLongClickListener menuListener){
        this.songs = songs;
        inflater = LayoutInflater.from(context);
        this.context = context;
        app =  (Common) context.getApplicationContext();
        this.menuListener = menuListener;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    /**
     * Items are not exposed through the adapter: every position gives null here and id 0 below,
     * and the row handlers work with the position instead.
     */
    @Override
    public Object getItem(int location) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if(view == null) {
            holder = new SongViewHolder();
            view = inflater.inflate(R.layout.song, parent, false);
            holder.numberView = (TextView) view.findViewById(R.id.songSTT);
            holder.titleView = (TextView) view.findViewById(R.id.songTitleView);
            holder.dateView = (TextView) view.findViewById(R.id.songDate);
            holder.durationView = (TextView) view.findViewById(R.id.songTotalTime);
            holder.overflowView = (ImageView) view.findViewById(R.id.listViewOverflow);
            view.setTag(holder);
        }else {
            holder = (SongViewHolder) view.getTag();
        }

        if (songs != null && songs.size() > 0) {
            song = null;
            song = (ProgramItem) songs.get(position);

            // Rows are numbered from one with two digits, e.g. position 4 shows "05".
            holder.numberView.setText(String.format("%02d", position + 1));
            // While the record player is active, the row at the current recording index shows a
            // fixed symbol instead of its number.
            if (app.recordPlayer && app.getRecordingIndex() == position) {
                holder.numberView.setText("\ud83c\udfb5");
            }

            holder.titleView.setText(song.getName());
            holder.dateView.setText(song.getDescription());
            // The size column is computed by RadioUtils.getFileSizeText from the item's image URL
            // value.
            holder.durationView.setText(RadioUtils.getFileSizeText(song.getImageUrl()));

            holder.overflowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (menuListener != null ){
                        menuListener.showSongMenu(view, position);
                    }
                }
            });

           view.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View view) {
                                           // RadioUtils.allowAction can veto the tap, in which
                                           // case nothing happens.
                                           if(!RadioUtils.allowAction()) return;
                                           if (app.getAutoPlay()) {
                                               app.getMusicService().selectSong(position);
                                           } else {
                                               app.startPlayback(position, true);
                                           }
                                       }
                                   });
            // The row's view id is set to its position.
            view.setId(position);
        } else {
            holder.titleView.setText("NO DATA");
        }
        return view;
    }

    static class SongViewHolder {
        private TextView numberView, titleView, dateView, durationView;
        private ImageView overflowView;
    }
}
