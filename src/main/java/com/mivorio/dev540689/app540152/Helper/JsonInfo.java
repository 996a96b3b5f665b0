/*
 * Holds only public string constants used as lookup keys, with no methods or state; the groups
 * cover ad settings, redirect data, promoted apps and contact entries.
 */
package com.mivorio.dev540689.app540152.Helper;

public class JsonInfo {
    public static final String AdsController = "AdsController";
    public static final String IntervalAdClick = "IntervalClick";
    /**
     * Several constants differ from their values: IntervalAdClick holds "IntervalClick" and
     * redirectStatus holds "status", so search by the value when matching incoming keys.
     */
    public static final String AppRedirect = "AppRedirect";
    public static final String webUrl = "webUrl";
    public static final String redirectLink = "redirect_link";
    public static final String redirectStatus = "status";
    public static final String packageName = "packageName";
    /**
     * The ad keys from here on follow a Network_Format pattern, such as "AdMob_Banner" or
     * "Applovin_Native".
     */
    public static final String OpenAdAdMob = "AdMob_OpenAd";
    public static final String RewardAdMob = "AdMob_RewardAd";
    public static final String InterstitialAdMob = "AdMob_InterstitialAd";
    public static final String BannerAdMob = "AdMob_Banner";
    public static final String NativeAdMob = "AdMob_Native";
    public static final String RewardFacebook = "Facebook_RewardAd";
    public static final String InterstitialFacebook = "Facebook_InterstitialAd";
    public static final String BannerFacebook = "Facebook_Banner";
    public static final String NativeFacebook = "Facebook_Native";
    public static final String RewardApplovin = "Applovin_RewardAd";
    public static final String InterstitialApplovin = "Applovin_InterstitialAd";
    public static final String BannerApplovin = "Applovin_Banner";
    public static final String NativeApplovin = "Applovin_Native";
    /**
     * These network keys carry no network prefix, unlike the keys above.
     */
    public static final String BannerNetwork = "BannerNetwork";
    public static final String NativeNetwork = "NativeNetwork";
    public static final String RewardNetwork = "InterstitialNetwork";
    public static final String InterstitialNetwork = "InterstitialNetwork";
    public static final String PrivacyUrl = "PrivacyUrl";
    public static final String OnesignalKey = "OnesignalKey";
    public static final String OurAnOne = "OurAnOne";
    public static final String OurAnTwe = "OurAnTwe";
    public static final String OurAnTri = "OurAnTri";
    public static final String AppsPromote = "AppsPromote";
    /**
     * These three hold short lowercase keys, "icon", "name" and "download", unlike the capitalised
     * keys elsewhere.
     */
    public static final String AppsIcon = "icon";
    public static final String AppsName = "name";
    public static final String AppsDownload = "download";
    /**
     * The constant name and the value differ here: DeveloperStore holds "DeveloperName" and
     * ContactEmails holds "Email".
     */
    public static final String DeveloperStore = "DeveloperName";
    public static final String ContactEmails = "Email";

}
