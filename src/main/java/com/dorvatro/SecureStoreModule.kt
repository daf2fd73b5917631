/*
 * Stores string key-value pairs for JS in EncryptedSharedPreferences, with keys encrypted by
 * AES256-SIV and values by AES256-GCM under an AES256-GCM master key. All module instances share
 * one lazy handle held in the companion. It is created once under double-checked locking, so warm
 * can start opening it on a background thread before the first call. Each promise method rejects
 * with E_SECURE_STORE when opening failed; writes and removals reject when commit returns false.
 */
package com.dorvatro

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme
import androidx.security.crypto.MasterKey
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.dorvatro.specs.NativeMihrabSecureStoreSpec

class SecureStoreModule(reactContext: ReactApplicationContext) :
  NativeMihrabSecureStoreSpec(reactContext) {

  override fun getName(): String = NAME

  /**
   * Null when the encrypted file could not be opened.
   */
  private fun prefs(): SharedPreferences? = store(reactApplicationContext).value

  override fun setItem(key: String, value: String, promise: Promise) {
    val store = prefs()
    if (store == null) {
      promise.reject(E_STORE, "The secure store could not be opened")
      return
    }

    // commit writes synchronously and returns whether it succeeded, so the promise reports whether
    // the value was saved.
    if (store.edit().putString(key, value).commit()) promise.resolve(null)
    else promise.reject(E_STORE, "Could not save $key")
  }

  override fun getItem(key: String, promise: Promise) {
    val store = prefs()
    if (store == null) {
      promise.reject(E_STORE, "The secure store could not be opened")
      return
    }

    try {
      // A key with no value resolves null; errors thrown while reading reject instead.
      promise.resolve(store.getString(key, null))
    } catch (error: Exception) {
      promise.reject(E_STORE, "Could not read $key", error)
    }
  }

  override fun removeItem(key: String, promise: Promise) {
    val store = prefs()
    if (store == null) {
      promise.reject(E_STORE, "The secure store could not be opened")
      return
    }

    if (store.edit().remove(key).commit()) promise.resolve(null)
    else promise.reject(E_STORE, "Could not remove $key")
  }

  companion object {
    const val NAME = "MihrabSecureStore"
    const val FILE = "RN_ENCRYPTED_STORAGE_SHARED_PREF"
    private const val E_STORE = "E_SECURE_STORE"

    /**
     * Volatile, so the unsynchronized first check in store sees a handle that another thread has
     * published.
     */
    @Volatile
    private var shared: Lazy<SharedPreferences?>? = null

    private fun open(context: Context): SharedPreferences? {
      return try {
        val masterKey = MasterKey.Builder(context)
          .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
          .build()

        EncryptedSharedPreferences.create(
          context,
          FILE,
          masterKey,
          PrefKeyEncryptionScheme.AES256_SIV,
          PrefValueEncryptionScheme.AES256_GCM
        )
      } catch (error: Exception) {
        // No plain fallback: secrets stay out of the unencrypted file, and callers are told.
        Log.e("MihrabSecureStore", "The encrypted preferences could not be opened", error)
        null
      }
    }

    // Opening the store does file, Keystore and crypto work. One shared handle is created lazily,
    // so a warmup thread can open it ahead of the first read or write.
    private fun store(context: Context): Lazy<SharedPreferences?> {
      shared?.let { return it }

      synchronized(this) {
        shared?.let { return it }

        // Lazy keeps whatever open returns, so after a failed open, null is cached for the life of
        // the process.
        return lazy { open(context.applicationContext) }.also { shared = it }
      }
    }

    fun warm(context: Context) {
      val pending = store(context)
      // Reading value on the new thread starts the open; a prefs call on another thread waits for
      // it to finish, because lazy is synchronized by default.
      Thread({ pending.value }, "MihrabSecureStoreWarm").start()
    }
  }
}
