/*
 * Static helpers that the app's screens call directly, sharing no state except the last accepted
 * click time. They scale monitor values, convert between hex strings, byte arrays and bitmaps, and
 * trim or split text on ASCII and full-width spaces. They also report the network type and read
 * app version data. writeErrorLog draws on the version, network and memory helpers to store a
 * crash record in the database, then always ends the process.
 */
package com.garrolor.g_ignitionmobile.common;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ErrorData;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * アプリ共通ユーティリティクラス
 */
public class AppUtils {
    /**
     * Time in milliseconds of the last click that oneClickEvent accepted; it starts at 0, so the
     * first call always passes.
     */
    private static long ClickTime;
    /**
     * Minimum gap in milliseconds between two accepted clicks.
     */
    private static final long standTime = 1000L;

    /**
     * Private so the class is used only through its static methods.
     */
    private AppUtils() {

    }

    /**
     * 数値変換を行う
     *
     * @param value   パラメータ値
     * @param ddcMax DDCの最大値
     * @param hdMax  HDの最大値
     * @return パラメータ値
     */
    public static int convertMonitorValue(int value, int ddcMax, int hdMax) {
        // Scales value from the 0..hdMax range to the 0..ddcMax range. With value 50, hdMax 100
        // and ddcMax 255: 50/100 = 0.5, times 255 = 127.5, cut down to 127. An hdMax of 0 makes
        // BigDecimal.divide throw ArithmeticException.
        BigDecimal ddc = new BigDecimal(value);
        BigDecimal hd = new BigDecimal(hdMax);
        BigDecimal ddcMaxB = new BigDecimal(ddcMax);
        // The quotient keeps 10 decimal places rounded up, so a ratio such as 1/3 becomes
        // 0.3333333334 before the multiply.
        ddc = ddc.divide(hd, 10, BigDecimal.ROUND_UP);
        ddcMaxB = ddc.multiply(ddcMaxB);
        // Rounding down at the end truncates the scaled result toward zero.
        ddcMaxB = ddcMaxB.setScale(0, BigDecimal.ROUND_DOWN);
        return ddcMaxB.intValue();
    }

    /**
     * Shifts the parameter up by one before scaling. With parameter 99, vhMaxValue 100 and
     * maxValue 255: (99+1)/100 × 255 = 255.
     */
    public static int convertMonitorValueVH399Brightness(int parameter, int maxValue, int vhMaxValue) {
        int returnValue = 0;

        returnValue = parameter + 1;

        return convertMonitorValue(returnValue, maxValue, vhMaxValue);
    }

    /**
     * ボタン連続押下の防止を行う
     *
     * @return true:クリック可能
     */
    public static boolean oneClickEvent() {

        // Any click within standTime of the last accepted one is refused. Refused clicks do not
        // move ClickTime, so the one-second window counts from the last accepted click.
        long nowClickTime = System.currentTimeMillis();

        // 最後にクリックした時間と現在の時間の差を利用する
        if ((nowClickTime - ClickTime) < (standTime)) {
            return false;
        }

        // Only accepted clicks update the shared timestamp. Every button that calls this shares
        // one window.
        ClickTime = nowClickTime;
        return true;
    }

