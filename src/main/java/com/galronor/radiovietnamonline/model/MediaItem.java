/*
 * Holds one station or recording entry: its flags, counters, display strings and where to load it
 * from. The full constructor derives fileName and streamUrl from a single url argument. getPath
 * reads useLocal on every call and returns either that URL or a file under the app's external
 * files directory. Setting useLocal after construction therefore changes which path callers get. A
 * local path also needs the application context from Common, so without it getPath falls back to
 * the bare file name.
 */
package com.galronor.radiovietnamonline.model;

import android.content.Context;

import java.io.File;

public class MediaItem {

    private boolean
    live,
    available,
    favorite,
    useLocal;

    private int
    duration,
    position,
    progress,
    quality,
    index,
    rank;

    private long timestamp;

    /**
     * Starts at -1 until a caller assigns it.
     */
    public long id = -1;

    private String
    category,
    subtitle,
    title,
    shortTitle,
    streamUrl,
    fileName,
    imageName;

    public MediaItem(){}

    public MediaItem(boolean isLive, String url, String category, String subtitle, String title,
                     boolean isAvailable, String imageName, int duration){

        setLive(isLive);
        setCategory(category);
        setSubtitle(subtitle);
        // Both fields get their own copy of the same text, so they start equal. A null title
        // throws a NullPointerException here, in the String copy constructor.
        setTitle(new String(title));
        setShortTitle(new String(title));
        setAvailable(isAvailable);
        setImageName(imageName);
        setDuration(duration);

        // A bare name is expanded to the default image URL; a full URL gives its last path part as file name.
        if (!url.contains("https://") && !url.contains("http://")){
            setFileName(url);
            setStreamUrl(String.format("%s%s.png", "http://radiovietnamonline.com/img/v1/vietnam/", url));
        }else {
            try {
                // For a url ending ".../logo.png", the file name is "logo" and the URL is kept as
                // it is. For ".../logo", ".png" is appended. A url ending in '/' gives an empty
                // file name.
                setFileName(url.substring(url.lastIndexOf('/') + 1, url.length()).replace(".png", ""));
                // A ".png" anywhere in the url, not only at its end, leaves the URL unchanged.
                if (url.lastIndexOf(".png") != -1)
                    setStreamUrl(url);
                else
                    setStreamUrl(url + ".png");
            }catch (Exception ex){
                setFileName(url);
                setStreamUrl(url);
            }
        }
    }

    public void setLive(boolean isLive){
        this.live = isLive;
    }

    public void setAvailable(boolean isAvail){
        this.available = isAvail;
    }

    /**
     * @param title The radio station title.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public void setShortTitle(String shortTitle){
        this.shortTitle = shortTitle;
    }

    /**
     * When set, getPath() points at the locally saved file instead of the URL.
     * @param useLocal True to use the local file.
     */
    public void setUseLocal(boolean useLocal){
        this.useLocal = useLocal;
    }

    public void setTimestamp(long timeStamp){
        this.timestamp = timeStamp;
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    public void setQuality(int quality){
        this.quality = quality;
    }

    public int getRank(){
        return rank;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public String getImageName(){
        return imageName;
    }

    public String getPath(){
        // With useLocal set but no context or no file name, the bare fileName is returned, and it
        // may be null.
        if (useLocal){
            Context context = com.galronor.radiovietnamonline.Common.getAppContext();
            if (context != null && fileName != null) {
                // Local files are named after the hash of the file name.
                File fle = new File(context.getExternalFilesDir(null).getAbsolutePath() +
                        "/RadioVietNamOnline/" + fileName.hashCode());
                return fle.getAbsolutePath();
            }
            return fileName;
        } else
            return streamUrl;
    }

    public String getFileName(){
        return fileName;
    }

    public int getProgress(){
        return progress;
    }

    public  String getCategory(){
        return category;
    }

    public int getPosition(){
        return position;
    }

    public String getTitle(){
        return title;
    }

    public String getShortTitle(){
        return shortTitle;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public int getDuration(){
        return duration;
    }

    public int getQuality(){
        return quality;
    }

    public boolean isFavorite(){
        return favorite;
    }

    public boolean isAvailable(){
        return available;
    }

    public boolean isUseLocal(){
        return useLocal;
    }

    public void setRank(int rank){
        this.rank = rank;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageName(String imageName){
        this.imageName = imageName;
    }

    public void setStreamUrl(String streamUrl){
        this.streamUrl = streamUrl;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    public void setFavorite(boolean favorite){
        this.favorite = favorite;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
