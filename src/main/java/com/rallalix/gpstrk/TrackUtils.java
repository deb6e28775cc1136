/*
 * Static helpers used across the tracker app. They cover image decoding, EXIF rotation, scaling
 * and framing, and turn seconds, meters, m/s and degrees into display strings in the units stored
 * in TrackManager's preferences. They convert between a point's sequence, a flat ordinal and a
 * (segment, point) pair over TrackManager's cached track, and check a bearer-token session against
 * the server. Many methods read shared state from the TrackManager singleton. The format methods
 * take a missing string that is returned for NaN input. The shared SimpleDateFormat fields are
 * prepared once by the static initializer.
 */
package com.rallalix.gpstrk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.rallalix.gpstrkmini_android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

class TrackUtils {
    /**
     * Delegates to the Maps utility library, which gives the initial bearing from p1 to p2 in
     * degrees clockwise from north, between -180 and 180.
     */
    static double headingBetween(LatLng p1, LatLng p2) {
        return com.google.maps.android.SphericalUtil.computeHeading(p1, p2);
    }

    /**
     * Shared formatters. All but isoFormat use the device's default time zone, and all but the two
     * day-of-week formats fix the US locale, so the digits and patterns stay the same on any
     * device.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Not final, because initDateFormats assigns this field and timeDayFormat, choosing the locale
     * that spells the day-of-week field E.
     */
    static SimpleDateFormat dateTimeDayFormat;
    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd  H:mm:ss", Locale.US);
    static final SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
    static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("H:mm", Locale.US);
    static SimpleDateFormat timeDayFormat;
    /**
     * The pattern ends in a literal Z, so the text is only correct because the static block
     * switches this formatter to UTC.
     */
    static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Static initializers run in textual order, so this block must stay below the isoFormat
        // declaration; placed above it, the setTimeZone call would meet a null field.
        initDateFormats();

        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * ログを出力する。
     *
     * @param str ログメッセージ
     */
    @SuppressWarnings("unused")
    static void logError(CharSequence str) {
        // Index 3 of the current thread's stack is used as the caller's frame, so calling logError
        // through another helper shifts which class and method get reported. The simple class name
        // is the text after the last dot, or the whole name when there is no dot.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stackTraces[3];
        String className = caller.getClassName();
        int pos = className.lastIndexOf('.');
        String simpleClassName = (pos >= 0) ? className.substring(pos + 1) : className;
        Log.e("gpstrk", String.format("[%s %s] %s", simpleClassName, caller.getMethodName(), str.toString()));
    }

    /**
     * ログを(出力しないで)無視する。
     *
     * @param str ログメッセージ
     */
    @SuppressWarnings("unused")
    static void discardMessage(CharSequence str) {

    }