    /**
     * アプリケーションバージョンコードを取得する<br>
     *
     * @param context コンテキスト
     * @return アプリケーションバージョンコード
     */
    public static int getAppVersionCode(Context context) {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the version code is a long; the int cast keeps only its low 32 bits.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Android9以上
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 取得できない場合は0を返す
        }
        return versionCode;
    }

    /**
     * アプリケーションバージョンネームを取得する<br>
     *
     * @param context コンテキスト
     * @return アプリケーションバージョンネーム
     */
    public static String getAppVersionName(Context context) {
        // Returned unchanged when the package lookup throws.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 指定桁数-文字列長分の'0'を左に詰める
     *
     * @param maxDigit 格納桁数
     * @param values   対象文字列
     * @return String
     */
    public static String zeroFillString(int maxDigit, String values) {
        // Left-pads with '0' until the length reaches maxDigit. With maxDigit 4, "7" becomes
        // "0007". A string already at or over maxDigit comes back unchanged.
        int valueSize = 0;

        String addString = values;

        valueSize = values.length();

        // A zero or negative count skips the loop.
        for (int i = 0; i < (maxDigit - valueSize); i++) {
            addString = "0" + addString;
        }

        return addString;

    }

    /**
     * Parses pairs of hex digits and stores them in reverse order. "0A0B" gives {0x0B, 0x0A}. With
     * odd length the last character is dropped, and a pair that is not hex throws
     * NumberFormatException.
     */
    public static byte[] asEndianByteArray(String values) {

        byte[] buffer = new byte[values.length() / 2];
        // Fills the array from its last index downward so the first pair ends up in the last byte.
        int cnt = buffer.length - 1;

        for (int i = 0; i < buffer.length; i++) {
            int optionNum = i * 2;
            buffer[cnt] = (byte) Integer.parseInt(values.substring
                    (optionNum, optionNum + 2), 16);
            --cnt;
        }

        return buffer;
    }

    /**
     * Same parsing as asEndianByteArray but keeps the input order: "0A0B" gives {0x0A, 0x0B}.
     */
    public static byte[] asByteArray(String values) {

        byte[] buffer = new byte[values.length() / 2];
        int cnt = 0;

        for (int i = 0; i < buffer.length; i++) {
            buffer[cnt] = (byte) Integer.parseInt(values.substring
                    (i * 2, (i * 2) + 2), 16);
            ++cnt;
        }

        return buffer;
    }

    /**
     * Writes each byte as two lowercase hex digits; masking with 0xff turns negative bytes into
     * 0..255.
     */
    public static String asHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // toHexString gives a single digit below 0x10, so a leading '0' keeps every byte two
            // characters wide.
            if (((int) buf[i] & 0xff) < 0x10) {
                strBuf.append("0");
            }
            strBuf.append(Integer.toHexString((int) buf[i] & 0xff));
        }
        return strBuf.toString();
    }

    /**
     * byte型配列をhex値文字列に変換して返す
     *
     * @param rawBytes byte型配列
     * @return 変換したhex値文字列
     */
    public static String byteToString(byte[] rawBytes) {
        // Character.forDigit with radix 16 yields lowercase digits. The shift-and-mask takes the
        // high nibble even for negative bytes: (byte)0xF3 gives "f3".
        StringBuilder buffer = new StringBuilder();
        for (byte rawByte : rawBytes) {
            buffer.append(Character.forDigit((rawByte >> 4) & 0xF, 16));
            buffer.append(Character.forDigit((rawByte & 0xF), 16));
        }
        return buffer.toString();
    }

    /**
     * byte型配列をhex値文字列に変換して返す
     *
     * @param rawBytes byte型配列
     * @return 変換したhex値文字列
     */
    public static String byteToStringComma(byte[] rawBytes) {

        // A comma follows every byte, including the last, so {0x0A, 0xFF} gives "0a,ff,".
        StringBuilder buffer = new StringBuilder();

        for (byte rawByte : rawBytes) {
            buffer.append(Character.forDigit((rawByte >> 4) & 0xF, 16));
            buffer.append(Character.forDigit((rawByte & 0xF), 16));
            buffer.append(',');
        }

        return buffer.toString();
    }

    /**
     * byte型配列をhex値文字列に変換して返す
     *
     * @param rawBytes byte型配列
     * @return 変換したhex値文字列
     */
    public static String byteToStringSpace(byte[] rawBytes) {

        // A space follows every byte, including the last: {0x0A, 0xFF} gives "0a ff ".
        StringBuilder buffer = new StringBuilder();

        for (byte rawByte : rawBytes) {
            buffer.append(Character.forDigit((rawByte >> 4) & 0xF, 16));
            buffer.append(Character.forDigit((rawByte & 0xF), 16));
            buffer.append(" ");
        }

        return buffer.toString();
    }

    /**
     * byte型配列をhex値文字列に変換して返す
     *
     * @param rawBytes byte型配列
     * @return 変換したhex値文字列
     */
    public static String byteToStringZero(byte[] rawBytes) {

        StringBuilder buffer = new StringBuilder();

        // A null array gives "0000" instead of throwing.
        if (rawBytes != null) {
            for (byte rawByte : rawBytes) {
                buffer.append(Character.forDigit((rawByte >> 4) & 0xF, 16));
                buffer.append(Character.forDigit((rawByte & 0xF), 16));
            }
        } else {
            buffer.append("0000");
        }

        return buffer.toString();
    }

    /**
     * 引数の数だけFFを生成
     *
     * @param num 数
     * @return String FF数分
     */
    public static String generatAllFF(int num) {

        // The loop runs from 0 to num inclusive, so it appends num + 1 pairs: num 2 gives "FFFFFF"
        // and num 0 gives "FF".
        String ff = "";

        for (int i = 0; num >= i; i++) {
            ff += "FF";
        }

        return ff;
    }

    /**
     * 現在時刻の取得を行う
     *
     * @return String ログ出力時刻
     */
    public static String getTime() {

        String time = null;
        // Gives wall-clock time with milliseconds, for example "14:05:09 037", in the default time
        // zone.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("HH:mm:ss SSS");

        // 現在の時刻を取得
        long timeInMillis = System.currentTimeMillis();
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(timeInMillis);

        // 現在時刻
        Date date = new Date(timeInMillis);
        time = simpledateformat.format(date);

        return time;
    }

    public static byte[] bmpToByteArray(Bitmap bmp) {
        // PNG is lossless, so the quality value 100 does not change the output.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    public static Bitmap byteArrayToBmp(byte[] data) {

        // Null input gives null. Data that BitmapFactory cannot decode also gives null.
        if (data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        }else{
            return null;
        }
    }

    /**
     * 引数＜param＞の文字列の前後にある空白文字を削除する
     * 全角スペース → \u3000
     * 半角スペース → \u0020
     *
     * @param param 対象文字列
     * @return 前後の空白を削除した文字列
     */
    public static String trimSpace(String param) {

        char[] value = param.toCharArray();
        int len = value.length;
        int st = 0;

        while ((st < len) && (value[st] <= ' ' || value[st] == '　')) {
            st++;
        }
        while ((st < len) && (value[len - 1] <= ' ' || value[len - 1] == '　')) {
            len--;
        }
        // Returns the same instance when nothing was trimmed, so no new string is allocated.
        return ((st > 0) || (len < value.length))
                ? param.substring(st, len) : param;
    }

    /**
     * 引数＜param＞の文字列を全角、半角スペースで分解する
     * 全角スペース → \u3000
     * 半角スペース → \u0020
     * 各種全角半角スペースでリスト分割する
     *
     * @param param 対象文字列
     * @return 各スペースでリストに分解した文字列
     */
    public static List<String> divideSpace(String param) {

        // Stays empty when no space is present. A one-word input such as "abc" therefore returns
        // an empty list, not ["abc"].
        List<String> collection = new ArrayList<String>();
        String[] regex = null;

        if (param.indexOf("\u3000") != -1) {
            Pattern pattern = Pattern.compile("\u3000");

            // マッチするパターンはすべてスペースにに置換する
            Matcher matcher = pattern.matcher(param);
            param = matcher.replaceAll(" ");
        }

        if (param.indexOf("\u0020") != -1) {
            // A limit of 0 drops trailing empty strings. Runs of spaces still give empty entries
            // in between: "a  b" gives [a, "", b].
            regex = param.split("\u0020", 0);
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // to or remove from it.
            collection = Arrays.asList(regex);
        }

        return collection;
    }

    /**
     * エラーログをDBに書き込み、プロセスを終了する
     *
     * @param tr      例外
     * @param context コンテキスト
     */
    public static void writeErrorLog(Throwable tr, Context context) {

        // Everything is gathered inside one try. If any step throws, no row is written, and the
        // finally block still ends the process.
        try {
            // 必要なデータを収集する
            SQLiteDbHelper dbHelper = SQLiteDbHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

            // 端末OSバージョン
            String osVersion = android.os.Build.VERSION.RELEASE;
            // アプリのバージョンコード
            int versionCode = getAppVersionCode(context);
            // アプリのバージョン名
            String versionName = getAppVersionName(context);
            // 登録されているモニタを取得
            StringBuilder sb = new StringBuilder();
            // Collects the distinct monitor values whose profile type is 1 and joins them with
            // commas, for example "A,B".
            sb.append(" SELECT DISTINCT ");
            sb.append(MonitorProfile.Column.MONITOR.getColumnName());
            sb.append(" FROM T_MONITOR_PROFILE ");
            sb.append("WHERE ");
            sb.append(MonitorProfile.Column.PROFILE_TYPE.getColumnName());
            sb.append(" = 1 ");
            Cursor cursor = db.rawQuery(sb.toString(), null);

            String monitorsString = "";
            int idx = 0;
            boolean isEof = cursor.moveToFirst();
            while (isEof) {
                // カンマ区切りで設定する
                if (idx != 0) {
                    monitorsString += ",";
                }
                monitorsString += cursor.getString(0);

                isEof = cursor.moveToNext();
                idx = idx + 1;
            }
            // 最大Mem
            Runtime runtime = Runtime.getRuntime();
            // Total memory is stored in bytes from /proc/meminfo, while used memory below is the
            // heap in use, in kilobytes.
            String maxMem = Long.toString(getTotalMemorySize());
            // 使用中Mem
            String allMem = Long.toString((runtime.totalMemory() - runtime.freeMemory()) / 1024);
            // ネットワーク
            NetworkStatus networkStatus = getNetworkStatus(context);
            // 残量
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Reads the sticky battery broadcast without registering a receiver; -1 means no level
            // was given.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // BluetoothAdapterのインスタンス取得
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String blueToothInfo = "";
            if (bluetoothAdapter.isEnabled()) {
                blueToothInfo = "ON";
            } else {
                blueToothInfo = "OFF";
            }
            // エラーログの文字列化
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            tr.printStackTrace(printWriter);
            printWriter.flush();
            // The full stack trace text is stored as the error column.
            String strfStackTrace = stringWriter.toString();

            // 各取得した値をDBに保存
            ContentValues values = new ContentValues();
            values.put(ErrorData.Column.OS_VERSION.getColumnName(), osVersion);
            values.put(ErrorData.Column.MAX_MEMORY.getColumnName(), maxMem);
            values.put(ErrorData.Column.USE_MEMORY.getColumnName(), allMem);
            values.put(ErrorData.Column.NETWORK_INFO.getColumnName(), networkStatus.toString());
            values.put(ErrorData.Column.BATTERY_INFO.getColumnName(), level);
            values.put(ErrorData.Column.BLUETOOTH_INFO.getColumnName(), blueToothInfo);
            values.put(ErrorData.Column.APP_VERSION_CODE.getColumnName(), versionCode);
            values.put(ErrorData.Column.APP_VERSION_NAME.getColumnName(), versionName);
            values.put(ErrorData.Column.MONITOR.getColumnName(), monitorsString);
            values.put(ErrorData.Column.ERROR.getColumnName(), strfStackTrace);

            // The row is inserted before the cursor and both database handles are closed.
            writableDatabase.insert(
                    ErrorData.TABLE_NAME,
                    null,
                    values);

            cursor.close();
            db.close();
            writableDatabase.close();
        } catch (Exception e) {
            // 記録に失敗しても終了処理は続行する
        } finally {
            // 終了処理
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs whether or not the log was saved. Callers never regain control, so they must do
            // nothing after this call.
            System.exit(10);
        }
    }

    /**
     * ネットワーク接続状態の確認を行う
     *
     * @param context コンテキスト
     * @return ネットワーク接続状態
     */
    public static NetworkStatus getNetworkStatus(Context context) {

        // The result stays OFF unless there is an active network that is connected and matches one
        // of the checked types.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStatus networkStatus = NetworkStatus.OFF;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            // 接続中の場合のみ判定する
            if (networkInfo.isConnected()) {
                // Android9以上
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    // From API 28 the transport is checked through NetworkCapabilities. Wi-Fi is
                    // tested first, so a network with both Wi-Fi and cellular transport reports
                    // WIFI.
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        if (networkCapabilities != null) {
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                networkStatus = NetworkStatus.WIFI;
                            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)) {
                                // The LTE subtype still comes from NetworkInfo; any other mobile
                                // subtype is reported as MOBILE.
                                if (networkInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_LTE) {
                                    // Network type is other than LTE
                                    networkStatus = NetworkStatus.MOBILE;
                                } else {
                                    // Network type is LTE
                                    networkStatus = NetworkStatus.LTE;
                                }

                            }
                        }
                    }
                } else {
                    // Below API 28 the legacy connection type decides. Types not listed, such as
                    // Ethernet, leave the result OFF.
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                            if (networkInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_LTE) {
                                // Network type is other than LTE
                                networkStatus = NetworkStatus.MOBILE;
                            } else {
                                // Network type is LTE
                                networkStatus = NetworkStatus.LTE;
                            }
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            networkStatus = NetworkStatus.WIFI;
                            break;
                        case ConnectivityManager.TYPE_WIMAX:
                            networkStatus = NetworkStatus.WIMAX;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return networkStatus;
    }

    /**
     * 最大のメモリサイズを取得する
     */
    private static long getTotalMemorySize() {
        // Stays 0 if reading fails or no MemTotal line is found.
        long returnValue = 0;

        try {
            // Runs "cat" to read the kernel memory summary and keeps reading until the MemTotal
            // line.
            Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            // メモリ情報を読む。
            String totalString;
            while ((totalString = bufferedReader.readLine()) != null) {
                if (totalString.contains("MemTotal:")) {
                    break;
                }
            }
            // A null line means the stream ended without a MemTotal entry.
            if (totalString != null) {
                // 単位KB→byteにして戻す
                returnValue = Long.parseLong(totalString.replaceAll("\\D+", "")) * 1024;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnValue;
    }


    /**
     * Bluetooth接続を確認する
     *
     * @return true:接続中 false:未接続
     */
    public static boolean checkBleConnect() {
        // BluetoothAdapterのインスタンス取得
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetoothが有効だったら
        return bluetoothAdapter.isEnabled();
    }

    /**
     * writeErrorLog stores the constant name, such as "WIFI", as the network column.
     */
    public enum NetworkStatus {
        OFF,
        MOBILE,
        WIFI,
        WIMAX,
        LTE
    }

    /**
     * ディスプレイ表示(0-200)から内部値の変換処理(-100-100)を行う(Hue、Saturation)
     *
     * @param param ディスプレイ表示値
     * @return 内部値
     */
    public static int convertDisplayValueForHueOrSaturation(int param) {
        // Maps the 0..200 display range onto -100..100: 0 becomes -100, 100 becomes 0 and 200
        // becomes 100. There is no clamping, so out-of-range input passes through shifted.
        int returnValue = 0;
        returnValue = param - 100;
        return returnValue;
    }

    /**
     * 入力値確認
     * nullの場合は空文字を返す
     * @param value 入力値
     * @return 出力値
     */
    public static String null2Blank(String value) {
        // Null becomes ""; any other value, including "", is returned as it is.
        String returnValue = "";
        if (value == null) {
            returnValue = "";
        } else {
            returnValue = value;
        }
        return returnValue;
    }
}
