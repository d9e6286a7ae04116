/*
 * Records crashes and uploads the stored error rows to a server. As a thread's uncaught-exception
 * handler, it writes each throwable to the local error log through AppUtils and then hands it to
 * the handler that was the default when this class loaded. SendBugReport reads the error table
 * into an id list and parallel maps keyed by row id, turns each row into a JSON object in one
 * shared array, and starts an HTTPS POST on a background task. The uploaded rows are deleted only
 * when the server replies with status 0 and lists their ids. All working state is static, so a
 * handler must be constructed before the static methods that need sContext are called.
 */
package com.garrolor.g_ignitionmobile.common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ErrorData;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static String TAG = CsUncaughtExceptionHandler.class.getSimpleName();

    /**
     * Captured when the class is initialised, before any instance exists, so it holds whichever
     * default handler was set before this one.
     */
    private final static Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Each constructor call overwrites this, so the last context passed wins; writeError and
     * SendBugReport both depend on it.
     */
    private static Context sContext = null;

    /**
     * Set in SendBugReport; selectErrorCount, selectError and deleteErrorData all assume it was
     * set first.
     */
    private static SQLiteDbHelper mSQLiteDbHelper = null;

    // 送信用
    private static JSONArray jsonErrorArray;
    /**
     * Output slot of convertJSONParameters: each call replaces it, and the caller appends the new
     * object to jsonErrorArray.
     */
    private static JSONObject jsonErrorObject;
    /**
     * Row ids in ascending ID order; every map below is keyed by these ids, so one id reads a
     * complete row across the maps.
     */
    private static List<Integer> idList;
    private static HashMap<Integer, String> osVersionMap;
    private static HashMap<Integer, String> maxMemoryMap;
    private static HashMap<Integer, String> userMemoryMap;
    private static HashMap<Integer, String> networkInfoMap;
    private static HashMap<Integer, Integer> batteryInfoMap;
    private static HashMap<Integer, String> bluetoothInfoMap;
    private static HashMap<Integer, Integer> versionCodeMap;
    private static HashMap<Integer, String> versionNameMap;
    private static HashMap<Integer, String> monitorMap;
    private static HashMap<Integer, String> errorMap;
    private static HashMap<Integer, String> generationDateMap;

    /**
     * Written by SendBugReport before the task starts and read by AsyncHttpRequest on its worker
     * thread.
     */
    private static String url;

    // ステータス
    public static int STATUS_SUCCESS = 0;
    /**
     * Compared with the "status" field of the server's reply in onPostExecute.
     */
    public static int STATUS_FAILURE = 1;

    public CsUncaughtExceptionHandler(Context context) {
        sContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The log is written before the previous handler gets control.
        writeError(e);
        sDefaultHandler.uncaughtException(thread, e);
    }

    /**
     * エラー書き込み
     */
    public static void writeError(Throwable e) {

        // Also used by onPostExecute to record its own parse failures.
        AppUtils.writeErrorLog(e, sContext);
    }

    /**
     * エラー情報をサーバへ送信
     */
    public static void SendBugReport(Activity activity) {
        // The cast requires the application class to be MobileApplication, which supplies the
        // mobile ID sent with every row.
        MobileApplication application = (MobileApplication)activity.getApplication();
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(sContext);
        // With zero rows nothing is read, built or sent.
        if (selectErrorCount() > 0) {
            // エラー情報取得
            selectError();

            // JSONにセット
            jsonErrorArray = new JSONArray();
            // Per-row values come from the maps, while OS name, model, mobile ID and locale are
            // the current device's values; ids 3 and 7 give a two-element array in that order.
            for (int i = 0; i < idList.size(); i++) {
                // JSON変換
                convertJSONParameters("Android",
                        osVersionMap.get(idList.get(i)), Build.MODEL, application.getMobileID(),
                        maxMemoryMap.get(idList.get(i)), userMemoryMap.get(idList.get(i)),
                        networkInfoMap.get(idList.get(i)), batteryInfoMap.get(idList.get(i)),
                        bluetoothInfoMap.get(idList.get(i)), Locale.getDefault().toString(),
                        idList.get(i), versionCodeMap.get(idList.get(i)),
                        versionNameMap.get(idList.get(i)), monitorMap.get(idList.get(i)),
                        errorMap.get(idList.get(i)), generationDateMap.get(idList.get(i))
                );
                jsonErrorArray.put(jsonErrorObject);
            }

            // エンドポイント取得
            url = activity.getResources().getString(R.string.str_url_error_data);
            // The builder is passed to execute, but doInBackground takes its address from the
            // static url field.
            Uri.Builder builder = new Uri.Builder();
            // 非同期通信
            new AsyncHttpRequest().execute(builder);
        }

    }

    /**
     * DBよりエラー件数取得
     */
    private static int selectErrorCount() {
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String sql = " SELECT COUNT(*) FROM " + ErrorData.TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);
        boolean mov = c.moveToFirst();
        int errorCnt = 0;
        // COUNT(*) yields one row, so the loop runs once; errorCnt stays 0 only if no row comes
        // back.
        while (mov) {
            errorCnt = c.getInt(0);
            mov = c.moveToNext();
        }
        c.close();
        db.close();

        return errorCnt;
    }

    /**
     * DBよりエラー情報取得
     */
    private static void selectError() {
        // Fresh collections on each call, so values from an earlier send are not mixed into this
        // one.
        idList = new ArrayList<Integer>();
        osVersionMap = new HashMap<Integer, String>();
        maxMemoryMap = new HashMap<Integer, String>();
        userMemoryMap = new HashMap<Integer, String>();
        networkInfoMap = new HashMap<Integer, String>();
        batteryInfoMap = new HashMap<Integer, Integer>();
        bluetoothInfoMap = new HashMap<Integer, String>();
        versionCodeMap = new HashMap<Integer, Integer>();
        versionNameMap = new HashMap<Integer, String>();
        monitorMap = new HashMap<Integer, String>();
        errorMap = new HashMap<Integer, String>();
        generationDateMap = new HashMap<Integer, String>();

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        // The reads below go by column position, so they rely on the table's column order with the
        // id at index 0 and the generation date at index 11.
        String sql = " SELECT * FROM " + ErrorData.TABLE_NAME
                + " ORDER BY " + ErrorData.Column.ID.getColumnName();
        Cursor c = db.rawQuery(sql, null);
        boolean mov = c.moveToFirst();
        while (mov) {
            idList.add(c.getInt(0));
            osVersionMap.put(c.getInt(0), c.getString(1)); // OSバージョン
            maxMemoryMap.put(c.getInt(0), c.getString(2)); // 最大メモリ
            userMemoryMap.put(c.getInt(0), c.getString(3)); // 空きメモリ
            networkInfoMap.put(c.getInt(0), c.getString(4)); // ネットワーク状況
            batteryInfoMap.put(c.getInt(0), c.getInt(5)); // バッテリー
            bluetoothInfoMap.put(c.getInt(0), c.getString(6)); // Bluetooth
            versionCodeMap.put(c.getInt(0), c.getInt(7)); // アプリバージョンコード
            versionNameMap.put(c.getInt(0), c.getString(8)); // アプリバージョン名
            monitorMap.put(c.getInt(0), c.getString(9)); // モニタ情報
            errorMap.put(c.getInt(0), c.getString(10)); // エラー内容
            generationDateMap.put(c.getInt(0), c.getString(11)); // 発生日時
            mov = c.moveToNext();
        }
        c.close();
        db.close();
    }

    /**
     * JSON変換
     */
    private static void convertJSONParameters(String deviceOS, String osVersion, String phoneModel,
                                              String mobileId, String maxMemory, String userMemory,
                                              String networkInfo, int batteryInfo, String bluetoothInfo, String language,
                                              int id, int appVersionCode, String appVersionName, String monitor,
                                              String error, String generationDate) {


        try {
            // The keys set here are the field names the server receives for each error row.
            jsonErrorObject = new JSONObject();
            jsonErrorObject.put("os", deviceOS);
            jsonErrorObject.put("os_version", osVersion);
            jsonErrorObject.put("phone_model", phoneModel);
            jsonErrorObject.put("mobile_id", mobileId);
            jsonErrorObject.put("max_memory", maxMemory);
            jsonErrorObject.put("use_memory", userMemory);
            jsonErrorObject.put("network_info", networkInfo);
            jsonErrorObject.put("battery_info", batteryInfo);
            jsonErrorObject.put("bluetooth_info", bluetoothInfo);
            jsonErrorObject.put("language", language);
            jsonErrorObject.put("id", id);
            jsonErrorObject.put("app_version_code", appVersionCode);
            jsonErrorObject.put("app_version_name", appVersionName);
            jsonErrorObject.put("monitor", monitor);
            jsonErrorObject.put("error", error);
            jsonErrorObject.put("generation_date", generationDate);
        } catch (JSONException e) {

        }
    }

    /**
     * エラーデータ削除
     */
    private static void deleteErrorData(int deleteId) {
        // Opens and closes a writable database for each id; the integer id is concatenated into
        // the WHERE clause.
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        // 削除
        db.delete(ErrorData.TABLE_NAME,
                ErrorData.Column.ID.getColumnName() + " = " + deleteId, null);
        db.close();
    }

    /**
     * 非同期通信
     */
    public static class AsyncHttpRequest extends AsyncTask<Uri.Builder, Void, String> {

        /**
         * Stays null unless the server answered HTTP 200; it becomes the argument of
         * onPostExecute.
         */
        private String jsonValue;

        @Override
        protected String doInBackground(Uri.Builder... params) {

            HttpsURLConnection urlConnection = null;
            try {
                // 接続先のURLからHttpUrlConnection(未接続)のインスタンスを生成
                URL url = new URL(CsUncaughtExceptionHandler.url);
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");          // メソッド指定
                urlConnection.setDoInput(true);                  // レスポンスボディを受信する設定
                urlConnection.setDoOutput(true);                 // リクエストボディを送信する設定
                urlConnection.setRequestProperty( "X-Requested-With", "xmlHttpRequest");        // ヘッダーの設定(X-Requested-With)
                urlConnection.setRequestProperty( "Content-Type", "application/json; charset=UTF-8");

                // ソケットまでのコネクションを作る
                urlConnection.connect();

                // データを送る(JSONセット)
                JSONObject jsonParam = new JSONObject();
                try {
                    // The request body is an object with "call_methode" set to "setErrorData" and
                    // "data_list" holding every row built by SendBugReport.
                    jsonParam.put("call_methode", "setErrorData");
                    jsonParam.put("data_list", jsonErrorArray);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException:" + e);
                }

                // エラーデータ送信
                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                // Encoded as UTF-8 to match the Content-Type header.
                printout.write(jsonParam.toString().getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // レスポンス受信
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    // Stringに変換
                    StringBuffer stringBuffer = new StringBuffer();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        stringBuffer.append(line);
                    }
                    this.jsonValue = stringBuffer.toString();
                }
            } catch (Exception e) {
                // Any failure returns null, which makes onPostExecute keep all rows for a later
                // send.
                this.jsonValue = null;
            } finally {
                if (urlConnection != null) {
                    // Runs on success and on failure, releasing the connection either way.
                    urlConnection.disconnect();
                }
            }

            return this.jsonValue;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject jsonObject;
            int listLength;
            String statusValue;
            String[] idArray;

            try {
                // A null or empty reply deletes nothing, so the rows stay queued.
                if (result != null && !result.equals("")) {
                    jsonObject = new JSONObject(result);
                    listLength = jsonObject.length();
                    for (int i = 0; i < listLength; i++) {
                        if (jsonObject.getString("status") != null) {
                            statusValue = jsonObject.getString("status");
                            // 登録成功
                            if (Integer.parseInt(statusValue) == CsUncaughtExceptionHandler.STATUS_SUCCESS) {
                                // エラー情報削除
                                idArray = jsonObject.getString("id").split(",", 0);
                                for (i = 0; i < idArray.length; i++) {
                                    deleteErrorData(Integer.parseInt(idArray[i]));
                                }
                            } else {
                                // 登録失敗で何もしない、次回に処理
                                if (Integer.parseInt(statusValue) == CsUncaughtExceptionHandler.STATUS_FAILURE) {
                                }
                            }
                        }
                    }
                }
            } catch(JSONException e) {
                // Parse failures go to the local error log instead of being rethrown on the main
                // thread.
                Log.e(TAG, "JSONException : " + e);
                // 内部エラーログ書き込み
                writeError(e);
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e);
                // 内部エラーログ書き込み
                writeError(e);
            }
        }
    }
}
