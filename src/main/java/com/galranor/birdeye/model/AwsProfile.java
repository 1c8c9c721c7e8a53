/*
 * Keeps one user's account profile: the credentials read from the object that AuthManager.login
 * returns, the session and subscription expiry times, and a free-scan quota stored in
 * SharedPreferences. newInstance builds the profile from the settings and stores it in the public
 * static singleton, so getSingleton returns null until newInstance has run. login refills the
 * credentials only after the session has expired, and the two session checks compare the stored
 * expiry times with the current clock. useScan counts scans in a 24-hour window and writes the
 * counter back on each success. Locking on the instance covers the counter and login, but the
 * getters are not locked.
 */
package com.galranor.birdeye.model;

import android.content.SharedPreferences;

import com.galranor.birdeye.util.AuthManager;
import com.galranor.birdeye.util.Flog;
import com.galranor.birdeye.util.MessageException;
import com.galranor.birdeye.util.Signal;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsProfile {

    /**
     * Quota per 24-hour window; useScan stops at this count and scansRemaining subtracts from it.
     */
    private static final int DAILY_FREE_SCANS = 5;
    /**
     * One hour in milliseconds (3,600,000); sets the session lifetime and splits a waiting time
     * into hours.
     */
    private static final long HOUR = 1000 * 60 * 60;
    private String sellerId;
    private String marketplaceId;
    private String awsAccessKey;
    private String awsSecretKey;
    private String mwsAuthToken;
    private String buyerAccessKey;
    private String buyerSecretKey;
    private SharedPreferences settings;
    private String username;
    /**
     * Epoch milliseconds at which the current session ends; it starts at 0, so the first login
     * always asks AuthManager.
     */
    private long sessionTime;
    /**
     * Cleared at the start of each login that runs, and set again only when both the username and
     * the password keys are saved.
     */
    private boolean configured = false;
    private boolean completeProfile = false;

    /**
     * Epoch milliseconds read from the vault's "birdeye_ts" value; a time later than now makes a
     * live session count as subscribed.
     */
    private long birdeyeTs;

    /**
     * Start of the current free-scan window and the scans used in it; both are loaded in the
     * constructor and saved by updateSettings.
     */
    private long freeScanStartTime = 0;
    private int scansSinceStartTime = 0;

    /**
     * Replaced on every newInstance call, so earlier references keep the old profile.
     */
    public static AwsProfile singleton = null;

    private AwsProfile( ){
    }

    /**
     * The username is read once here, while login reads the saved username again on each call.
     */
    private AwsProfile(final SharedPreferences settings){
        this.settings = settings;
        username = settings.getString("galranorUsername", "");
        freeScanStartTime = settings.getLong("freeScanStartTime", 0);
        scansSinceStartTime = settings.getInt("scansSinceStartTime", 0);
    }

    public static AwsProfile newInstance(final SharedPreferences settings) {
        singleton = new AwsProfile(settings);
        return singleton;
    }


    public static AwsProfile getSingleton() {
        return singleton;
    }

    /**
     * Does not reset an expired window; only useScan does that, so after a day has passed this can
     * report fewer than five until the next scan.
     */
    public int scansRemaining() {
        synchronized (this){
            return DAILY_FREE_SCANS - scansSinceStartTime;
        }
    }

    /**
     * Example: the window started yesterday at 09:00 and it is now 10:00, so the window is reset
     * to now and the count goes to 1, and the message reports 4 scans left until tomorrow at
     * 10:00. At a count of five it throws instead; MessageException is unchecked, because no
     * throws clause is declared.
     */
    public String useScan() {
        synchronized (this) {
            // A window that started before this cutoff is more than 24 hours old.
            final long tcutoff = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
            if (freeScanStartTime < tcutoff) {
                freeScanStartTime = System.currentTimeMillis();
                scansSinceStartTime = 0;
            }
            if (scansSinceStartTime < DAILY_FREE_SCANS) {
                ++ scansSinceStartTime;
                final Date restart = new Date(freeScanStartTime + 1000*60*60*24);
                // The 12-hour clock pattern uses the default locale and time zone.
                final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm a");
                String message = String.format("<h3>Free version</h3><p>You have %d free scans remaining until %s.</p>",
                        DAILY_FREE_SCANS - scansSinceStartTime,
                        f.format(restart));
                Signal.mothership("FREEBIE " + scansSinceStartTime, message);
                // The count is saved before the message is returned, so it survives a restart of
                // the app.
                updateSettings();
                return message;
            } else {
                // Time left until the window's start plus 24 hours. Example: started at 08:00, now
                // 14:30 gives 17.5 hours, reported as 17 hours and 30 minutes.
                final long ems = freeScanStartTime - tcutoff;
                final long hours = ems / HOUR;
                final long minutes = (ems - (hours * HOUR)) / (1000 * 60);
                String message = String.format("%d hours and %d minutes", hours, minutes);
                Signal.mothership("FREEBIE_STOP", message);
                throw new MessageException(
                        String.format("<p>Thank you for trying out Examplesoft Bird-Eye!  We include five " +
                                "free scans per day to let folks understand its value before paying for a " +
                                "subscription.  For unlimited scans, subscribe at " +
                                "<a href=\"https://examplesoft.example/birdeye1/subscription.php\">" +
                                "Bird-Eye Subscription</a>, or you can scan again in %d hours and %d minutes.</p>",
                        hours, minutes), null);
            }
        }
    }

    /**
     * Stays true only if every argument is non-null and its toString is non-empty; once false, it
     * stays false, and with no arguments the result is true.
     */
    public boolean has(final Object... objects){
        boolean result = true;
        for (Object o : objects){
            if (!(result && (o != null) && (o.toString().length() > 0))){
                result = false;
            }
        }
        return result;
    }

    /**
     * While the session is still live, returns true without contacting AuthManager. Returns false
     * when the credentials are not saved or when the vault lacks a required key.
     */
    public boolean login(){
        synchronized (this) {
            boolean result = true;
            if (sessionTime <= System.currentTimeMillis() ) {
                AuthManager am = new AuthManager(settings);
                try {
                    configured = false;
                    JSONObject vault;
                    Flog.username = settings.getString("galranorUsername", "");
                    if (settings.contains("galranorUsername")
                            && settings.contains("galranorPassword")) {
                        configured = true;
                        vault = am.login(settings.getString("galranorUsername", ""),
                                settings.getString("galranorPassword", ""));
                        // Cleared first, so that a vault missing a later key leaves these two null
                        // rather than keeping the previous user's values.
                        sellerId = null;
                        marketplaceId = null;
                        birdeyeTs = Long.parseLong(vault.getString("birdeye_ts"));
                        // 60 minute session lifetime
                        sessionTime = System.currentTimeMillis() + HOUR;
                        sellerId = vault.getString("sellerId");
                        marketplaceId = vault.getString("marketplaceId");
                        awsAccessKey = vault.getString("awsAccessKey");
                        awsSecretKey = vault.getString("awsSecretKey");
                        mwsAuthToken = vault.getString("mwsAuthToken");
                        buyerAccessKey = vault.getString("buyerAccessKey");
                        buyerSecretKey = vault.getString("buyerSecretKey");
                        // Complete only when all seven values read from the vault are non-empty.
                        completeProfile = has(sellerId, marketplaceId, awsAccessKey, awsSecretKey, mwsAuthToken, buyerAccessKey, buyerSecretKey);
                    } else {
                        result = false;
                    }
                } catch (JSONException e) {
                    result = false;
                    // A zero expiry makes the next login call try again.
                    sessionTime = 0;
                }
            }

            return result;
        }
    }

    /**
     * True only while the session is live and the subscription time lies in the future; when the
     * session has expired, both this check and isUnsubscribedSession are false.
     */
    public boolean isSubscribedSession() {
        boolean result;
        synchronized (this) {
            result = (sessionTime > System.currentTimeMillis()) && (birdeyeTs > System.currentTimeMillis());
        }
        return result;
    }

    public boolean isUnsubscribedSession() {
        boolean result;
        synchronized (this) {
            result =  sessionTime > System.currentTimeMillis() && birdeyeTs < System.currentTimeMillis();
        }
        return result;
    }

    /**
     * commit writes synchronously; it is called while useScan holds the instance lock.
     */
    private void updateSettings(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("freeScanStartTime", freeScanStartTime);
        editor.putInt("scansSinceStartTime", scansSinceStartTime);
        editor.commit();
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public String getSellerId() {
        return sellerId;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public String getBuyerAccessKey() {
        return buyerAccessKey;
    }

    public String getBuyerSecretKey() {
        return buyerSecretKey;
    }

    public String getMwsAuthToken() {
        return mwsAuthToken;
    }

    public boolean isConfigured() {
        return configured;
    }

    /**
     * The user this profile was made for, so that MainActivity can tell when the saved user
     * changes.
     */
    public String getUsername() {return username;}

    /**
     * Set only by a login that read all seven vault values.
     */
    public boolean isCompleteProfile() {
        return completeProfile;
    }

    public long getFreeScanStartTime() {
        return freeScanStartTime;
    }

    public int getScansSinceStartTime() {
        return scansSinceStartTime;
    }
}
