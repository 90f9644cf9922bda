/*
 * Keeps the per-device session in one SharedPreferences file: the login token, the account JSON, a
 * cached home payload, the highest seen announcement id, the app-lock flag and the theme mode. The
 * constructor first tries EncryptedSharedPreferences under a keystore master key and, if that
 * throws, uses ordinary private preferences under a separate file name. Being logged in simply
 * means a token is stored. Every write goes through apply, so it lands in memory at once and on
 * disk in the background.
 */
package com.zenrovio.customer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

/** Stores the login token for this device, encrypted with the Android Keystore. */
public class Session {

  /**
   * Base file name; the fallback adds a suffix so the encrypted and plain stores never share one
   * file.
   */
  private static final String FILE = "mtik_customer_session";
  private final SharedPreferences prefs;

  public Session(Context context) {
    SharedPreferences p;
    try {
      // The master key comes from the Android Keystore and uses the AES-256-GCM scheme.
      MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
      // Keys are encrypted with AES-256-SIV, which is deterministic, so the same key name always
      // maps to the same stored entry. Values use AES-256-GCM.
      p = EncryptedSharedPreferences.create(
          context, FILE, key,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception e) {
      // Encrypted storage unavailable — fall back to plain storage.
      p = context.getSharedPreferences(FILE + "_plain", Context.MODE_PRIVATE);
    }
    prefs = p;
  }

  public boolean isLoggedIn() { return getToken() != null; }

  public String getToken() { return prefs.getString("token", null); }

  /**
   * Writes the token and account in a single edit. A null account stores null, which
   * SharedPreferences treats as removing the key.
   */
  public void save(String token, JSONObject account) {
    prefs.edit()
        .putString("token", token)
        .putString("account", account != null ? account.toString() : null)
        .apply();
  }

  public void saveAccount(JSONObject account) {
    prefs.edit().putString("account", account != null ? account.toString() : null).apply();
  }

  public JSONObject getAccount() {
    try {
      String a = prefs.getString("account", null);
      // Stored JSON that fails to parse is treated the same as no account at all.
      return a == null ? null : new JSONObject(a);
    } catch (Exception e) { return null; }
  }

  /** Caches the last-known home payload. */
  public void saveHome(JSONObject home) {
    prefs.edit().putString("home", home != null ? home.toString() : null).apply();
  }

  public JSONObject getHome() {
    try {
      String h = prefs.getString("home", null);
      return h == null ? null : new JSONObject(h);
    } catch (Exception e) { return null; }
  }

  /** Highest announcement id this user has seen. */
  public int getSeenAnnouncement() { return prefs.getInt("seen_announcement", 0); }

  public void setSeenAnnouncement(int id) {
    // The stored id never goes down: with 7 stored, setting 5 keeps 7.
    prefs.edit().putInt("seen_announcement", Math.max(id, getSeenAnnouncement())).apply();
  }

  /** Whether the app lock is enabled. */
  public boolean isAppLocked() { return prefs.getBoolean("app_lock", false); }
  public void setAppLocked(boolean locked) { prefs.edit().putBoolean("app_lock", locked).apply(); }

  /** Stored theme mode; -1 when none was chosen. */
  public int getThemeMode() { return prefs.getInt("theme_mode", -1); }

  public void setThemeMode(int mode) { prefs.edit().putInt("theme_mode", mode).apply(); }

  /** Wipes the session but keeps the theme choice. */
  public void clear() {
    int theme = getThemeMode();
    // The editor always applies clear before the puts in the same edit, so the theme written back
    // here survives the wipe.
    prefs.edit().clear().putInt("theme_mode", theme).apply();
  }
}
