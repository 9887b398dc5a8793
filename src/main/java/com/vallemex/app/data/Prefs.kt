/*
 * Persists app state in one private SharedPreferences file: the account list and EPG source list
 * as Gson JSON strings, hidden categories as a string set, and scalar settings under the
 * companion's keys. Each list read re-parses storage, and each list mutator reads, changes and
 * writes back the whole list, so no copy is cached between calls. currentIndex is stored apart
 * from the account list, and addAccount and removeAccount adjust it to stay on a valid entry. The
 * admin password is kept only as a random salt plus a Base64 SHA-256 digest.
 */
package com.vallemex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SharedPreferences wrapper for accounts, settings and last-watched state.
 */
class Prefs(context: Context) {

    /**
     * Every key in the companion lives in this one file.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("vallemex", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ---------- accounts ----------

    fun accounts(): MutableList<Account> {
        // Missing JSON yields an empty mutable list, so callers can add to it directly.
        val json = sp.getString(KEY_ACCOUNTS, null) ?: return mutableListOf()
        return try {
            // TypeToken keeps the generic element type so Gson builds Account objects; a null
            // parse result falls back to an empty list.
            gson.fromJson(json, object : TypeToken<MutableList<Account>>() {}.type)
                ?: mutableListOf()
        } catch (e: Exception) {
            // Unparseable data is treated as no accounts, and the next save overwrites it.
            mutableListOf()
        }
    }

    private fun saveAccounts(list: List<Account>) {
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following accounts() sees the change.
        sp.edit().putString(KEY_ACCOUNTS, gson.toJson(list)).apply()
    }

    fun addAccount(account: Account) {
        val list = accounts()
        list.add(account)
        saveAccounts(list)
        // The new account becomes current; for example, with two accounts stored, adding a third
        // sets currentIndex to 2. Duplicates are not checked.
        currentIndex = list.size - 1
    }

    fun removeAccount(index: Int) {
        val list = accounts()
        // An out-of-range index changes neither the list nor the current index.
        if (index !in list.indices) return
        list.removeAt(index)
        saveAccounts(list)
        // Removing an earlier account moves the current one down a place, so it stays current.
        if (index < currentIndex) currentIndex -= 1
        // Removing the current last entry leaves the index past the end, so it is clamped; for
        // example, with three accounts and current 2, removing 2 gives index 1. An empty list
        // gives 0.
        if (currentIndex >= list.size) currentIndex = (list.size - 1).coerceAtLeast(0)
    }

    /**
     * Defaults to 0 and is not validated when set, so current() must guard against a stale value.
     */
    var currentIndex: Int
        get() = sp.getInt(KEY_CURRENT, 0)
        set(v) = sp.edit().putInt(KEY_CURRENT, v).apply()

    /**
     * getOrNull gives null for an empty list or a stale index instead of throwing.
     */
    fun current(): Account? = accounts().getOrNull(currentIndex)

    /**
     * Any stored account counts as logged in; the current index is not consulted.
     */
    fun isLoggedIn(): Boolean = accounts().isNotEmpty()

    fun clearAll() {
        // Only accounts and the current index are cleared; settings, hidden categories, EPG
        // sources and the admin password remain.
        sp.edit().remove(KEY_ACCOUNTS).remove(KEY_CURRENT).apply()
    }

    // ---------- hidden live categories ----------

    /** set of category IDs the user wants hidden from the UI */
    fun hiddenCategories(): Set<String> =
        HashSet(sp.getStringSet(KEY_HIDDEN, emptySet()) ?: emptySet())

    /**
     * hiddenCategories copies the stored set into a new HashSet, so callers can change the result
     * without touching the set held by SharedPreferences.
     */
    private fun setHidden(ids: Set<String>) {
        sp.edit().putStringSet(KEY_HIDDEN, ids).apply()
    }

    /** bulk-replace the hidden set. */
    fun setHiddenCategories(ids: Set<String>) = setHidden(ids)

    // ---------- EPG sources ----------

