package com.garrolor.g_ignitionmobile.activity;

import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseAppCompatActivity;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.ControlSetting;
import com.garrolor.g_ignitionmobile.database.table.MonitorProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Activity for the monitor adjustment screen. It reads the stored monitor profile from the
 * database, decodes the colour temperature and gamma option lists, and fills the adjustment
 * value labels and their colours.
 */
public class MonitorAdjustmentActivity extends BaseAppCompatActivity {

    /**
     * Current adjustment values keyed by item name. This map and monitorMaxFixMap must hold every
     * key read in setMonitorValue, since a missing key makes intValue() throw
     * NullPointerException.
     */
    private HashMap<String, Integer> monitorValueMap;

    /** 機種最大値変換に対応した調整値情報Mapクラス */
    private HashMap<String, Integer> monitorMaxFixMap;

    /**
     * Colour temperature items: the flag-driven items first, then the numeric range.
     */
    private String[] colorTemperatureItem;

    /**
     * Combined gamma list, step items then extension items. setMonitorValue uses the stored GAMMA
     * value as an index into it.
     */
    private String[] gammaItem;

    private TextView textBrightness;

    private TextView textContrast;

    private TextView textColorTemperature;

    private TextView textSmartResolution;

    private TextView textSmartInsight;

    /** Saturation Enhancerの値表示用TextView */
    private TextView textSaturationEnhancer;

    private TextView textGamma;

    private TextView textHue;

    private TextView textSaturation;

    private TextView textRgbGainR;

    private TextView textRgbGainG;

    private TextView textRgbGainB;

    private TextView textBlackLevel;

    private TextView textBlurReduction;

    private TextView textContrastEnhancer;

    private TextView textOverdrive;

    /**
     * Per-item flag indexed by MonitorAdjustmentBean.setColorModeButtonItem; 1 shows the value in
     * white.
     */
    private int[] btnFlg;

    private MobileApplication mobileApplication;

    private SQLiteDbHelper mSQLiteDbHelper;

    /**
     * Start, end and step of the colour temperature range decoded from item "3b", in that order;
     * set by getColorTemperatureList.
     */
    private int[] temperatureSettingValue;

    /**
     * Saturation Enhancerの対応可否判断を行う.
     * モニタープロファイルより対応可否情報を取得する.
     * @return String 「5d」の値
     */
    private String getSaturationEnhancerUseFlg() {
        String hexProfile = getMonitorProfileDB();
        return splitProfile(hexProfile, "5d");
    }

    /**
     * 色温度のリストを取得する.
     * モニタープロファイルより各項目の値を取得する.
     * @return String[] 色温度リスト
     */
    private String[] getColorTemperatureList() {
        String tmpValue = "";

        String hexProfile = getMonitorProfileDB();
        String hexValue = splitProfile(hexProfile, "3b");

        //ステップ値1
        tmpValue = hexValue.substring(2, 4) + hexValue.substring(0, 2);
        // Each 16-bit value is stored low byte first, so the two byte pairs are swapped before
        // decoding: "a00f" becomes 0x0fa0 = 4000. The value needs at least 16 hex characters for
        // the four words read here.
        int tmpStepValue1 = (int) (long) Long.decode("0x" + tmpValue);

        //ステップ値2
        tmpValue = hexValue.substring(6, 8) + hexValue.substring(4, 6);
        int tmpStepValue2 = (int) (long) Long.decode("0x" + tmpValue);

        //ステップ値3
        tmpValue = hexValue.substring(10, 12) + hexValue.substring(8, 10);
        int tmpStepValue3 = (int) (long) Long.decode("0x" + tmpValue);

        //その他の設定＆上下限設定フラグ
        tmpValue = hexValue.substring(14, 16) + hexValue.substring(12, 14);
        // The flag word is byte-swapped the same way as the step values before it is decoded.
        List<String> colorTemperatureItemArrayOtherTmp = convertTemperatureOtherValue("0x" + tmpValue);

        temperatureSettingValue = new int[]{tmpStepValue1, tmpStepValue2, tmpStepValue3};

        //取得したステップ値を元に温度リストを作成
        List<String> tmpTemperatureList = new ArrayList<>();
        // Builds an inclusive range: start 10, end 20, step 5 gives "10", "15", "20". A start
        // above the end gives no numeric items, and a step of 0 with start <= end never ends.
        for (int i = tmpStepValue1; i <= tmpStepValue2; i += tmpStepValue3) {
            tmpTemperatureList.add(Integer.toString(i));
        }

        //その他の項目と結合
        List<String> listArray = new ArrayList<>();
        // Flag-driven items come before the numeric values. Index 0 therefore holds the first of
        // them when any bit is set, otherwise the lowest numeric value. temperatureListremoveUser
        // drops index 0 whatever it holds.
        listArray.addAll(colorTemperatureItemArrayOtherTmp);
        listArray.addAll(tmpTemperatureList);

        this.colorTemperatureItem = listArray.toArray(new String[0]);
        return this.colorTemperatureItem;
    }

