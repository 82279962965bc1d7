/*
 * Static helpers for a radio app: duration, size and progress formatting, accent stripping, HTTP
 * fetching and posting, and listing saved MP3 recordings. Every setting helper reads or writes the
 * same private SharedPreferences file "RadioVietNamOnline", and setters pair with getters by key
 * ("Looping", "Shuffle", "OrderBy" and others). listLocalMp3Files reads "OrderBy" to choose its
 * sort. HTTP calls send the User-Agent built by buildUserAgent, and postJson also sends the
 * User-Info header from buildUserInfo, which joins getDeviceInfo, the current time, a SHA-1 of
 * those two and the zone offset. allowAction keeps one static timestamp that all its callers
 * share.
 */
package com.galronor.radiovietnamonline.tools;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;

import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.model.ProgramItem;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RadioUtils {
    /**
     * Time of the last accepted action, read and updated only by allowAction; starting at 0 lets
     * the first call through.
     */
    private static long lastClickTime = 0L;

    /**
     * Integer division splits the value into hours, minutes and seconds. Hours appear only when
     * nonzero, minutes are unpadded and seconds are padded to two digits: 3725000 ms gives 1, 2
     * and 5, so "1:2:05", and 65000 ms gives "1:05".
     */
    public static String formatDuration(final long milliseconds){
        final int hours = (int) (milliseconds/3600000L);
        final int minutes = (int) (milliseconds%3600000L)/60000;
        final int seconds = (int) ((milliseconds%3600000L)%60000L)/1000;
        return  (hours>0?(hours+":"):"")+minutes+":"+(seconds<10?("0"+seconds):(""+seconds));
    }

    /**
     * The bitrate is cut to whole thousands by integer division, scaled by the percent, truncated,
     * then multiplied back by 1000. For example, 50 and 128000 give 128 * 0.5 = 64, so 64000; any
     * bitrate under 1000 gives 0.
     */
    public static int calcBufferSize(final int percentBuffer, final int bitrate){
        return (int)(percentBuffer/100D*(bitrate/1000))*1000;
    }

    public static String removeDiacritics(String str) {
        if(str != null) {
            // NFD splits accented letters into a base letter plus combining marks, which the
            // pattern then removes. "đ" has no decomposition, so it is replaced after lowercasing,
            // which also turns "Đ" into "đ" first: "Đà Nẵng" becomes "da nang".
            str = Normalizer.normalize(str, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            str = pattern.matcher(str).replaceAll("");
            str = (str.toLowerCase()).replaceAll("đ", "d");
        }
        return str;
    }

    /**
     * Posts data as a UTF-8 JSON body with 60 second connect, write and read timeouts and returns
     * the body text. A new client is built on every call.
     */
    public static String postJson(final String domain, final String data) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient client =new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        RequestBody postBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),data);
        Request request = new Request.Builder().url(domain)
                .addHeader("User-Agent", buildUserAgent())
                .addHeader("User-Info", buildUserInfo())
                .post(postBody)
                .build();
        try {
            // Returns null both when response.isSuccessful() is false and when the call throws IOException,
            // so callers cannot tell these apart.
            Response response = client.newCall(request).execute();
            if(response.isSuccessful())
                return response.body().string();
            else {
                response.close();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * commit writes synchronously, so the value is stored before this or any of the setters below
     * returns.
     */
    public static void saveStringSetting(final Context context, final String key, final String value){
        // Mode 0 is Context.MODE_PRIVATE; every settings helper in this class opens this same
        // file.
        SharedPreferences settings = context.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setLooping(final Context contextUtils, final boolean value){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Looping", value);
        editor.commit();
    }

    public static void setLoopingPlaylist(final Context contextUtils, final boolean value){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LoopingPlaylist", value);
        editor.commit();
    }

    public static void setShuffle(final Context contextUtils, final boolean value){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Shuffle", value);
        editor.commit();
    }

    public static void setOrderBy(final Context contextUtils, final int value){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("OrderBy", value);
        editor.commit();
    }

    public static void setTutorialListRadioNew(final Context contextUtils, final int value){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TutorialListRadioNew", value);
        editor.commit();
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which is turned into null
     * here like the encoding error.
     */
    public static String base64Decode(final String str){
        try{
            return new String(Base64.decode(str,Base64.DEFAULT), "UTF-8");
        }catch(UnsupportedEncodingException e){
            return null;
        }catch(java.lang.IllegalArgumentException e){
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; Formatter prints a negative byte as its unsigned
     * value, so -1 gives "ff". A 64-byte HMAC-SHA512 result gives 128 characters.
     */
    static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

    /**
     * Rejected calls do not move the timestamp, so calls every 300 ms are accepted at 0, 600 and
     * 1200 ms, which is every other call.
     */
    public static boolean allowAction() {
        if ((System.currentTimeMillis() - lastClickTime) < 500){
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    /**
     * The current time is cut to the whole minute, then moved by minutes, with negative values
     * moving back: 10:15:42.300 plus 30 gives 10:45:00.000.
     */
    public static Calendar getCalendarInMinutes(final int minutes){
        Calendar result = Calendar.getInstance();
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        result.add(Calendar.MINUTE, minutes);
        return result;
    }

    public static boolean isVersionAtLeast(final int requiredVersion) {
        // Removing the dots gives 631, so 630 returns true and 700 returns false.
        return Integer.parseInt("6.3.1".replaceAll("\\.", "")) >= requiredVersion;
    }

    /**
     * Key and value are turned into bytes with the platform default charset. Any failure,
     * including a null key or value, is logged and gives null.
     */
    public static String hmacSha512Hex(final String value, final String key) {
        try {
            final String type = "HmacSHA512";
            Key secretKey = new SecretKeySpec(key.getBytes(), type);
            final Mac mac = Mac.getInstance(type);
            mac.init(secretKey);
            final byte[] bytes = mac.doFinal(value.getBytes());
            return toHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isFavorite(final MediaItem item) {
        // A null item is no favourite.
        if (item != null) {
            return item.isFavorite();
        }
        return false;
    }

    /**
     * Scales by the display density: at density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(final Context context, final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Drops the last suffixLength characters; a suffixLength larger than the string throws
     * StringIndexOutOfBoundsException.
     */
    public static String removeSuffix(String str, int suffixLength) {
        return str.substring(0, str.length() - suffixLength);
    }

    /**
     * Returns null on any exception. BitmapFactory also returns null when the stream is not a
     * decodable image. The connection is closed after decoding.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            URL urls = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)urls.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Lines are joined without separators, so newlines are lost. An empty body, a timeout or
     * another I/O error gives null.
     */
    public static String downloadText(final String URL) {
        String output = null;
        HttpURLConnection conn = null;
        BufferedReader br = null;
        try {
            URL url = new URL(URL);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("User-Agent", buildUserAgent());
            conn.connect();
            InputStream stream = conn.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (stream == null) {
                return null;
            }
            br = new BufferedReader(
                    new InputStreamReader(stream));
            String	 line ;
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            if (buffer.length() == 0) {
                return null;
            }
            output = buffer.toString();
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            if(conn != null)
                conn.disconnect();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {}
            }
        }
        return output;
    }

    public static String getDeviceInfo(){
        // Only the first ten length terms are added as numbers; once Build.TYPE joins, the rest is
        // string concatenation. For example, lengths summing to 45, TYPE "user" and a USER of
        // length 7 give "45user7/com.galronor.radiovietnamonline6.3.1".
        return Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE + Build.USER.length() % 10 + "/com.galronor.radiovietnamonline6.3.1";
    }

    /**
     * Units step at powers of 1024, and "#.00" gives two decimals. For example, 5 gives "5B", 1536
     * gives "1.50KB", and 3 * 1024^3 gives m = 3072, then "3.00G".
     */
    public static String formatFileSize(long size) {
        StringBuilder sb = new StringBuilder();
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            sb.append(size).append("B");
        } else if ((size >= 1024) && (size < (1024 * 1024))) {
            double k = (((double) size) / 1024);
            sb.append(df.format(k)).append("KB");
        } else {
            double m = (((double) size) / 1024 / 1024);
            if ((size >= (1024 * 1024)) && (size < (1024 * 1024 * 1024))) {
                sb.append(df.format(m)).append("M");
            } else {
                double g = ((double) m / 1024);
                sb.append(df.format(g)).append("G");
            }
        }

        return sb.toString();
    }

    public static String getFileSizeText(String filePath) {
        // File.length returns 0 for a missing file, so such a path gives "0B".
        return formatFileSize(new File(filePath).length());
    }

    /**
     * Returns defaultValue when the key has never been stored.
     */
    public static String getStringSetting(final Context contextUtils, final String key, final String defaultValue){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return settings.getString(key, defaultValue);
    }

    /**
     * Defaults to false until setLooping stores a value; isLoopingPlaylist and isShuffle behave
     * the same for their keys.
     */
    public static boolean isLooping(final Context contextUtils){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return  settings.getBoolean("Looping", false);
    }

    public static boolean isLoopingPlaylist(final Context contextUtils){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return  settings.getBoolean("LoopingPlaylist", false);
    }

    public static String stripPrefix(String str) {
        // Drops the first three characters; a shorter string throws
        // StringIndexOutOfBoundsException.
        return str.substring(3);
    }

    /**
     * Both times are cut to whole seconds before dividing, so 45500 of 180000 ms gives 45 / 180,
     * which is 25. A total under 1000 ms makes the divisor 0; the double division then gives
     * Infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
     */
    public static int percentProgress(long currentMillis, long totalMillis) {
        int progress;
        long currentSeconds = (int) (currentMillis / 1000);
        long totalSeconds = (int) (totalMillis / 1000);
        progress = (int)((((double)currentSeconds) / totalSeconds) * 100);
        return progress;
    }

    @SuppressLint("Range")
    public static ArrayList<ProgramItem> listLocalMp3Files(ContentResolver contentResolver, Context context) {
        ArrayList<ProgramItem> songList = new ArrayList<>();

        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
                File directory = new File(context.getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());


                // This check counts every file, so a folder with no .mp3 files passes it, and the
                // filter below then leaves an empty loop.
                if(directory.exists() && directory.listFiles()!=null && directory.listFiles().length > 0 ){

                    File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));

                    Comparator<File> mComparator;
                    // sort OrderBy

                    if (RadioUtils.getOrderBy(context) == 1){ // set by alphabet

                        mComparator =  new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                return o1.getName().compareTo(o2.getName());
                            }
                        };

                    }else { // set by last modified
                        mComparator =  new Comparator<File>() {
                            @Override
                            public int compare(File f1, File f2) {
                                return Long.compare(f1.lastModified(), f2.lastModified());
                            }
                        };

                    }
                    Arrays.sort(files, mComparator);

                    for(int i = 0; i< files.length; i++){
                        String program_id = files[i].getName().split("@")[0];

                        if(program_id.endsWith(".mp3")){
                            program_id = program_id.substring(0, program_id.lastIndexOf(".mp3"));
                        }
                        Date lastModDate = new Date(files[i].lastModified());
                        // The date text uses hyphens in the time part as well, e.g. "05-03-2024
                        // 14-07-09" style with dd-MM-yyyy HH-mm-ss.
                        String dateText = formatter.format(lastModDate);
                        ProgramItem pi = new ProgramItem(i+1, System.currentTimeMillis(), program_id,  dateText, files[i].getAbsolutePath(), 0L);
                        songList.add(pi);
                    }
                }
            }


        }catch (Exception e){
            e.printStackTrace();

        }
        return songList;

    }

    /**
     * The default 0 selects the last-modified sort in listLocalMp3Files.
     */
    public static int getOrderBy(final Context contextUtils){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return settings.getInt("OrderBy", 0);
    }

    /**
     * Returns the first capture group of the first match. The pattern needs at least one group, or
     * group(1) throws IndexOutOfBoundsException. downloadText already returns null for an empty
     * body.
     */
    public static String fetchAndMatch(String domain, String pattern) {
        String text = downloadText(domain);
        if(text == null || text == "") return  null;
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(text);
        if (m.find( )) {
            return m.group(1);
        }
        return null;
    }

    public static int getTutorialListRadioNew(final Context contextUtils){
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return settings.getInt("TutorialListRadioNew", 0);
    }
    private static String buildUserAgent() {
        // Joins the OS release, model, product and manufacturer in parentheses, then this class's
        // package name and a fixed app suffix. The result starts with a space.
        return " (Linux;Android " + Build.VERSION.RELEASE
                        + ";" + Build.MODEL + ";" + Build.PRODUCT
                        + ";" + Build.MANUFACTURER + ") " +
                RadioUtils.class.getPackage().getName() + "/com.galronor.radiovietnamonline_6.3.1";
    }

    /**
     * Chooses a user agent in this order: the stored "ActionUA" setting, then a non-empty
     * "http.agent" system property, then the fixed fallback string.
     */
    public static String getUserAgent(final Context context){
        String customUA = getStringSetting(context, "ActionUA", null);
        if (customUA != null) {
            return customUA;
        } else {
            String defaultUA = System.getProperty("http.agent");
            if(defaultUA !=null && !defaultUA.isEmpty()) return  defaultUA;
        }
        return "Mozilla/5.0 (iPad; CPU OS 15_0 like Mac OS X) AppleWebKit/615.1.35 (KHTML, like Gecko) Version/11.0 Mobile/15A5355f Safari/615.1";
    }

    public static String buildUserInfo(){
        TimeZone tz = TimeZone.getDefault();
        // The zone only affects the Calendar fields; getTime().getTime() is the epoch millisecond
        // count, which is the same in any zone.
        Calendar cal = Calendar.getInstance(tz);
        String customPart = getDeviceInfo();
        long currentTimeMillis = cal.getTime().getTime();
        // The raw offset excludes daylight saving and is given in minutes, so UTC+7 gives "420".
        String rawOffset =  String.valueOf(TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()));
        // The hash covers "deviceInfo/millis", exactly the two fields that precede it.
        return customPart + "/" + currentTimeMillis + "/" + Sha1Hasher.sha1(customPart + "/" + currentTimeMillis)  + "/" + rawOffset;
    }

    public static boolean isDarkTheme(Context contextUtils) {
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        // Any stored value other than exactly "dark", including a missing one, counts as not dark.
        String theme = settings.getString("themePref", "light");
        return theme.equals("dark");
    }

    public static boolean isShuffle(Context contextUtils) {
        SharedPreferences settings = contextUtils.getSharedPreferences("RadioVietNamOnline", 0);
        return  settings.getBoolean("Shuffle", false);
    }
}