    fun epgSources(): MutableList<String> {
        // Uses the same decode-and-fallback pattern as accounts(), with String elements.
        val json = sp.getString(KEY_EPG_SOURCES, null) ?: return mutableListOf()
        return try {
            gson.fromJson(json, object : TypeToken<MutableList<String>>() {}.type)
                ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun saveEpgSources(list: List<String>) =
        sp.edit().putString(KEY_EPG_SOURCES, gson.toJson(list)).apply()

    fun addEpgSource(url: String) {
        val l = epgSources()
        // Blank URLs and equal duplicates are skipped without writing; adding "a" twice keeps one
        // entry.
        if (url.isNotBlank() && url !in l) { l.add(url); saveEpgSources(l) }
    }

    fun removeEpgSource(index: Int) {
        val l = epgSources()
        // An out-of-range index leaves the list unchanged.
        if (index in l.indices) { l.removeAt(index); saveEpgSources(l) }
    }

    // ---------- channel row text size ----------

    /** default 12 */
    var channelTextSize: Int
        get() = sp.getInt(KEY_CH_SIZE, 12)
        set(v) = sp.edit().putInt(KEY_CH_SIZE, v).apply()

    // ---------- live preview ----------

    var previewEnabled: Boolean
        get() = sp.getBoolean(KEY_PREVIEW, true)
        set(v) = sp.edit().putBoolean(KEY_PREVIEW, v).apply()

    /** default 1 */
    var previewSize: Int
        get() = sp.getInt(KEY_PREVIEW_SIZE, 1)
        set(v) = sp.edit().putInt(KEY_PREVIEW_SIZE, v).apply()

    // ---------- timezone ----------

    /** time zone id; empty when unset */
    var timeZoneId: String
        get() = sp.getString(KEY_TZ, "") ?: ""
        set(v) = sp.edit().putString(KEY_TZ, v).apply()

    // ---------- language ----------

    /** language tag; empty when unset */
    var language: String
        get() = sp.getString(KEY_LANG, "") ?: ""
        set(v) = sp.edit().putString(KEY_LANG, v).apply()

    // ---------- last watched ----------

    var lastStreamId: Long
        get() = sp.getLong(KEY_LAST_SID, -1L)
        set(v) = sp.edit().putLong(KEY_LAST_SID, v).apply()

    /**
     * An empty string means no category has been saved.
     */
    var lastCategoryId: String
        get() = sp.getString(KEY_LAST_CAT, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_CAT, v).apply()

    /**
     * It is set independently of lastCategoryId.
     */
    var lastCategoryName: String
        get() = sp.getString(KEY_LAST_CATNAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_CATNAME, v).apply()

    // ---------- admin password (salt + SHA-256) ----------

    fun hasAdminPassword(): Boolean =
        sp.getString(KEY_ADMIN_HASH, "").orEmpty().isNotEmpty()

    fun setAdminPassword(password: String) {
        // A fresh 16-byte salt on each call means setting the same password twice stores different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Salt and hash are written in one edit, so they are committed together.
        sp.edit()
            .putString(KEY_ADMIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_ADMIN_HASH, hash(salt, password))
            .apply()
    }

    fun checkAdminPassword(password: String): Boolean {
        // With no stored hash, every password fails, including an empty one.
        if (!hasAdminPassword()) return false
        // The NO_WRAP flag here matches the flag used when the salt was encoded.
        val salt = Base64.decode(sp.getString(KEY_ADMIN_SALT, "").orEmpty(), Base64.NO_WRAP)
        // The Base64 strings match only when both the salt and the password equal those used in
        // setAdminPassword.
        return hash(salt, password) == sp.getString(KEY_ADMIN_HASH, "")
    }

    private fun hash(salt: ByteArray, password: String): String {
        // The result is SHA-256 over the salt bytes followed by the UTF-8 password bytes.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        // digest(input) appends the password after the salt, then finishes the hash and resets md.
        val digest = md.digest(password.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    /**
     * These strings are the stored key names; renaming one orphans values already saved under it.
     */
    companion object {
        private const val KEY_ACCOUNTS    = "accounts"
        private const val KEY_CURRENT     = "current_index"
        private const val KEY_HIDDEN      = "hidden_cats"
        private const val KEY_EPG_SOURCES = "epg_sources"
        private const val KEY_CH_SIZE     = "channel_text_size"
        private const val KEY_PREVIEW     = "preview_enabled"
        private const val KEY_PREVIEW_SIZE = "preview_size"
        private const val KEY_TZ          = "time_zone_id"
        private const val KEY_LANG        = "language"
        private const val KEY_LAST_SID    = "last_stream_id"
        private const val KEY_LAST_CAT    = "last_category_id"
        private const val KEY_LAST_CATNAME= "last_category_name"
        private const val KEY_ADMIN_HASH  = "admin_hash"
        private const val KEY_ADMIN_SALT  = "admin_salt"
    }
}