    /**
     * Toastでメッセージを表示する。
     *
     * @param message 表示するメッセージ
     */
    static void showToast(final CharSequence message) {
        // The toast is created inside the posted runnable, which moves the work onto the thread of
        // manager.mainHandler, so callers on other threads can use this too; the application
        // context is the one shown with it.
        final TrackManager manager = TrackManager.getInstance();
        manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(manager.appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * アラートを表示する。
     *
     * @param ctx     Context
     * @param title   タイトル
     * @param message メッセージ
     */
    static void showAlert(Context ctx, CharSequence title, CharSequence message) {
        // Uses the app's AlertDialog style; the OK button has no listener, so pressing it only
        // dismisses the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx, R.style.AlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * 画像ファイルを縮小して読み込み、回転を補正してJPEG形式に変換して返す。
     *
     * @param imagePath    JPEGファイルのパス
     * @param resizeWidth  リサイズした横幅
     * @param resizeHeight リサイズした縦幅
     * @return バイト配列（画像を読めない場合はnull）
     */
    static byte[] loadRotatedJpeg(String imagePath, int resizeWidth, int resizeHeight) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size: with inJustDecodeBounds set, decodeFile
        // fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = 1;

        // The sample size comes from the height first, then is raised if the width still
        // overflows. Example: 4000x3000 into 1000x800 gives round(3000/800) = 4, and 4000/4 = 1000
        // is not over 1000, so 4 stays. An unreadable file leaves both sizes at -1, so
        // inSampleSize stays 1 and the second decode returns null.
        if (imageHeight > resizeHeight) {
            inSampleSize = Math.round((float) imageHeight / (float) resizeHeight);
        }

        if ((imageWidth / inSampleSize) > resizeWidth) {
            inSampleSize = Math.round((float) imageWidth / (float) resizeWidth);
        }

        options.inSampleSize = inSampleSize;
        // The second pass decodes the pixels at the reduced sample size.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // A missing or undecodable file gives no image.
        if (bitmap == null)
            return null;

        // 回転の復元
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // A missing orientation tag reads as -1 and falls to the default case; mirrored
            // orientations also map to 0 degrees, so only pure rotations are undone.
            int exif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            int degrees;
            discardMessage("exif=" + exif);
            switch (exif) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            if (degrees != 0) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // The rotated copy swaps width and height for 90 and 270 degrees; the filter flag
                // smooths the resampled pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }
        } catch (IOException e) {
            // An EXIF read failure is only logged; the decoded bitmap is still encoded without
            // rotation.
            logError("ExifInterface IOException" + e.toString());
        }

        // byte配列に変換
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes at quality 100, so the output is a fresh JPEG whose pixels are already
        // upright and which carries no orientation tag from the source.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * バイト配列のJPEGファイルを読み込んで、指定のサイズに縮小する。
     *
     * @param jpegBytes    JPEGバイト配列
     * @param resizeWidth  リサイズした横幅
     * @param resizeHeight リサイズした縦幅
     * @return バイト配列
     */
    static byte[] scaleJpegBytes(byte[] jpegBytes, int resizeWidth, int resizeHeight) {
        // Unlike loadRotatedJpeg, the whole image is decoded at full size before scaling, and
        // resizeWidth and resizeHeight must be non-zero because they divide.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The scale factor is the larger of the two integer ratios. Example: 4000x3000 into
        // 1000x1000 gives max(4, 3) = 4, so 1000x750. A smaller image keeps its size.
        int scale1 = width / resizeWidth;
        int scale2 = height / resizeHeight;
        if (scale1 < scale2) scale1 = scale2;
        if (scale1 < 1) scale1 = 1;
        // Dividing both sides by the same factor keeps the aspect ratio, up to integer truncation.
        bitmap = Bitmap.createScaledBitmap(bitmap, width / scale1, height / scale1, true);

        // byte配列に変換
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Drawableをその固有サイズのBitmapに変換する。
     *
     * @param drawable Drawable
     * @return Bitmap
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, so the drawable must report a positive
        // intrinsic width and height; setBounds then makes it fill the whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 画像に外枠をつける。
     */
    static Bitmap addBorder(Bitmap src, int border, int borderColor) {
        Bitmap result;
        // The destination rectangle is offset by border on each side. Example: a 100x50 source
        // with border 4 gives a 108x58 result, with the source drawn from (4,4) to (104,54).
        RectF rectF = new RectF(border, border, src.getWidth() + border, src.getHeight() + border);
        // border << 1 is twice the border width, one for each side; the source's bitmap config is
        // reused.
        result = Bitmap.createBitmap(src.getWidth() + (border << 1), src.getHeight() + (border << 1), src.getConfig());
        Canvas canvasResult = new Canvas(result);
        // Filling the whole canvas first and then drawing the source over it leaves the color
        // visible only in the frame.
        canvasResult.drawColor(borderColor);
        canvasResult.drawBitmap(src, null, rectF, null);
        return result;
    }

    /**
     * 総秒数から時間を取り出す。
     *
     * @param totalSeconds 総秒数
     */
    @SuppressWarnings("WeakerAccess")
    static int hoursOf(int totalSeconds) {
        // Example: 3725 seconds gives 1 hour, and minutesOf and secondsOf give 2 and 5. Hours do
        // not wrap at 24, and Java's truncating division gives negative parts for a negative
        // total.
        return totalSeconds / 3600;
    }

    static int minutesOf(int totalSeconds) {
        // Whole minutes are taken modulo 60 so that the part counted by hoursOf drops out; 3725 /
        // 60 = 62, and 62 % 60 = 2.
        return totalSeconds / 60 % 60;
    }

    /**
     * 総秒数から秒を取り出す。
     *
     * @param totalSeconds 総秒数
     */
    static int secondsOf(int totalSeconds) {
        return totalSeconds % 60;
    }

    /**
     * トラック内のPOIとポイントの総数を返す。
     *
     * @param trackId トラックID
     **/
    static int countPoisAndPoints(long trackId) {
        final TrackManager manager = TrackManager.getInstance();
        // Counter holds the running total because anonymous classes can only read effectively
        // final locals, not add to them.
        final Counter counter = new Counter();
        // The track's POIs are counted first, then the points of each of its segments through a
        // nested walk.
        manager.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
            @Override
            public boolean visit(Poi poi) {
                ++counter.count;
                return true;
            }
        });
        manager.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment segment) {
                manager.database.forEachPoint(segment.id, new TrackDatabase.PointVisitor() {
                    @Override
                    public boolean visit(TrackPoint point) {
                        ++counter.count;
                        return true;
                    }
                });
                return true;
            }
        });
        return counter.count;
    }

    static String baseUrl() {
        // The gpstrk.baseUrl system property overrides the default server root; paths such as
        // /session/user are appended directly, so the value needs no trailing slash.
        return System.getProperty("gpstrk.baseUrl", "https://tracker.example");
    }

    /** Dropbox's own hosts, or the one host the "gpstrk.dropboxHost" setting names. */
    static com.dropbox.core.DbxHost dropboxHost() {
        String host = System.getProperty("gpstrk.dropboxHost");
        // With the property set, that single host fills the API, content, web and notify roles of
        // DbxHost.
        return host == null ? com.dropbox.core.DbxHost.DEFAULT : new com.dropbox.core.DbxHost(host, host, host, host);
    }

    static void noOp() {

    }

    interface Callback {
        /**
         * Run by checkSession only after the server reply names a user.
         */
        void onComplete();
    }

    static void checkSession(final Context activity, final Callback callback) {
        final TrackManager manager = TrackManager.getInstance();
        // A missing or empty token ends in the sign-in toast, with no request and no call to
        // callback.
        final String token = manager.prefs.getString("ServerAccessToken", null);
        if (token != null && token.length() > 0) {
            // The progress dialog is dismissed in both the response and the error listener, so
            // either outcome closes it.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.show();
            String url = TrackUtils.baseUrl() + "/session/user";
            // A Volley GET with no body whose reply is parsed as a JSON object.
            com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    // A reply without username is treated as signed out: the stored token is
                    // cleared and the expiry set to NaN before the sign-in toast, and callback is
                    // not run.
                    if (!response.has("username")) {
                        SharedPreferences.Editor editor = manager.prefs.edit();
                        editor.putString("ServerAccessToken", null);
                        editor.putFloat("ServerExpiresAt", Float.NaN);
                        // commit writes synchronously, so the cleared values are stored before the
                        // toast is posted.
                        editor.commit();
                        // サインインされていない
                        showToast(manager.appContext.getString(R.string.NeedSignInToGPSTrkNet));
                    } else {
                        // optDouble yields NaN when expiresAt is absent, and NaN survives the cast
                        // to float, so a missing expiry is stored as NaN, as on sign-out.
                        double expiresAt = response.optDouble("expiresAt");
                        String userName = response.optString("username");
                        discardMessage(String.format("GET /session/user %s", response.toString()));
                        SharedPreferences.Editor editor = manager.prefs.edit();
                        editor.putString("ServerUserName", userName);
                        editor.putFloat("ServerExpiresAt", (float) expiresAt);
                        editor.commit();
                        // callback runs only after the user name and expiry are committed, so it
                        // can read them from prefs.
                        callback.onComplete();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    progressDialog.dismiss();
                    // A network or HTTP error keeps the stored token and shows a communication
                    // error; callback is not run.
                    showToast(manager.appContext.getString(R.string.CouldNotCommunicateWithGPSTrkNet));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };
            manager.requestQueue.add(request);
        } else {
            // サインインされていない
            showToast(manager.appContext.getString(R.string.NeedSignInToGPSTrkNet));
        }
    }

    /**
     * 文字列をXMLの実体参照などのエスケープを行う。
     *
     * @param str 文字列
     * @return エスケープされた文字列。
     */
    static String escapeXml(String str) {
        // "&" must be replaced first. Otherwise the ampersands of the entities added below would
        // be escaped again, turning "&lt;" into "&amp;lt;".
        str = str.replace("&", "&amp;");
        str = str.replace("<", "&lt;");
        str = str.replace(">", "&gt;");
        // Both quote characters are escaped, so the result fits inside attribute values delimited
        // by either one. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        str = str.replace("'", "&apos;");
        str = str.replace("\"", "&quot;");
        return str;
    }

    /**
     * ロケーションを別の書式に変換する。
     *
     * @param loc [Location]ロケーション。
     * @return [TrackPoint]トラックポイント。
     */
    static TrackPoint fromLocation(Location loc) {
        TrackPoint point = new TrackPoint();
        // Sequence and segmentId are set to 0 here; the Location carries neither.
        point.sequence = 0;
        point.segmentId = 0;
        // Location time is in milliseconds; integer division drops the fraction, leaving whole
        // seconds.
        point.timestamp = loc.getTime() / 1000;
        point.latitude = loc.getLatitude();
        point.longitude = loc.getLongitude();
        // Each optional field the Location lacks becomes NaN, which the format methods turn into
        // their missing text. Vertical accuracy is never read from the Location and is always NaN.
        point.altitude = loc.hasAltitude() ? loc.getAltitude() : Double.NaN;
        point.horizontalAccuracy = loc.hasAccuracy() ? loc.getAccuracy() : Double.NaN;
        point.verticalAccuracy = Double.NaN;
        point.speed = loc.hasSpeed() ? loc.getSpeed() : Double.NaN;
        point.course = loc.hasBearing() ? loc.getBearing() : Double.NaN;
        return point;
    }

    /**
     * 秒数をXMLの日時形式に変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    @SuppressWarnings("WeakerAccess")
    static String formatIso8601(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        String str;
        // Seconds are scaled to milliseconds and truncated to a long, so sub-millisecond parts are
        // lost; the output shows whole seconds in UTC.
        Date date = new Date((long) (time * 1000.0));
        str = isoFormat.format(date);
        return str;
    }

    /**
     * 時間を"H:MM:SS"形式の文字列に変換する。
     *
     * @param time 秒単位の時間。
     * @return "H:MM:SS"形式の文字列。
     */
    static String formatDuration(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        // The cast drops fractional seconds. Example: 3725.9 gives 3725, printed as 1:02:05; 90000
        // gives 25:00:00 because hours do not wrap.
        int totalSeconds = (int) time;
        int hours = hoursOf(totalSeconds);
        int minutes = minutesOf(totalSeconds);
        int seconds = secondsOf(totalSeconds);
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    static double parseIsoTime(String time) {
        try {
            if (time != null && time.length() > 0) {
                Calendar calendar = GregorianCalendar.getInstance();
                // Only an offset in the form +hh:mm or a Z suffix is handled; Z becomes +00:00 so
                // both cases share one path.
                String lexical = time.replace("Z", "+00:00"); // ISO8601 を "+00:00" 形式に
                try { //to remove a colon in the timezone as java doesn't understand it
                    // In the 25-character shape yyyy-MM-ddTHH:mm:ss+hh:mm, the offset's colon sits
                    // at index 22, and removing it leaves +hhmm for the Z pattern letter. Input
                    // shorter than 23 characters throws here and becomes a ParseException.
                    lexical = lexical.substring(0, 22) + lexical.substring(23);  //chop off colon
                } catch (IndexOutOfBoundsException e) {
                    throw new ParseException("Invalid length", 0);
                }
                // The offset in the text sets the zone, so the result does not depend on the
                // device's time zone.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(lexical);
                calendar.setTime(date);
                // The result is Unix seconds, keeping milliseconds as a fraction.
                return calendar.getTimeInMillis() / 1000.0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null, empty and unparsable input all end here as NaN, the value the format methods treat
        // as missing.
        return Double.NaN;
    }

    /**
     * 時間を時・分・秒の詳細表記の文字列に変換する。
     *
     * @param time 秒単位の時間。
     * @return 詳細表記の文字列。
     */
    static String formatDurationVerbose(double time, String missing) {
        // The Hour, Min and Sec resource strings act as format patterns for the numbers; zero
        // parts are left out and one space joins the parts present. Example: 3605 gives the hour
        // text and the second text with no minutes, and 0 gives the fixed text 0 sec.
        TrackManager manager = TrackManager.getInstance();
        StringBuilder temp = new StringBuilder();
        if (Double.isNaN(time)) {
            temp.append(missing);
        } else {
            int totalSeconds = (int) time;
            int hours = hoursOf(totalSeconds);
            int minutes = minutesOf(totalSeconds);
            int seconds = secondsOf(totalSeconds);
            // 時間
            if (hours > 0) {
                if (temp.length() > 0) temp.append(" ");
                temp.append(String.format(manager.appContext.getString(R.string.Hour), hours));
            }
            // 分
            if (minutes > 0) {
                if (temp.length() > 0) temp.append(" ");
                temp.append(String.format(manager.appContext.getString(R.string.Min), minutes));
            }
            // 秒
            if (seconds > 0) {
                if (temp.length() > 0) temp.append(" ");
                temp.append(String.format(manager.appContext.getString(R.string.Sec), seconds));
            } else if (temp.length() <= 0) {
                temp.append("0 sec");
            }
        }
        return temp.toString();
    }

    /**
     * 時間を"H:mm"形式の文字列に変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    static String formatHourMinute(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        String str;
        Date date = new Date((long) (time * 1000.0));
        // Uses the device's default time zone; hours run from 0 to 23 without a leading zero.
        str = shortTimeFormat.format(date);
        return str;
    }

/// 秒数を"YYYY/MM/DD"形式に変換する。

    /**
     * UNIX時刻（秒単位）を日付フォーマットに変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    static String formatDate(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        Date date = new Date((long) (time * 1000.0));
        // Date only, in the device's default time zone, so the day shown for one instant can
        // differ between zones.
        return TrackUtils.dateFormat.format(date);
    }

    static void initDateFormats() {
        // Only the day-of-week field E depends on the locale: Japanese day names when the default
        // language is ja, English ones otherwise. The static block calls this, and calling it
        // again rebuilds both formatters from the current default locale.
        if (Locale.getDefault().getLanguage().equals("ja")) {
            dateTimeDayFormat = new SimpleDateFormat("yyyy/MM/dd E  H:mm:ss", Locale.JAPANESE);
            timeDayFormat = new SimpleDateFormat("E  H:mm:ss", Locale.JAPANESE);
        } else {
            dateTimeDayFormat = new SimpleDateFormat("yyyy/MM/dd E  H:mm:ss", Locale.US);
            timeDayFormat = new SimpleDateFormat("E  H:mm:ss", Locale.US);
        }
    }

    /**
     * UNIX時刻（秒単位）を"yyyy/MM/dd H:mm:ss"形式に変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    @SuppressWarnings("WeakerAccess")
    static String formatDateTime(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        Date date = new Date((long) (time * 1000.0));
        // Two spaces separate the date from the 24-hour time, whose hour has no leading zero.
        return dateTimeFormat.format(date);
    }

    /**
     * 日付／時刻をファイル名形式に変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    @SuppressWarnings("WeakerAccess")
    static String formatFileStamp(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        Date date = new Date((long) (time * 1000.0));
        // Ten digits from two-digit year to minute, with no separators, so stamps within one
        // century sort in time order as text.
        return fileStampFormat.format(date);
    }

    static String buildFileName(Track track) {
        String name = "track";
        // There are four cases. A timestamp and a name give stamp_name, only a timestamp gives the
        // stamp, only a name gives the name as stored, and neither leaves the default track.
        if (Double.isNaN(track.timestamp) == false || (track.name != null && track.name.length() > 0)) {
            String modified = "";
            if (Double.isNaN(track.timestamp) == false) {
                modified = formatFileStamp(track.timestamp, "");
            }
            if (track.name != null && track.name.length() > 0) {
                if (modified.length() > 0) modified += "_";
                modified += track.name;
            }
            name = modified;
        }
        return name;
    }

    /**
     * 日付／時刻を曜日付きで表現する。日付が本日／昨日の場合は「本日」または「昨日」と表現する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    static String formatRelativeDay(double time, String missing) {
        TrackManager manager = TrackManager.getInstance();
        if (Double.isNaN(time)) return missing;
        String str;
        Date date = new Date((long) (time * 1000.0));
        // Today and yesterday are compared by year, month and day in the default time zone; adding
        // -1 to DATE lets Calendar roll back across month and year ends.
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Times today or yesterday get a localized Today or Yesterday label before the weekday and
        // time; anything else, future days included, gets the full date, weekday and time.
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                target.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                target.get(Calendar.DATE) == today.get(Calendar.DATE)) {
            str = String.format("%s %s", manager.appContext.getString(R.string.Today), TrackUtils.timeDayFormat.format(date));
        } else if (target.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                target.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
                target.get(Calendar.DATE) == yesterday.get(Calendar.DATE)) {
            str = String.format("%s %s", manager.appContext.getString(R.string.Yesterday), TrackUtils.timeDayFormat.format(date));
        } else {
            str = TrackUtils.dateTimeDayFormat.format(date);
        }
        return str;
    }

    /**
     * 時刻を"H:MM:SS"形式の文字列に変換する。
     *
     * @param time [double]UNIX時刻（秒）
     * @return 日時文字列
     */
    static String formatTimeOfDay(double time, String missing) {
        if (Double.isNaN(time)) return missing;
        String str;
        Date date = new Date((long) (time * 1000.0));
        str = TrackUtils.timeFormat.format(date);
        return str;
    }

    /**
     * 角度を整数値の度の形式に変換する。
     *
     * @param degree 角度（度）
     * @return 角度の文字列
     */
    static String formatDegrees(double degree, String missing) {
        if (Double.isNaN(degree)) return missing;
        // Adding 0.5 before the int cast rounds halves up for non-negative angles. Example: 359.6
        // gives 360°. For negative input the cast truncates toward zero, so -10.7 gives -10°.
        return ((int) (degree + 0.5)) + "°";
    }

/// 距離を表示する。

    /**
     * 距離を表示する。
     *
     * @param distance 距離（メートル）
     * @return 表示文字列
     */
    static FormattedValue formatDistanceShort(double distance, String missing) {
        TrackManager manager = TrackManager.getInstance();
        FormattedValue summary = new FormattedValue();
        // Reads the LengthUnit setting, default m. Both nm and m show whole meters, and ft shows
        // whole feet; an unknown unit leaves text and unit unset. Only text and unit are filled,
        // not value.
        String lengthUnit = manager.prefs.getString("LengthUnit", "m");
        switch (lengthUnit) {
            case "nm":
            case "m":
                if (Double.isNaN(distance)) {
                    summary.text = missing;
                } else {
                    summary.text = String.format("%d", (int) (distance + 0.5));
                }
                summary.unit = "m";
                break;
            case "ft":
                if (Double.isNaN(distance)) {
                    summary.text = missing;
                } else {
                    summary.text = String.format("%d", (int) (TrackUtils.metersToFeet(distance) + 0.5));
                }
                summary.unit = "ft";
                break;
        }
        return summary;
    }

    /**
     * 距離を表示する。
     *
     * @param distance 距離（メートル）
     * @return 表示文字列
     */
    static FormattedValue formatDistanceLong(double distance, String missing) {
        TrackManager manager = TrackManager.getInstance();
        FormattedValue summary = new FormattedValue();
        String lengthUnit = manager.prefs.getString("LengthUnit", "m");
        // Shows one decimal of the long unit for each setting. Example: 12345 m shows 12.3 km, 6.7
        // nm, or 7.7 mi under the ft setting. String.format uses the default locale, so the
        // decimal mark may be a comma.
        switch (lengthUnit) {
            case "m":
                if (Double.isNaN(distance)) {
                    summary.text = missing;
                } else {
                    summary.text = String.format("%.1f", distance / 1000);
                }
                summary.unit = "km";
                break;
            case "nm":
                if (Double.isNaN(distance)) {
                    summary.text = missing;
                } else {
                    summary.text = String.format("%.1f", TrackUtils.metersToNauticalMiles(distance));
                }
                summary.unit = "nm";
                break;
            case "ft":
                if (Double.isNaN(distance)) {
                    summary.text = missing;
                } else {
                    summary.text = String.format("%.1f", TrackUtils.metersToMiles(distance));
                }
                summary.unit = "mi";
                break;
        }
        return summary;
    }

    /**
     * 高度をテキストに変換する。
     *
     * @param altitude 高度（メートル）
     * @return 高度
     */
    static FormattedValue formatAltitude(double altitude, String missing) {
        TrackManager manager = TrackManager.getInstance();
        FormattedValue summary = new FormattedValue();
        // value carries the converted number for callers that compute with it, and text rounds it
        // half up to a whole number. Example: 100 m under the ft setting gives value 328.08 and
        // text 328.
        String altitudeUnit = manager.prefs.getString("AltitudeUnit", "m");
        switch (altitudeUnit) {
            case "m":
                if (Double.isNaN(altitude)) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    summary.value = altitude;
                    summary.text = String.format("%d", (int) (altitude + 0.5));
                }
                summary.unit = "m";
                break;
            case "ft":
                if (Double.isNaN(altitude)) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    summary.value = TrackUtils.metersToFeet(altitude);
                    summary.text = String.format("%d", (int) (summary.value + 0.5));
                }
                summary.unit = "ft";
                break;
        }
        return summary;
    }

    /**
     * 現在の速度単位に合わせた速度を表示する。
     *
     * @param speed メートル／秒単位の速度
     * @return 表示文字列
     */
    static FormattedValue formatSpeed(double speed, String missing) {
        TrackManager manager = TrackManager.getInstance();
        FormattedValue summary = new FormattedValue();
        String speedUnit = manager.prefs.getString("SpeedUnit", "km/h");
        // An unrecognised SpeedUnit setting returns the FormattedValue untouched.
        switch (speedUnit) {
            case "min/km":
                // 距離÷時間で速度をmin/kmに変換
                if (Double.isNaN(speed) || speed < 0.0001) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    // Example: 3 m/s gives 333.3 seconds per kilometer, value 5.56 minutes and
                    // text 5:33. The casts apply before / and %, so both parts are whole numbers.
                    double perKilometers = 1000.0 / speed;       // キロ毎の秒数
                    summary.value = perKilometers / 60.0;
                    summary.text = String.format("%d:%02d", (int) perKilometers / 60, (int) perKilometers % 60);
                }
                summary.unit = "min/km";
                break;
            case "min/mi": // 距離÷時間で速度をmin/miに変換
                if (Double.isNaN(speed) || speed < 0.0001) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    // metersToMiles of a speed in m/s gives miles per second, and its inverse is
                    // seconds per mile. Example: 3 m/s gives about 536.4 s, shown as 8:56.
                    double perMiles = 1.0 / TrackUtils.metersToMiles(speed);    // マイル毎の秒数
                    summary.value = perMiles / 60.0;
                    summary.text = String.format("%d:%02d", (int) perMiles / 60, (int) perMiles % 60);
                }
                summary.unit = "min/mi";
                break;
            case "km/h":
                if (Double.isNaN(speed)) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    // Meters per second times 3600 gives meters per hour, and dividing by 1000
                    // gives km/h; 3 m/s shows 10.8.
                    summary.value = 60.0 * 60.0 * speed / 1000.0;
                    summary.text = String.format("%.1f", summary.value);
                }
                summary.unit = "km/h";
                break;
            case "mph":
                if (Double.isNaN(speed)) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    // Converts the meters covered in an hour to miles; 3 m/s gives 10800 m, about
                    // 6.7 mph.
                    summary.value = TrackUtils.metersToMiles(60.0 * 60.0 * speed);
                    summary.text = String.format("%.1f", summary.value);
                }
                summary.unit = "mph";
                break;
            case "kts":
                if (Double.isNaN(speed)) {
                    summary.value = Double.NaN;
                    summary.text = missing;
                } else {
                    // Nautical miles covered in an hour equal knots; 3 m/s gives 10800/1852, shown
                    // as 5.8.
                    summary.value = TrackUtils.metersToNauticalMiles(60.0 * 60.0 * speed);
                    summary.text = String.format("%.1f", summary.value);
                }
                summary.unit = "kts";
                break;
        }
        return summary;
    }

    /**
     * 緯度を設定された座標単位（D／DM／DMS）の形式に変換する。
     *
     * @param lat 緯度。
     * @return 座標文字列。
     */
    static String formatLatitude(double lat, String missing) {
        if (Double.isNaN(lat)) return missing;
        String str = null;
        TrackManager manager = TrackManager.getInstance();
        double abs = Math.abs(lat);
        // The sign picks the hemisphere and the absolute value is formatted, so 0 counts as N. An
        // unknown CoordinateUnit setting leaves str null, and null is returned.
        String hemisphere = (0.0 <= lat) ? "N" : "S";
        switch (manager.prefs.getString("CoordinateUnit", "D")) {
            case "D":
                // Example: -12.5 shows 12.500000°S.
                str = String.format("%.6f°%s", abs, hemisphere);
                break;
            case "DM":
                Dms dm = Dms.toDegMinutes(abs);
                // Prints the degrees as an integer and the minutes with three decimals, taken from
                // the parts Dms.toDegMinutes returns.
                str = String.format("%d°%.3f′%s", (int) (dm.degrees), dm.minutes, hemisphere);
                break;
            case "DMS":
                Dms ms = Dms.toDegMinSec(abs);
                str = String.format("%d°%d′%.1f″%s", (int) ms.degrees, (int) ms.minutes, ms.seconds, hemisphere);
                break;
        }
        return str;
    }

    /**
     * 経度を設定された座標単位（D／DM／DMS）の形式に変換する。
     *
     * @param lon 経度。
     * @return 座標文字列。
     */
    static String formatLongitude(double lon, String missing) {
        if (Double.isNaN(lon)) return missing;
        String str = null;
        TrackManager manager = TrackManager.getInstance();
        double abs = Math.abs(lon);
        // Same scheme as formatLatitude, with E for zero and positive longitudes and W for
        // negative ones.
        String hemisphere = (0.0 <= lon) ? "E" : "W";
        switch (manager.prefs.getString("CoordinateUnit", "D")) {
            case "D":
                str = String.format("%.6f°%s", abs, hemisphere);
                break;
            case "DM":
                Dms dm = Dms.toDegMinutes(abs);
                str = String.format("%d°%.3f′%s", (int) (dm.degrees), dm.minutes, hemisphere);
                break;
            case "DMS":
                Dms ms = Dms.toDegMinSec(abs);
                str = String.format("%d°%d′%.1f″%s", (int) ms.degrees, (int) ms.minutes, ms.seconds, hemisphere);
                break;
        }
        return str;
    }

    static double metersToFeet(double meters) {
        // Feet in one meter.
        return meters * 3.28083990;
    }

    static double metersToMiles(double meters) {
        // Miles in one meter; formatSpeed also uses this factor to turn m/s into miles per second.
        return 0.000621371192 * meters;
    }

    static double metersToNauticalMiles(double meters) {
        // One nautical mile is defined as 1852 meters.
        return meters / 1852.0;
    }

    /**
     * Position of the point across all cached segments in segment order, or -1 if no point has
     * this sequence.
     */
    static int findPointOrdinal(long sequence) {
        final TrackManager manager = TrackManager.getInstance();
        // Counts every cached point before the match, so the cost grows with the point count.
        // Example: with segments of 3 and 5 points, a match at the third point of the second
        // segment returns 5.
        int ordinal = 0;
        for (Segment segment : manager.trackCache.segments) {
            for (TrackPoint point : segment.points) {
                if (sequence == point.sequence) {
                    return ordinal;
                }
                ++ordinal;
            }
        }
        return -1;
    }

    /**
     * Returns (segment index, point index) for the first point with this sequence, or null.
     */
    static IntPair findPointIndex(long sequence) {
        final TrackManager manager = TrackManager.getInstance();
        // The two counters give directly the position that indexOfOrdinal would derive from
        // findPointOrdinal's result.
        int segmentIndex = 0;
        for (Segment segment : manager.trackCache.segments) {
            int pointIndex = 0;
            for (TrackPoint point : segment.points) {
                if (sequence == point.sequence) {
                    return new IntPair(segmentIndex, pointIndex);
                }
                ++pointIndex;
            }
            ++segmentIndex;
        }
        return null;
    }

    static long pointIdAt(IntPair index) {
        final TrackManager manager = TrackManager.getInstance();
        Segment segment = manager.trackCache.segments.get(index.first);
        // Gives -1 when the segment entry or the point entry is null, the same value
        // findPointOrdinal uses for not found.
        if (segment != null) {
            TrackPoint point = segment.points.get(index.second);
            if (point != null) {
                return point.sequence;
            }
        }
        return -1;
    }

    static long pointIdAtOrdinal(int ordinal) {
        // Chains indexOfOrdinal and pointIdAt; an ordinal past the last cached point gives -1.
        IntPair index = indexOfOrdinal(ordinal);
        if (index != null) {
            return pointIdAt(index);
        }
        return -1;
    }

    /**
     * Same index rule as pointIdAt; a null segment entry gives null.
     */
    static TrackPoint pointAt(IntPair index) {
        final TrackManager manager = TrackManager.getInstance();
        Segment segment = manager.trackCache.segments.get(index.first);
        if (segment != null) {
            return segment.points.get(index.second);
        }
        return null;
    }

    static TrackPoint pointAtOrdinal(int ordinal) {
        // Null for an ordinal past the end; otherwise the point that pointAt returns.
        IntPair index = indexOfOrdinal(ordinal);
        if (index != null) {
            return pointAt(index);
        }
        return null;
    }

    static int totalPointCount() {
        final TrackManager manager = TrackManager.getInstance();
        int count = 0;
        for (Segment segment : manager.trackCache.segments) {
            // The sum of the cached segments' sizes, which is one more than the largest ordinal
            // indexOfOrdinal accepts.
            count += segment.points.size();
        }
        return count;
    }

    /**
     * Example: with segments of 3 and 5 points, (1, 2) gives 3 + 2 = 5.
     */
    static int flatIndexOf(IntPair index) {
        final TrackManager manager = TrackManager.getInstance();
        int flatIndex = 0;
        // Only segments before index.first are summed, and index.second is added as given, without
        // a check against its segment's size.
        for (int i = 0; i < index.first; i++) {
            Segment segment = manager.trackCache.segments.get(i);
            flatIndex += segment.points.size();
        }
        return flatIndex + index.second;
    }

    /**
     * Turns an ordinal over all cached points, counted in segment order, into (segment index,
     * point index). This is the inverse of flatIndexOf. Example: with segments of 3 and 5 points,
     * ordinal 5 gives (1, 2). An ordinal past the end gives null.
     */
    static IntPair indexOfOrdinal(int ordinal) {
        final TrackManager manager = TrackManager.getInstance();
        for (int segmentIndex = 0; segmentIndex < manager.trackCache.segments.size(); ++segmentIndex) {
            Segment segment = manager.trackCache.segments.get(segmentIndex);
            // Subtracting each segment's size walks the ordinal forward; empty segments are passed
            // over because no non-negative ordinal is below 0.
            if (ordinal < segment.points.size()) {
                return new IntPair(segmentIndex, ordinal);
            }
            ordinal -= segment.points.size();
        }
        return null;
    }

    static double parseDoubleOrNaN(String str) {
        try {
            // Null and empty text give NaN without an exception; Double.parseDouble also accepts
            // text such as NaN, Infinity and surrounding whitespace.
            if (str == null || str.length() <= 0) return Double.NaN;
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            // Malformed text goes through discardMessage, so the failure leaves no log and the
            // caller sees only NaN.
            TrackUtils.discardMessage("Cannot parse as double " + str);
            return Double.NaN;
        }
    }

    /**
     * 画像を正方形で中央切り抜きする。
     */
    static Bitmap centerCropSquare(Bitmap source, int size) {
        Bitmap cropped;
        int width = source.getWidth();
        int height = source.getHeight();
        // The square's side is the shorter edge, centered along the longer one. Example: 400x300
        // keeps x from 50 to 350 and all 300 rows, then scales the result to size by size.
        if (width < height) {
            cropped = Bitmap.createBitmap(source, 0, (height - width) / 2, width, width);
        } else {
            cropped = Bitmap.createBitmap(source, (width - height) / 2, 0, height, height);
        }
        return Bitmap.createScaledBitmap(cropped, size, size, true);
    }

    /**
     * 画像を縦横の長い方にフィットで縮小する。
     */
    static Bitmap scaleToFit(Bitmap source, int width, int height) {
        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();
        // Integer ratios, with the larger one winning. Example: 1000x600 into 300x300 gives max(3,
        // 2) = 3, so 333x200. An image already inside the box keeps its size.
        int ratioWidth = imageWidth / width;
        int ratioHeight = imageHeight / height;
        // Taking the maximum with 1 keeps images smaller than the box from being enlarged and
        // avoids dividing by zero.
        int ratio = Math.max(1, (ratioWidth < ratioHeight) ? ratioHeight : ratioWidth);
        return Bitmap.createScaledBitmap(source, imageWidth / ratio, imageHeight / ratio, true);
    }

    /**
     * dp単位の値をピクセルに変換する。
     */
    static float dpToPx(float dp) {
        TrackManager manager = TrackManager.getInstance();
        Resources resources = manager.appContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline, where one dp is one pixel. Example: at 480 dpi, 10 dp gives 30
        // px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * 値と単位を並べ、単位部分の文字サイズを変える。
     */
    static CharSequence styleUnitSpan(FormattedValue summary, float scale) {
        // Text and unit are joined by one space, and the span covers only the unit, from just past
        // that space to the end. Example: 12.3 and km give 12.3 km, with characters 5 to 7 scaled
        // by scale.
        String label = String.format("%s %s", summary.text, summary.unit);
        SpannableString span = new SpannableString(label);
        span.setSpan(new RelativeSizeSpan(scale), summary.text.length() + 1, label.length(), 0);
        return span;
    }
}
