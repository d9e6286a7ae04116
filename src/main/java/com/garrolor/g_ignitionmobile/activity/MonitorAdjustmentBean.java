/*
 * Holds the constants and pure static lookups for the monitor adjustment screen. String keys name
 * each setting, and the switches below map one key to a usage ID, a page ID and a control index,
 * so the same key drives all three lookups. Label arrays and the text helpers turn a raw setting
 * index into display text. setColorTemperatureValue packs a temperature into two bytes, low byte
 * first. No state is kept, so calls need no order.
 */
package com.garrolor.g_ignitionmobile.activity;

/**
 * モニター調整画面の定数クラス
 */
public class MonitorAdjustmentBean {
    public static final int SLIDER_LIMIT_100 = 100;
    public static final int SLIDER_LIMIT_200 = 200;

    //    color_temperature : カラーテンペラチャの直接指定か、USER1か、sRGBか
    public static final String COLOR_TEMPERATURE = "COLOR_TEMPERATURE";
    //    current_color_mode : 選択中のカラーモード
    public static final String CURRENT_COLOR_MODE = "CURRENT_COLOR_MODE";
    //    brightness : 輝度
    public static final String BRIGHTNESS = "BRIGHTNESS";
    //    contrast : コントラスト
    public static final String CONTRAST = "CONTRAST";
    //    rgb_gain_r : RGB Gain
    public static final String RGB_GAIN_R = "RGB_GAIN_R";
    public static final String RGB_GAIN_G = "RGB_GAIN_G";
    public static final String RGB_GAIN_B = "RGB_GAIN_B";
    //    gamma : ガンマ
    public static final String GAMMA = "GAMMA";
    //    saturation : 色の鮮やかさ
    public static final String SATURATION = "SATURATION";
    //    hue : 色のバランス
    public static final String HUE = "HUE";
    /**
     * Like the keys above, each value equals its own name; as compile-time constants they can
     * serve as case labels in the switches below, which match a caller's string by equals.
     */
    public static final String SMART_RESOLUTION = "SMART_RESOLUTION";
    public static final String SMART_INSIGHT = "SMART_INSIGHT";
    public static final String BLUR_REDUCTION = "BLUR_REDUCTION";
    public static final String CONTRAST_ENHANCER = "CONTRAST_ENHANCER";
    //    black_level : 黒レベル
    public static final String BLACK_LEVEL = "BLACK_LEVEL";
    public static final String OVERDRIVE = "OVERDRIVE";

    //      GetPageData リクエストフラグ
    public static final String COLOR_TEMPERATURE_TAG = "3b";