    /**
     * 色温度のリストからリストのUser項目を削除する.
     * @return String[] 色温度リスト
     */
    private String[] temperatureListremoveUser(String[] strTemperatureItem) {

        // The copy into an ArrayList is needed because the Arrays.asList view does not support
        // remove. An empty input array makes remove(0) throw IndexOutOfBoundsException.
        List<String> list = new ArrayList<String>(Arrays.asList(strTemperatureItem));
        list.remove(0);
        String[] array = list.toArray(new String[0]);
        return array;
    }

    /**
     * 色温度のリストに表示させるその他の項目リストを表示順にソートする.
     * @return List<String> その他の設定＆上下限設定フラグの表示順ソート後の項目リスト
     * @param otherValueFlg 色温度のその他の設定＆上下限設定フラグ
     */
    private List<String> convertTemperatureOtherValue(String otherValueFlg) {
        // The value comes from two bytes, so only bits 0 to 15 can be set. Example: "0x0005" gives
        // binary "101", so flags 0 and 2 are set and items 0 and 2 of
        // COLOR_TEMPERATURE_OTHER_ITEM_ARRAY are picked.
        int decodeValue = (int) (long) Long.decode(otherValueFlg);
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        sb = sb.reverse();
        // Reversal puts bit i at string index i. Positions beyond the string length are the
        // high-order zeros that toBinaryString omits, and the loop below fills them with 0.
        String reversedValue = sb.toString();
        int[] flg = new int[16];
        for (int i = 0; i < flg.length; i++) {
            if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        //ビット位置によって色温度リストに表示が必要な項目を抽出する.
        List<String> list = new ArrayList<>();
        List<String> listSort = new ArrayList<>();
        ArrayList tmpList = new ArrayList();

        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                list.add(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_ARRAY[i]);
            }
        }

        //抽出した項目を規定順序に並び替える.
        for (int i = 0; i < list.size(); i++) {
            if (list.indexOf(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_SORT[i]) >= 0) {
                listSort.add(MonitorAdjustmentBean.COLOR_TEMPERATURE_OTHER_ITEM_SORT[i]);
            }
        }
        listSort.addAll(tmpList);

