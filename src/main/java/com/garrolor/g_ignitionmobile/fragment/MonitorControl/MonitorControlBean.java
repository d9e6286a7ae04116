/*
 * Static lookup tables between the monitor's color-mode and input-port names and their numeric
 * forms. Each method is an independent string switch with no shared state. Each falls back to a
 * default of 0 or an empty string when nothing matches, so callers cannot tell an unknown name
 * from the first entry. Ports have three index schemes: a pair from getPortIndex1 and
 * getPortIndex2, and a single index from getPortIndex. getPortStr turns a four-digit port code
 * back into a name.
 */
package com.garrolor.g_ignitionmobile.fragment.MonitorControl;

public class MonitorControlBean {

    public static final String CINEMA = "CINEMA";
    public static final String GAME = "GAME";
    public static final String PAPER = "PAPER";
    public static final String WEB_SRGB = "WEB_SRGB";
    public static final String USER1 = "USER1";
    public static final String USER2 = "USER2";
    public static final String USER3 = "USER3";
    public static final String USER4 = "USER4";
    public static final String USER5 = "USER5";
    public static final String USER6 = "USER6";
    public static final String BLANK = "BLANK";
    public static final String COLOR_MODE = "COLOR_MODE";

    public static final String DVI = "DVI";
    public static final String DISPLAYPORT = "DISPLAYPORT";
    public static final String HDMI1 = "HDMI1";
    public static final String HDMI2 = "HDMI2";
    public static final String HDMI3 = "HDMI3";
    public static final String PORT = "PORT";

    /**
     * Each code is the getPortIndex1 and getPortIndex2 results written as two two-digit numbers:
     * HDMI2 gives (1, 4), hence "0104", and DVI gives (0, 2), hence "0002".
     */
    public static final String PORT_DVI = "0002";
    public static final String PORT_DISPLAYPORT = "0003";
    public static final String PORT_HDMI1 = "0004";
    public static final String PORT_HDMI2 = "0104";
    public static final String PORT_HDMI3 = "0204";

    public static final int CLONE_CNT = 3;

    /**
     * USER1 to USER6 give 0 to 5, then GAME gives 6, CINEMA 7, WEB_SRGB 8 and PAPER 9. Any other
     * string, BLANK and COLOR_MODE included, keeps the starting 0 and so reads as USER1. A null
     * name throws NullPointerException, as every string switch in this class does.
     */
    public static short getColorModeIndex(String colorMode) {
        int colorModeIndex = 0;
        switch (colorMode) {
            case USER1:
                colorModeIndex = 0;
                break;
            case USER2:
                colorModeIndex = 1;
                break;
            case USER3:
                colorModeIndex = 2;
                break;
            case USER4:
                colorModeIndex = 3;
                break;
            case USER5:
                colorModeIndex = 4;
                break;
            case USER6:
                colorModeIndex = 5;
                break;
            case GAME:
                colorModeIndex = 6;
                break;
            case CINEMA:
                colorModeIndex = 7;
                break;
            case WEB_SRGB:
                colorModeIndex = 8;
                break;
            case PAPER:
                colorModeIndex = 9;
                break;
        }
        return (short)colorModeIndex;
    }

    /**
     * HDMI2 gives 1 and HDMI3 2. Every other name, HDMI1 included, gives 0.
     */
    public static short getPortIndex1(String portStr) {
        int portIndex = 0;
        switch (portStr) {
            case HDMI2:
                portIndex = 1;
                break;
            case HDMI3:
                portIndex = 2;
                break;
        }
        return (short)portIndex;
    }

    /**
     * HDMI1, HDMI2 and HDMI3 keep the starting 4, DVI gives 2 and DISPLAYPORT 3. Anything else
     * gives 0. Together with getPortIndex1, HDMI2 yields (1, 4) and HDMI1 yields (0, 4).
     */
    public static short getPortIndex2(String portStr) {
        int portIndex = 4;
        switch (portStr) {
            case HDMI1:
            case HDMI2:
            case HDMI3:
                break;
            case DVI:
                portIndex = 2;
                break;
            case DISPLAYPORT:
                portIndex = 3;
                break;
            default:
                portIndex = 0;
                break;
        }
        return (short)portIndex;
    }

    /**
     * Uses its own order, unrelated to getPortIndex2: DISPLAYPORT 0, DVI 1, HDMI1 2, HDMI2 3,
     * HDMI3 4. An unknown name also returns 0, the same as DISPLAYPORT, and DVI gives 1 here but 2
     * from getPortIndex2.
     */
    public static int getPortIndex(String portname) {
        int portIndex = 0;
        switch (portname) {
            case HDMI1:
                portIndex = 2;
                break;
            case HDMI2:
                portIndex = 3;
                break;
            case HDMI3:
                portIndex = 4;
                break;
            case DVI:
                portIndex = 1;
                break;
            case DISPLAYPORT:
                portIndex = 0;
                break;
        }
        return portIndex;
    }

    /**
     * Reverses the PORT_ codes to names, for example "0204" to HDMI3. A code not listed, including
     * one with different padding such as "204", returns an empty string rather than null.
     */
    public static String getPortStr(String portId) {
        String portName = "";
        switch (portId) {
            case PORT_HDMI1:
                portName = HDMI1;
                break;
            case PORT_HDMI2:
                portName = HDMI2;
                break;
            case PORT_HDMI3:
                portName = HDMI3;
                break;
            case PORT_DVI:
                portName = DVI;
                break;
            case PORT_DISPLAYPORT:
                portName = DISPLAYPORT;
                break;
        }
        return portName;
    }

}