    /**
     * SAVE and RESET are action keys rather than adjustable values: they have usage and page IDs
     * but no label array or text helper.
     */
    public static final String SAVE = "SAVE";
    public static final String RESET = "RESET";
    public static final String SATURATION_ENHANCER = "SATURATION_ENHANCER";
    /**
     * Option labels indexed by raw setting value; in this and the next five arrays index 0 is
     * "Off", and entries 0 to 5 here match what getSmartResolutionValue and getSmartInsightValue
     * return.
     */
    public static final String SMART_RESOLUTION_ITEM_ARRAY[] =
            {"Off", "1", "2", "3", "4", "5"};
    public static final String SMART_INSIGHT_ITEM_ARRAY[] =
            {"Off", "1", "2", "3", "4", "5"};
    public static final String SATURATION_ENHANCER_ITEM_ARRAY[] =
            {"Off", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    public static final String BLUR_REDUCTION_ITEM_ARRAY[] =
            {"Off", "On"};
    /**
     * Same order as getContrastEnhancerValue and getOverdriveValue: 1 is "Standard" and 2 is
     * "Enhanced".
     */
    public static final String CONTRAST_ENHANCER_ITEM_ARRAY[] =
            {"Off", "Standard", "Enhanced"};
    public static final String OVERDRIVE_ITEM_ARRAY[] =
            {"Off", "Standard", "Enhanced"};
    /**
     * Index is the raw gamma step: 0 gives "1.4" and each step adds 0.1, up to "3.0" at 16. Empty
     * strings hold codes that have no label, so "Standard" and "Fixed" keep their positions.
     */
    public static final String GAMMA_STEP_ITEM_ARRAY[] =
            {"1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.0", "2.1",
                    "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.9",
                    "3.0", "", "", "", "", "", "", "", "", "", "",
                    "", "", "Standard", "", "Fixed"};
    //    GetPageData リクエストフラグ
    public static final String SATURATION_ENHANCER_USE_FLG_TAG = "5d";
    //      GetCRTSetting リクエストフラグ
    public static final String GAMMA_STEP_TAG = "2a";
    /**
     * Indexed by raw code like the gamma steps: index 0 is "Power1" and 3 is "DICOM", and blank
     * entries keep the labels after them at fixed positions.
     */
    public static final String GAMMA_EXTENSION_ITEM_ARRAY[] =
            {"Power1", "Power2", "Power3", "DICOM", "オリジナル1",
                    "オリジナル2", "オリジナル3", "オリジナル4", "FPS1", "FPS2", "FPS3", "RTS", "FPS", "", ""
                    , "", "Adobe®RGB", "sRGB", "EBU", "REC709", "REC1886", "SMPTE-C", "DCI", "Paper", "REC2020"
                    , "Power", "", "", "", "", "", ""};
    //    リストソートに利用
    public static final String[] GAMMA_EXTENSION_ITEM_SORT = {
            "FPS", "RTS", "Power", "sRGB", "Paper",
    };
    public static final String GAMMA_EXTENSION_TAG = "3f";
    /**
     * Index 0 is "Native", and "User" and "Standard" take the last two positions after the blank
     * run; the sort list below spells "User" and "Native" exactly as here.
     */
    public static final String COLOR_TEMPERATURE_OTHER_ITEM_ARRAY[] =
            {"Native", "Adobe®RGB", "sRGB", "EBU", "REC709", "REC1886"
                    , "SMPTE-C", "DCI", "REC2020", "", "", "", "", "", "User", "Standard"};
    //    リストソートに利用
    public static final String[] COLOR_TEMPERATURE_OTHER_ITEM_SORT = {
            "User", "Native",
    };

    //    各項目のUsage ID
    public static short getUsageID(String settingItem) {
        // Starts at 0 and keeps it for any key without a case, so 0 means no usage ID. A null key
        // throws NullPointerException, as any String switch does. Example: CONTRAST gives 0x12,
        // which is 18.
        short id = 0x00;
        switch (settingItem) {
            case SMART_RESOLUTION:
                id = 0xAA;
                break;
            case SMART_INSIGHT:
                id = 0xAD;
                break;
            case SATURATION_ENHANCER:
                id = 0x5C;
                break;
            case BLUR_REDUCTION:
                id = 0xED;
                break;
            case CONTRAST_ENHANCER:
                id = (short) 0xE0;
                break;
            case OVERDRIVE:
                id = 0x4A;
                break;
            case BRIGHTNESS:
                id = 0x10;
                break;
            case CONTRAST:
                id = 0x12;
                break;
            case RGB_GAIN_R:
                id = 0x16;
                break;
            case RGB_GAIN_G:
                id = 0x18;
                break;
            case RGB_GAIN_B:
                id = 0x1A;
                break;
            case GAMMA:
                id = 0x46;
                break;
            case SATURATION:
                id = (short) 0xB3;
                break;
            case HUE:
                id = (short) 0xB4;
                break;
            case COLOR_TEMPERATURE:
                id = (short) 0xDF;
                break;
            case BLACK_LEVEL:
                id = 0x74;
                break;
            case SAVE:
                id = (short) 0xA0;
                break;
            case RESET:
                id = (short) 0xA1;
                break;
            default:
                id = 0x00;
                break;
        }
        return id;
    }

    //    各項目のページID
    public static short getPageID(String settingItem) {
        // Only three page values occur: 0x82 (130) for brightness, contrast and the RGB gains;
        // 0xFF00 for saturation, hue and black level; 0xFF01 for every other key with a case.
        // Unknown keys give 0.
        short id = 0x00;
        switch (settingItem) {
            case SMART_RESOLUTION:
                // 0xFF01 does not fit a signed short, so the cast wraps it to -255, and 0xFF00
                // becomes -256. The 16 bits are kept, so masking with 0xFFFF gives 65281 back.
                id = (short) 0xFF01;
                break;
            case SMART_INSIGHT:
                id = (short) 0xFF01;
                break;
            case SATURATION_ENHANCER:
                id = (short) 0xFF01;
                break;
            case BLUR_REDUCTION:
                id = (short) 0xFF01;
                break;
            case CONTRAST_ENHANCER:
                id = (short) 0xFF01;
                break;
            case OVERDRIVE:
                id = (short) 0xFF01;
                break;
            case BRIGHTNESS:
                id = (short) 0x82;
                break;
            case CONTRAST:
                id = (short) 0x82;
                break;
            case RGB_GAIN_R:
                id = (short) 0x82;
                break;
            case RGB_GAIN_G:
                id = (short) 0x82;
                break;
            case RGB_GAIN_B:
                id = (short) 0x82;
                break;
            case GAMMA:
                id = (short) 0xFF01;
                break;
            case SATURATION:
                id = (short) 0xFF00;
                break;
            case HUE:
                id = (short) 0xFF00;
                break;
            case COLOR_TEMPERATURE:
                id = (short) 0xFF01;
                break;
            case BLACK_LEVEL:
                id = (short) 0xFF00;
                break;
            case SAVE:
                id = (short) 0xFF01;
                break;
            case RESET:
                id = (short) 0xFF01;
                break;
            default:
                id = 0x00;
                break;
        }
        return id;
    }

    //    色温テキスト(Native:0,User:-3)
    public static String getColorTemperatureValue(int index) {
        // Any value other than the two sentinels is printed in decimal: 6500 gives "6500", and a
        // negative code such as -1 gives "-1".
        String resultValue;
        switch (index) {
            case 0:
                //    Native
                resultValue = "Native";
                break;
            case -3:
                //    User
                resultValue = "User";
                break;

            default:
                //    色温度
                resultValue = Integer.toString(index);
                break;
        }

        return resultValue;
    }

    //    色温度選択肢 item の値を返す
    public static String getColorTemperatureDialogValue(int currentSelectedColorMode, int item, int[] colorTemperatureArray) {
        // Maps a dialog row to its label. colorTemperatureArray[0] is the first temperature and
        // [2] the step; [1] is not read. In mode 1, rows 0 and 1 are "User" and "Native" and
        // temperatures start at row 2. In any other mode, row 0 is "Native" and temperatures start
        // at row 1. Example with {4000, _, 500} and row 3: mode 1 gives 4000+500*1 = "4500", and
        // another mode gives 4000+500*2 = "5000".
        String resultString;
        switch (item) {
            case 0:
                //                User
                //                Native
                resultString = ((currentSelectedColorMode == 1) ? "User" : "Native");
                break;
            // Outside mode 1, item - 1 is 0, so row 1 is the first temperature,
            // colorTemperatureArray[0]. Any numeric row needs the array to hold at least three
            // elements.
            case 1:
                //                Native
                //                current(user)
                resultString = ((currentSelectedColorMode == 1) ? "Native"
                        : Integer.toString(colorTemperatureArray[0] +
                        colorTemperatureArray[2] * (item - 1)));
                break;
            // Rows past 1 and negative rows land here. A negative row gives a temperature below
            // the start: row -1 outside mode 1 gives the start minus two steps.
            default:
                //                current
                //                current(user)
                resultString = ((currentSelectedColorMode == 1) ?
                        Integer.toString(colorTemperatureArray[0] +
                                colorTemperatureArray[2] * (item - 2)) : Integer.toString(colorTemperatureArray[0] +
                                colorTemperatureArray[2] * (item - 1)));
                break;
        }

        return resultString;
    }

    //    Saturation enhancer text(0:"Off",1,,2,,3,,4,,5,,6,,7,,8,,9,)
    public static String getSaturationEnhancerValue(int index) {
        // 0 becomes "Off" and any other value is printed in decimal with no range check, so 12
        // gives "12" although the label array stops at "10".
        String resultValue;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;
            default:
                resultValue = Integer.toString(index);
                break;
        }

        return resultValue;
    }