        return listSort;
    }

    /**
     * ガンマリストを取得する.
     * モニタープロファイルより各項目の値を取得する.
     * @return String[] ガンマリスト
     */
    private String[] getGammaList() {
        String hexProfile = getMonitorProfileDB();

        // プロファイルからガンマステップデータ「2a」と拡張データ「3f」の値を取得し
        // ステップデータ+拡張データで１つのガンマデータ表を作る.
        List<String> stepValue = convertGammaStepFlg(splitProfile(hexProfile, "2a"));
        List<String> exValue = convertGammaExtensionFlg(splitProfile(hexProfile, "3f"));
        // Step items go before extension items. The stored GAMMA value is an index into this
        // combined array, so changing the order changes which name each value shows.
        List<String> listArray = new ArrayList<>();
        listArray.addAll(stepValue);
        listArray.addAll(exValue);

        this.gammaItem = listArray.toArray(new String[0]);
        return this.gammaItem;
    }

    /**
     * モニタープロファイルを取得する.
     * 接続しているモニタープロファイルの取得.
     * @return String モニタープロファイル
     */
    private String getMonitorProfileDB() {
        String strTargetMonitorName = getTargetMonitorNameDB();
        String strProfile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = " SELECT    * ";
        table += " FROM " + "T_MONITOR_PROFILE" + " ";
        String where = MonitorProfile.Column.MONITOR.getColumnName();
        where += " = ? ";
        String and = " AND ";
        String andWhere = MonitorProfile.Column.PROFILE_TYPE.getColumnName();
        andWhere += " = 0 ";

        String sql = table + "WHERE " + where + and + andWhere;
        String[] params = { strTargetMonitorName };
        Cursor c = db.rawQuery(sql, params);
        // Only the first matching row is read, with the profile text in column 2. With no row the
        // result stays "".
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            strProfile = c.getString(2);
            c.close();
        }
        // Each lookup opens and closes the readable database itself, and the next call reopens it
        // through the helper.
        db.close();
        return strProfile;
    }

    /**
     * 制御対象モニタ名を取得する.
     * @return String モニタ名
     */
    private String getTargetMonitorNameDB() {
        String strProfile = "";
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        String table = " SELECT    * ";
        table += " FROM " + "T_MONITOR" + " ";
        String where = ControlSetting.Column.CONTROL_TARGET.getColumnName();
        where += " = 3 ";
        String sql = table + "WHERE " + where;
        Cursor c = db.rawQuery(sql, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // When column 1 holds 1, the whole name in column 2 is used. Otherwise only the part
            // before the first space is used, and a name with no space throws
            // StringIndexOutOfBoundsException.
            if (c.getInt(1) == 1) {
                strProfile = c.getString(2);
            } else {
                strProfile = c.getString(2);
                strProfile = strProfile.substring(0, strProfile.indexOf(" "));
            }
            c.close();
        }
        db.close();
        return strProfile;
    }

    /**
     * モニタープロファイルから指定された項目の値を取得する.
     * モニタープロファイルより各項目の値を取得する。
     * @return String 指定項目の値（HEX値）
     * @param targetFlg モニタープロファイルの取得したい項目Flg値
     * @param hexProfile モニタープロファイル
     */
    private String splitProfile(String hexProfile, String targetFlg) {

        String getValue = "";
        int i = 0;
        int j = 0;
        int dataLength = 0;
        //プロファイルから項目のFlgを取得
        List<String> listFlg = new ArrayList<>();
        //プロファイルから項目の値を取得
        List<String> listHexValue = new ArrayList<>();
        // プロファイルをカンマ毎に分割して
        String[] hexValue = hexProfile.split(",");
        // Each entry is a flag token, a length token and that many data tokens, so the loop
        // counter moves by length + 2 per entry while i walks the same tokens.
        String tmpHexValue = "";

        //分割された項目からFlgと値を判断（「ff」の項目では読み取り位置を進めない）
        for (int count = 0; count < hexValue.length; count += dataLength + 2) {
            if (!hexValue[i].equals("ff")) {
                listFlg.add(hexValue[i]);
                String strFlg = hexValue[i++];
                // The length token goes through Integer.parseInt, so it is read as decimal, not
                // hex. For "3b,3,a0,0f,01" the flag is "3b", the length is 3 and the value is
                // "a00f01": the data tokens are joined with no separator.
                dataLength = Integer.parseInt(hexValue[i]);
                int startIndex = i + 1;

                for (j = 0; j < dataLength; j++) {
                    if (j >= 1) {
                        tmpHexValue += hexValue[startIndex + j];
                    } else {
                        tmpHexValue = hexValue[startIndex + j];
                    }
                }
                listHexValue.add(tmpHexValue);

                i = startIndex + dataLength;
                // 指定のFlgと一致したら値を保持
                if (strFlg.equals(targetFlg)) {
                    // When a flag appears more than once, the last occurrence wins. A flag that
                    // never appears leaves the result "", and each caller then throws on its first
                    // substring or decode.
                    getValue = tmpHexValue;
                    tmpHexValue = getValue;
                }
            }
        }
        return getValue;
    }

    /**
     * ガンマのステップデータの値を変換する.
     * HEX値を2進数に変換し、立っているビットに対応する項目を抽出する.
     * @return List<String> 表示項目リスト
     * @param strStepValue ガンマステップデータのHEX値
     */
    private List<String> convertGammaStepFlg(String strStepValue) {
        //16進数→2進数に変換
        String tmpHexValue = strStepValue.substring(6, 8) + strStepValue.substring(4, 6) +
              strStepValue.substring(2, 4) + strStepValue.substring(0, 2);
        // The four bytes come least significant first and are reordered before decoding, so
        // "01000080" becomes 0x80000001. Long.decode is used because Integer.decode rejects values
        // of 0x80000000 and above. The cast to int keeps the bit pattern, so a negative result
        // still yields a full 32-character binary string.
        int decodeValue = (int) (long) Long.decode("0x" + tmpHexValue);
        // Reversed below for the same reason as in convertTemperatureOtherValue: bit i ends up at
        // string index i.
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        sb = sb.reverse();
        String reversedValue = sb.toString();

        //ビット位置によって表示が必要な項目を抽出
        int[] flg = new int[32];

        // Bit 31 is always cleared, so GAMMA_STEP_ITEM_ARRAY is never read past index 30. With
        // "01000080" only bit 0 survives and a single item is returned.
        for (int i = 0; i < 32; i++) {
            if (i == 31) {
                flg[i] = 0;
            } else if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        List<String> list = new ArrayList<>();
        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                list.add(MonitorAdjustmentBean.GAMMA_STEP_ITEM_ARRAY[i]);
            }
        }

        return list;
    }

    /**
     * ガンマの拡張データの値を変換する.
     * HEX値を2進数に変換し、立っているビットに対応する項目を抽出して規定順序に並び替える.
     * @return List<String> 表示項目リスト
     * @param strExValue ガンマ拡張データのHEX値
     */
    private List<String> convertGammaExtensionFlg(String strExValue) {
        //16進数→2進数に変換
        String tmpHexValue = strExValue.substring(6, 8) + strExValue.substring(4, 6) +
                strExValue.substring(2, 4) + strExValue.substring(0, 2);
        // Same byte reordering and Long.decode as the step data, but bit 31 is kept here, so
        // GAMMA_EXTENSION_ITEM_ARRAY can be indexed up to 31.
        int decodeValue = (int) (long) Long.decode("0x" + tmpHexValue);
        String binaryValue = Integer.toBinaryString(decodeValue);
        StringBuffer sb = new StringBuffer(binaryValue);
        sb = sb.reverse();
        String reversedValue = sb.toString();

        //ビット位置によって表示が必要な項目を抽出
        int[] flg = new int[32];

        for (int i = 0; i < 32; i++) {
            if (i < reversedValue.length() ) {
                flg[i] = Integer.parseInt(reversedValue.substring(i, i + 1));
            } else {
                flg[i] = 0;
            }
        }

        List<String> list = new ArrayList<>();
        List<String> listSort = new ArrayList<>();

        ArrayList tmpList = new ArrayList();
        for (int i = 0; i < flg.length; i++) {
            if (flg[i] == 1) {
                list.add(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_ARRAY[i]);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.indexOf(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_SORT[i]) >= 0) {
                listSort.add(MonitorAdjustmentBean.GAMMA_EXTENSION_ITEM_SORT[i]);
            }
        }
        listSort.addAll(tmpList);

        return listSort;
    }

    /**
     * モニタの現在値の表示.
     */
    private void setMonitorValue() {

        textBrightness =(TextView)findViewById(R.id.text_bright_val);
        // 明るさ
        // FS2735では明るさ専用の変換を行う
        if("FS2735".equals(mobileApplication.getAppDeviceManager().
                                 getMainDevice(3).getProductName())) {
            // Only a main device reporting this exact product name uses the brightness-specific
            // conversion; every other model goes through convertMonitorValue.
            textBrightness.setText
                    (
                            Integer.toString(AppUtils.convertMonitorValueVH399Brightness
                                    (
                                            monitorValueMap.get("BRIGHTNESS").intValue(),
                                            100,
                                            monitorMaxFixMap.get("BRIGHTNESS").intValue()
                                    )
                            )
                    );
        }
        else
        {
            textBrightness.setText
                    (
                            Integer.toString(AppUtils.convertMonitorValue
                                    (
                                         monitorValueMap.get("BRIGHTNESS").intValue(),
                                         100,
                                         monitorMaxFixMap.get("BRIGHTNESS").intValue()
                                    )
                            )
                    );
        }


        // btnFlg is indexed by the position setColorModeButtonItem returns for each key. A value
        // of 1 shows the item in white and anything else in grey; the same rule applies to every
        // item below.
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BRIGHTNESS")] == 1) {
            textBrightness.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBrightness.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // コントラスト
        textContrast = (TextView)findViewById(R.id.text_contrast_val);
        textContrast.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                     monitorValueMap.get("CONTRAST").intValue(),
                                     100,
                                     monitorMaxFixMap.get("CONTRAST").intValue()
                                )
                ));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST")] == 1) {
            textContrast.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textContrast.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // 色温度
        textColorTemperature = (TextView)findViewById(R.id.text_temperature_val);
        //データをテキスト項目にセットを求む
        textColorTemperature.setText(MonitorAdjustmentBean.getColorTemperatureValue(
                                monitorValueMap.get("COLOR_TEMPERATURE").intValue()));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("COLOR_TEMPERATURE")] == 1) {
            textColorTemperature.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textColorTemperature.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Smart Resolution
        textSmartResolution = (TextView)findViewById(R.id.text_smart_resolution_val);
        // データをテキスト項目にセットを求む
        textSmartResolution.setText(
                MonitorAdjustmentBean.getSmartResolutionValue(
                                       (monitorValueMap.get("SMART_RESOLUTION").intValue())));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_RESOLUTION")] == 1) {
            textSmartResolution.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSmartResolution.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Smart Insight
        textSmartInsight = (TextView)findViewById(R.id.text_smart_insight_val);
        // データをテキスト項目にセットを求む
        textSmartInsight.setText(MonitorAdjustmentBean.getSmartInsightValue(
                                         monitorValueMap.get("SMART_INSIGHT").intValue()));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SMART_INSIGHT")] == 1) {
            textSmartInsight.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSmartInsight.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Saturation Enhancer
        Button saturationEnhancerButton = (Button)findViewById(R.id.button_saturation_enhancer);
        ProgressBar saturationEnhancerProgress = (ProgressBar)findViewById(R.id.progress_saturation_enhancer);
        ImageView saturationEnhancerImage = (ImageView)findViewById(R.id.image_icon_saturation_enhancer);
        // Item "5d" is parsed as hex. Its binary string equals "1" only when the value is exactly
        // 1, so 0x00 or 0x03 both count as not flagged. If the item is missing from the profile,
        // the string is just "0x", which Integer.decode rejects with NumberFormatException.
        String saturationEnhancerFlg = Integer.toBinaryString
                                (
                                        Integer.decode("0x" + getSaturationEnhancerUseFlg())
                                );
        textSaturationEnhancer = (TextView)findViewById(R.id.text_saturation_enhancer_val);
        textSaturationEnhancer.setText
        (
                MonitorAdjustmentBean.getSaturationEnhancerValue
                (
                        (monitorValueMap.get
                                (

                                        "SATURATION_ENHANCER").intValue()
                        )
                )
        );
        // With Smart Insight at 0 and the "5d" flag set, the text set just above is replaced by
        // the text for 0, and the controls are greyed out and disabled whatever btnFlg holds.
        if(monitorValueMap.get("SMART_INSIGHT").intValue() == 0
           && saturationEnhancerFlg.equals("1"))
        {
            textSaturationEnhancer.setTextColor
            (
                    ContextCompat.getColor
                    (
                            this,
                            R.color.clr_MonitorAdjustmentActivity_808080_100
                    )
            );
            textSaturationEnhancer.setText(MonitorAdjustmentBean.getSaturationEnhancerValue(0));
            saturationEnhancerButton.setEnabled(false);
            saturationEnhancerProgress.setProgress(0);
            saturationEnhancerImage.setEnabled(false);
        }
        else
        {
            if(btnFlg[MonitorAdjustmentBean.setColorModeButtonItem
                      (

                              "SATURATION_ENHANCER")] == 1)
            {
                textSaturationEnhancer.setTextColor
                (
                        ContextCompat.getColor
                        (
                                this,
                                R.color.clr_MonitorAdjustmentActivity_FFFFFF_100
                        )
                );
                saturationEnhancerButton.setEnabled(true);
                saturationEnhancerProgress.setProgress(100);
                saturationEnhancerImage.setEnabled(true);
            }
            else
            {
                textSaturationEnhancer.setTextColor
                (
                        ContextCompat.getColor
                        (
                                this,
                                R.color.clr_MonitorAdjustmentActivity_808080_100
                        )
                );
                saturationEnhancerButton.setEnabled(false);
                saturationEnhancerProgress.setProgress(0);
            }
        }

        // Gamma
        textGamma = (TextView)findViewById(R.id.text_gamma_val);
        //データをテキスト項目にセットを求む
        String strGammaValue = "";

        //要素数が０でないなら、ガンマリストから再取得せず
        String[] gammaValueArray = this.gammaItem;
        // gammaItem must already be non-null; an empty array triggers a fresh read from the
        // profile. The GAMMA value is used directly as an index, so a value at or beyond the list
        // length throws ArrayIndexOutOfBoundsException.
        if(gammaValueArray.length != 0){
            strGammaValue  = gammaValueArray[monitorValueMap.get("GAMMA").intValue()];
        }else{
            gammaValueArray = getGammaList();
            strGammaValue = gammaValueArray[monitorValueMap.get("GAMMA").intValue()];
        }
        textGamma.setText(strGammaValue);

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("GAMMA")] == 1) {
            textGamma.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textGamma.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // 色相
        textHue = (TextView)findViewById(R.id.text_hue_val);
        // データをテキスト項目にセットを求む
        textHue.setText
        (
                Integer.toString
                (
                        AppUtils.convertDisplayValueForHueOrSaturation
                        (
                                AppUtils.convertMonitorValue
                                (
                                        monitorValueMap.get("HUE").intValue(),
                                        200,
                                        monitorMaxFixMap.get("HUE").intValue()

                                )
                        )
                )
        );
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("HUE")] == 1) {
            textHue.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textHue.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Saturation
        textSaturation = (TextView)findViewById(R.id.text_saturation_val);
        //データをテキスト項目にセットを求む
        textSaturation.setText
        (
                Integer.toString
                (
                        AppUtils.convertDisplayValueForHueOrSaturation
                        (
                                AppUtils.convertMonitorValue
                                (
                                       monitorValueMap.get("SATURATION").intValue(),
                                       200,
                                       monitorMaxFixMap.get("SATURATION").intValue()
                                  )
                        )
                )
        );

        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("SATURATION")] == 1) {
            textSaturation.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textSaturation.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // RGB Gain R/G/B
        textRgbGainR = (TextView)findViewById(R.id.text_rgb_gain_r);
        textRgbGainG = (TextView)findViewById(R.id.text_rgb_gain_g);
        textRgbGainB = (TextView)findViewById(R.id.text_rgb_gain_b);
        // データをテキスト項目にセットを求む
        textRgbGainR.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                        monitorValueMap.get("RGB_GAIN_R").intValue(),
                                        100,
                                        monitorMaxFixMap.get("RGB_GAIN_R").intValue()
                                 )
                ));

        textRgbGainG.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                       monitorValueMap.get("RGB_GAIN_G").intValue(),
                                       100,
                                       monitorMaxFixMap.get("RGB_GAIN_G").intValue()
                                 )
                ));

        textRgbGainB.setText(
                Integer.toString(AppUtils.convertMonitorValue(
                                       monitorValueMap.get("RGB_GAIN_B").intValue(),
                                       100,
                                       monitorMaxFixMap.get("RGB_GAIN_B").intValue()
                                 )
                ));

        // The R flag alone decides the colour of all three gain values; G and B have no check of
        // their own.
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("RGB_GAIN_R")] == 1) {
            textRgbGainR.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
            textRgbGainG.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
            textRgbGainB.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textRgbGainR.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
            textRgbGainG.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
            textRgbGainB.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Black Level
        textBlackLevel = (TextView)findViewById(R.id.text_black_level_val);
        // データをテキスト項目にセットを求む
        textBlackLevel.setText
        (
                Integer.toString
                (
                        AppUtils.convertMonitorValue
                        (
                                monitorValueMap.get("BLACK_LEVEL").intValue(),
                                100,
                                monitorMaxFixMap.get("BLACK_LEVEL").intValue()

                        )
                )
        );
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLACK_LEVEL")] == 1) {
            textBlackLevel.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBlackLevel.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        // Blur Reduction
        textBlurReduction = (TextView)findViewById(R.id.text_blur_reduction_val);
        // データをテキスト項目にセットを求む
        textBlurReduction.setText(MonitorAdjustmentBean.getBlurReductionValue(
                                          monitorValueMap.get("BLUR_REDUCTION").intValue()));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("BLUR_REDUCTION")] == 1) {
            textBlurReduction.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textBlurReduction.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Contrast Enhancer
        textContrastEnhancer = (TextView)findViewById(R.id.text_contrast_enhancer_val);
        // データをテキスト項目にセットを求む
        textContrastEnhancer.setText(MonitorAdjustmentBean.getContrastEnhancerValue(
                monitorValueMap.get("CONTRAST_ENHANCER").intValue()));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("CONTRAST_ENHANCER")] == 1) {
            textContrastEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textContrastEnhancer.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }

        //Overdrive
        textOverdrive = (TextView)findViewById(R.id.text_overdrive_val);
        // データをテキスト項目にセットを求む
        textOverdrive.setText(MonitorAdjustmentBean.getOverdriveValue(
                                      monitorValueMap.get("OVERDRIVE").intValue()));
        if (btnFlg[MonitorAdjustmentBean.setColorModeButtonItem("OVERDRIVE")] == 1) {
            textOverdrive.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_FFFFFF_100));
        } else {
            textOverdrive.setTextColor(ContextCompat.getColor(this, R.color.clr_MonitorAdjustmentActivity_808080_100));
        }
    }

}
