/*
 * Persists ad and app settings in one private SharedPreferences file named AdController, with
 * getter and setter methods for the chosen network per ad format, ad unit ids for several
 * networks, an ad interval, privacy consent, a deep link, and several URLs and contact fields.
 * Each setter puts one value and calls apply(), so later reads in the same process see it at once
 * while the disk write happens in the background. Getters fall back to defaults when a key was
 * never set: empty string for most strings, "0" for the web URL and the three links, false for
 * consent and 1 for the interval. All instances share these values because they open the same
 * file.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class ApplicationPrefs {

    /**
     * Opened once per instance, and every setter writes through the single editor below.
     */
    private final SharedPreferences prefs;
    /**
     * Reused for each put. apply() commits the pending change to memory at once and to disk in the
     * background, and the editor stays usable afterwards.
     */
    private final SharedPreferences.Editor prefEditor;


    /**
     * These constants hold the stored key names. Changing a string leaves values saved under the
     * old key unreachable, so existing installs would fall back to defaults.
     */
    private final String AcceptPrivacy = "AcceptPrivacy";
    /**
     * The deep link is kept under the key deepLink, which differs from the field name.
     */
    private final String RedirectURL = "deepLink";

    private final String BannerNetwork = "BannerNetwork";
    private final String InterstitialNetwork = "InterstitialNetwork";
    private final String NativeNetwork = "NativeNetwork";
    private final String RewardNetwork = "RewardNetwork";

    private final String AdInterval = "AdInterval";

    private final String AdMob_Banner = "AdMobBanner";
    private final String AdMob_Interstitial = "AdMobInterstitial";
    private final String AdMob_Reward = "AdMobReward";
    private final String AdMob_Native = "AdMobNative";

    private final String Facebook_Banner = "Facebook_Banner";
    private final String Facebook_Interstitial  = "Facebook_Interstitial";
    private final String Facebook_Reward = "Facebook_Reward";
    private final String Facebook_Native = "Facebook_Native";

    private final String Applovin_Banner = "ApplovinBanner";
    private final String Applovin_Interstitial = "ApplovinInterstitial";
    private final String Applovin_Reward = "ApplovinReward";
    private final String Applovin_Native = "ApplovinNative";

    private final String Unity_GameID = "UnityGameID";
    private final String Unity_Banner = "UnityBanner";
    private final String Unity_Interstitial = "UnityInterstitial";
    private final String Unity_Reward = "UnityReward";

    /**
     * Both link keys end with a space that is part of the stored key, so getLinkTwo and
     * getLinkThree only find values saved with exactly these strings.
     */
    private final String linkUrl ="linkUrl ";
    private final String linkUrlTwe ="linkUrlTwe ";
    private final String IronSource_Key = "IronSourceKey";
    private final String OnesignalKey = "OnesignalKey";
    private final String PrivacyUrl = "PrivacyUrl";
    private final String ContactEmail = "ContactEmail";
    private final String DeveloperName = "DeveloperName";
    private final String webUrl ="webUrl";
    private final String webUrlTwe ="webUrl";
    /**
     * Key behind getLinkOne and setLinkOne.
     */
    private final String webUrll ="webUrll";
    private final String webUrlll ="webUrlll";




    public ApplicationPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app, and the same file name returns the same stored
        // data from any Context in the app.
        prefs = context.getSharedPreferences("AdController", Context.MODE_PRIVATE);


        prefEditor = prefs.edit();
    }

    // Code for setting, getting Static Data ...

    public void setDeepLink(String url) {
        // Passing null removes the entry, so a later getDeepLink() returns the empty default
        // again.
        prefEditor.putString(RedirectURL, url);
        prefEditor.apply();
    }
    public String getDeepLink() {
        return prefs.getString(RedirectURL, "");
    }



    // Code for Setting , Getting the Accept Privacy cookies ...

    public void setAcceptPrivacy(boolean value) {
        prefEditor.putBoolean(AcceptPrivacy, value);
        prefEditor.apply();
    }

    public boolean isAcceptPrivacy() {
        // Returns false until setAcceptPrivacy(true) is called, so a fresh install counts as not
        // accepted.
        return prefs.getBoolean(AcceptPrivacy, false);
    }



    // Code for Setting, Getting The Network networks ...


    public void setBannerNetwork(String network) {
        // Stores whatever network name the caller gives without checking it. An unset slot reads
        // back as empty string.
        prefEditor.putString(BannerNetwork, network);
        prefEditor.apply();
    }

    public String getBannerNetwork() {
        // The network getters share the empty-string default, so an unset network looks the same
        // as one saved with an empty value.
        return prefs.getString(BannerNetwork, "");
    }

    public void setInterstitialNetwork(String network) {
        prefEditor.putString(InterstitialNetwork, network);
        prefEditor.apply();
    }

    public String getInterstitialNetwork() {
        return prefs.getString(InterstitialNetwork, "");
    }

    public void setNativeNetwork(String network) {
        prefEditor.putString(NativeNetwork, network);
        prefEditor.apply();
    }

    public String getNativeNetwork() {
        return prefs.getString(NativeNetwork, "");
    }

    public void setRewardNetwork(String network) {
        prefEditor.putString(RewardNetwork, network);
        prefEditor.apply();
    }

    public String getRewardNetwork() {
        return prefs.getString(RewardNetwork, "");
    }


    // Code for Seting, Getting the Interval of the Ads ...

    public void setAdInterval(int adInterval){
        // Stored as an int with no range enforced, so zero or negative values are kept as given.
        prefEditor.putInt(AdInterval,adInterval);
        prefEditor.apply();
    }

    public int getAdInterval() {
        // Falls back to 1 when no interval was saved.
        return  prefs.getInt(AdInterval,1 );
    }


    // Code for Setting , Getting the AdMob services ...

    public void setAdMobBanner(String key) {
        // Ad unit ids are stored verbatim. An unset id reads back as empty string rather than
        // null.
        prefEditor.putString(AdMob_Banner, key);
        prefEditor.apply();
    }

    public String getAdMobBanner() {
        return prefs.getString(AdMob_Banner, "");
    }

    public void setAdMobInterstitial(String key) {
        prefEditor.putString(AdMob_Interstitial, key);
        prefEditor.apply();

    }

    public String getAdMobInterstitial() {
        return prefs.getString(AdMob_Interstitial, "");
    }

    public void setAdMobNative(String key) {
        prefEditor.putString(AdMob_Native, key );
        prefEditor.apply();
    }

    public String getAdMobNative() {
        return prefs.getString(AdMob_Native,"");
    }

    public void setAdMobReward(String key) {
        prefEditor.putString(AdMob_Reward, key);
        prefEditor.apply();
    }

    public String getAdMobReward() {
        return  prefs.getString(AdMob_Reward, "");

    }



    // Code for Setting , Getting the Facebook Config ...

    public void setFacebookBanner(String key) {
        prefEditor.putString(Facebook_Banner, key);
        prefEditor.apply();
    }

    public String getFacebookBanner() {
        return  prefs.getString(Facebook_Banner, "") ;
    }

    public void setFacebookInterstitial(String key) {
        prefEditor.putString(Facebook_Interstitial, key);
        prefEditor.apply();
    }

    public String getFacebookInterstitial() {
        return prefs.getString(Facebook_Interstitial,"");
    }

    public void setFacebookNative(String key) {
        prefEditor.putString(Facebook_Native, key);
        prefEditor.apply();
    }

    public String getFacebookNative() {
        return prefs.getString(Facebook_Native, "");
    }

    public void setFacebookReward(String key) {
        prefEditor.putString(Facebook_Reward, key);
        prefEditor.apply();
    }

    public String getFacebookReward() {
        return prefs.getString(Facebook_Reward, "");
    }


    // Code for Setting , Getting the Applovin Configs ...

    public void setApplovinBanner(String key) {
        prefEditor.putString(Applovin_Banner, key);
        prefEditor.apply();
    }

    public String getApplovinBanner() {
        return prefs.getString(Applovin_Banner, "");
    }


    public void setApplovinInterstitial(String key) {
        prefEditor.putString(Applovin_Interstitial, key);
        prefEditor.apply();
    }

    public String getApplovinInterstitial() {
        return prefs.getString(Applovin_Interstitial, "");
    }


    public void setApplovinNative(String key) {
        prefEditor.putString(Applovin_Native, key);
        prefEditor.apply();
    }

    public String getApplovinNative() {
        return prefs.getString(Applovin_Native, "") ;
    }


    public void setApplovinReward(String key) {
        prefEditor.putString(Applovin_Reward, key);
        prefEditor.apply();
    }

    public String getApplovinReward() {
        return prefs.getString(Applovin_Reward, "");
    }


    // Code for Setting , Getting The Unity Configs ...

    public void setUnityGameID(String key) {
        // The Unity game id is kept separately from the per-format placement ids below it.
        prefEditor.putString(Unity_GameID,key);
        prefEditor.apply();
    }

    public String getUnityGameID() {
        return prefs.getString(Unity_GameID, "");
    }

    public void setUnityBanner(String key) {
        prefEditor.putString(Unity_Banner,key);
        prefEditor.apply();
    }

    public String getUnityBanner() {
        return prefs.getString(Unity_Banner, "");
    }


    public void setUnityInterstitial(String key) {
        prefEditor.putString(Unity_Interstitial,key);
        prefEditor.apply();
    }

    public String getUnityInterstitial() {
        return prefs.getString(Unity_Interstitial, "");
    }


    public void setUnityReward(String key) {
        prefEditor.putString(Unity_Reward,key);
        prefEditor.apply();
    }

    public String getUnityReward() {
        return prefs.getString(Unity_Reward, "");
    }




    // Code for Setting, Getting the IronSource Config  ...

    public void setIronKey(String key) {
        prefEditor.putString(IronSource_Key, key);
        prefEditor.apply();
    }

    public String getIronKey() {
        return prefs.getString(IronSource_Key, "");
    }

    // Code for Setting , Getting the OnesignalKey  ...

    public void setOnesignalKey(String key) {
        // Like the other ids, the OneSignal key defaults to empty string.
        prefEditor.putString(OnesignalKey, key);
        prefEditor.apply();
    }

    public String getOnesignalKey() {
        return prefs.getString(OnesignalKey, "");
    }



    // Code for Setting, Getting Privacy-Policy Url ...

    public void setPrivacyUrl(String url){
        prefEditor.putString(PrivacyUrl,url);
        prefEditor.apply();
    }

    public String getPrivacyUrl(){
        return prefs.getString(PrivacyUrl,"");
    }


    public void setContactEmail(String email){
        prefEditor.putString(ContactEmail, email );
        prefEditor.apply();
    }

    public void setWebUrl(String url) {
        prefEditor.putString(webUrl, url);
        prefEditor.apply();
    }
    /**
     * Unlike the id getters, the URL and link getters return "0" when unset, so code that tests
     * isEmpty() will not detect a missing value.
     */
    public String getWebUrl() { return prefs.getString(webUrl, "0"); }


    public String getLinkOne() { return prefs.getString(webUrll, "0"); }
    public void setLinkOne(String link) { prefEditor.putString(webUrll, link);
        prefEditor.apply();
    }

    /**
     * Reads the linkUrl key, including its trailing space. For example, before setLinkTwo is
     * called this returns "0".
     */
    public String getLinkTwo (){ return prefs.getString(linkUrl , "0"); }
    public void setLinkTwo(String link) { prefEditor.putString(linkUrl , link );
        prefEditor.apply();
    }
    public String getLinkThree (){ return prefs.getString(linkUrlTwe , "0"); }
    /**
     * Writes the linkUrlTwe key, trailing space included.
     */
    public void setLinkThree(String value ) { prefEditor.putString(linkUrlTwe, value );
        prefEditor.apply();
    }




    public String getContactEmail(){
        // Returns empty string when no email was saved.
        return  prefs.getString(ContactEmail, "");
    }

    public void setDeveloperName(String name){
        // apply() defers only the disk write, so getDeveloperName() called right after this sees
        // the new name.
        prefEditor.putString(DeveloperName, name);
        prefEditor.apply();
    }

    public String getDeveloperName(){
        return  prefs.getString(DeveloperName,"");
    }

}
