/*
 * Holds one public string constant, SIGNATURE, that can be read without creating an instance.
 */
package com.garrolor.g_ignitionmobile.fragment.Information;

public class InformationBean {
    public static final String SIGNATURE = "YOUR_BASE64_PUBLIC_KEY";
}