    //    設定項目(TextView)と各種ボタンやスライダー(SeekBar)のインデックスとの対応
    public static int getColorModeButtonItem(String settingItem) {
        // Returns the on-screen control index for a key, and the three RGB gain keys share control
        // 6. Keys without a case, such as SAVE or CURRENT_COLOR_MODE, keep the starting 0, the
        // same index as BRIGHTNESS.
        int seekbarNumber = 0;

        switch (settingItem) {
            case BRIGHTNESS:
                seekbarNumber = 0;
                break;
            case COLOR_TEMPERATURE:
                seekbarNumber = 2;
                break;
            case GAMMA:
                seekbarNumber = 3;
                break;
            case SATURATION:
                seekbarNumber = 4;
                break;
            case CONTRAST:
                seekbarNumber = 1;
                break;
            case HUE:
                seekbarNumber = 5;
                break;
            case RGB_GAIN_B:
            case RGB_GAIN_G:
            case RGB_GAIN_R:
                seekbarNumber = 6;
                break;
            case SMART_RESOLUTION:
                seekbarNumber = 20;
                break;
            case SMART_INSIGHT:
                seekbarNumber = 21;
                break;
            case SATURATION_ENHANCER:
                seekbarNumber = 22;
                break;
            case BLUR_REDUCTION:
                seekbarNumber = 19;
                break;
            case CONTRAST_ENHANCER:
                seekbarNumber = 18;
                break;
            case BLACK_LEVEL:
                seekbarNumber = 16;
                break;
            case OVERDRIVE:
                seekbarNumber = 17;
                break;
            case RESET:
                seekbarNumber = 11;
                break;
        }
        return seekbarNumber;
    }


