/*
 * Reads and writes the app's saved settings and user data, all in one private SharedPreferences
 * file named by EnvConfig.SHAREDPREFERENCES_NAME. Each setter opens an editor, puts one or more
 * values and saves them. Each getter returns a fixed default when its key was never written.
 * Setters and getters pair through shared key strings such as "id", "pw", "coin" and "time", so
 * renaming a key on one side loses the stored value for the other.
 */
package info.plus.dental;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesFunc
{
    private static final String locale = "locale";
    private static final String flagReqStoragePermissions = "flagReqStoragePermissions";

    /**
     * The member id itself is the key, so each member's count sits beside the fixed keys in the
     * same file. An id equal to one of those keys would share its entry.
     */
    public static void setCntPriceUpdate(Context p_context, String p_memberId, int p_count)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putInt(p_memberId, p_count);
        // commit writes synchronously before returning, and its success result is not checked here
        // or in the other setters.
        tmp_editor.commit();
    }

    public static void setFlagNeedConsume(Context p_context, boolean p_flagNeedConsume)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putBoolean("flagNeedConsume", p_flagNeedConsume);
        tmp_editor.commit();
    }

    public static void setStopTime(Context p_context, long p_time)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putLong("time", p_time);
        tmp_editor.commit();
    }

    /**
     * All four values go in one commit, so they are saved together. p_coin is unboxed for putInt,
     * so a null coin throws NullPointerException before anything is written.
     */
    public static void setUserInfo(Context p_context, String p_memberId, String p_pw, String p_name, Integer p_coin)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putString("id", p_memberId);
        tmp_editor.putString("pw", p_pw);
        tmp_editor.putString("name", p_name);
        tmp_editor.putInt("coin", p_coin);
        tmp_editor.commit();
    }

    public static void setUserPw(Context p_context, String p_pw)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putString("pw", p_pw);
        tmp_editor.commit();
    }

    /**
     * Writes both login flags in one commit; setFlagAutoLogin changes only the first.
     */
    public static void setLoginInfo(Context p_context, boolean p_flagAutoLogin, boolean p_flagRememberId)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putBoolean("flagAutoLogin", p_flagAutoLogin);
        tmp_editor.putBoolean("flagRememberId", p_flagRememberId);
        tmp_editor.commit();
    }

    public static void setUserCoin(Context p_context, Integer p_coin)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        // A null p_coin throws NullPointerException on unboxing.
        tmp_editor.putInt("coin", p_coin);
        tmp_editor.commit();
    }

    public static void setFlagAutoLogin(Context p_context, boolean p_flagAutoLogin)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putBoolean("flagAutoLogin", p_flagAutoLogin);
        tmp_editor.commit();
    }

    public static Boolean getFlagNeedConsume(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // Defaults to false when never set; the primitive result is boxed into Boolean.
        return tmp_pref.getBoolean("flagNeedConsume", false);
    }

    public static String getUserId(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // Returns "" when nothing has been saved, as getUserPw and getUserName also do.
        return tmp_pref.getString("id", "");
    }

    public static String getUserPw(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        return tmp_pref.getString("pw", "");
    }

    public static String getUserName(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        return tmp_pref.getString("name", "");
    }

    public static int getUserCoin(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        return tmp_pref.getInt("coin", 0);
    }

    public static boolean getFlagAutoLogin(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        return tmp_pref.getBoolean("flagAutoLogin", false);
    }

    public static boolean getFlagRememberId(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true, so it reads as on until something
        // writes false.
        return tmp_pref.getBoolean("flagRememberId", true);
    }

    public static long getStopTime(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // When no time has been stored, the current clock time is returned, so a caller that
        // subtracts it from the current time gets about zero.
        return tmp_pref.getLong("time", System.currentTimeMillis());
    }

    public static int getCntPriceUpdate(Context p_context, String p_memberId)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // Returns 0 for a member with no saved count.
        return tmp_pref.getInt(p_memberId, 0);
    }

    public static void setReqPermissionStorage(Context p_context, boolean p_flagReq)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor tmp_editor = tmp_pref.edit();
        tmp_editor.putBoolean(flagReqStoragePermissions, p_flagReq);
        // apply queues the disk write and returns at once, unlike the commit used by the other
        // setters. Later reads in the same process still see the new value right away.
        tmp_editor.apply();
    }

    public static boolean getReqPermissionStorage(Context p_context)
    {
        SharedPreferences tmp_pref = p_context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
        // Defaults to false when never written.
        return tmp_pref.getBoolean(flagReqStoragePermissions, false);
    }
}
