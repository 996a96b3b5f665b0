/*
 * Holds app-wide settings as static fields, such as the package name, a splash time of 3 and
 * several remote locations; all but the row count of 10 are non-final, so any code can reassign
 * them at runtime.
 */
package com.mivorio.dev540689.app540152;

public class Config {
    public static String PACKAGE_NAME = "com.mivorio.dev540689.app540152";
    public static int SPLASH_TIME = 3;
    public static String ONLINE_LINK = "https://publisher.example/ramdan_sdk_2017/Ibthalat9ashbndi.json";
    public static final int NATIVE_TIMER_LIST_ROWS = 10;

    public static  String DeveloperStore="sample+developer";
    public static String Mail="contact@publisher.example";
    public static String  PRIVACY_POLICY_URL="https://publisher.example/PrivacyPolicy/";
}