    //    色温度変更
    public static byte[] setColorTemperatureValue(int colorTemperatureValue) {

        // Integer.toHexString drops leading zeros, so a three-digit result is padded to four
        // before slicing. Example: 3000 is "bb8", padded to "0bb8", giving data[0] = 0xB8 and
        // data[1] = 0x0B; 6500 is "1964", giving 0x64 and then 0x19. The input must be 256 to
        // 65535, because fewer than three hex digits make substring throw
        // StringIndexOutOfBoundsException.
        byte data[] = new byte[2];
        String temperatureValue = Integer.toHexString(colorTemperatureValue);
        if (temperatureValue.length() == 3) {
            temperatureValue = "0" + temperatureValue;
        }

        // The byte cast keeps the low 8 bits, so 0xB8 is stored as -72.
        data[0] = (byte) Integer.parseInt(temperatureValue.substring(2, 4), 16);
        data[1] = (byte) Integer.parseInt(temperatureValue.substring(0, 2), 16);
        return data;
    }


    /**
     * 0 gives "Off" and 1 gives "On"; any other value returns null, since the switch has no
     * default.
     */
    public static String getBlurReductionValue(int index) {
        String resultValue = null;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;

            //    On
            case 1:
                resultValue = "On";
                break;
        }

        return resultValue;
    }

    //    Contrast Enhancer text
    //    0:Off,
    //    1:Standard,
    //    2:Enhanced
    public static String getContrastEnhancerValue(int index) {
        // The labels match CONTRAST_ENHANCER_ITEM_ARRAY, but an index other than 0, 1 or 2 returns
        // null instead of throwing.
        String resultValue = null;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;
            case 1:
                resultValue = "Standard";
                break;
            case 2:
                resultValue = "Enhanced";
                break;
        }

        return resultValue;
    }

    //    Overdrive text
    //    0:Off,
    //    1:Standard,
    //    2:Enhanced
    public static String getOverdriveValue(int index) {
        // Same mapping as getContrastEnhancerValue, with null for any other index.
        String resultValue = null;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;
            case 1:
                resultValue = "Standard";
                break;
            case 2:
                resultValue = "Enhanced";
                break;
        }

        return resultValue;
    }

    //    Smart Insight text(Normal:0,1-5)
    public static String getSmartInsightValue(int index) {
        // Returns "Off" for 0 and the digit for 1 to 5; anything else, such as 6 or -1, gives
        // null.
        String resultValue = null;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;
            case 1:
                resultValue = "1";
                break;
            case 2:
                resultValue = "2";
                break;
            case 3:
                resultValue = "3";
                break;
            case 4:
                resultValue = "4";
                break;
            case 5:
                resultValue = "5";
                break;
        }

        return resultValue;
    }

    //    Smart Resolution text(Normal:0,1-5)
    public static String getSmartResolutionValue(int index) {
        // Same mapping as getSmartInsightValue: "Off", then "1" to "5", else null.
        String resultValue = null;
        switch (index) {
            case 0:
                resultValue = "Off";
                break;
            case 1:
                resultValue = "1";
                break;
            case 2:
                resultValue = "2";
                break;
            case 3:
                resultValue = "3";
                break;
            case 4:
                resultValue = "4";
                break;
            case 5:
                resultValue = "5";
                break;
        }
        return resultValue;
    }
}
