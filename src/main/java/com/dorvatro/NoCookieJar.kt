/*
 * Keeps no cookies for React Native networking: requests get none, response cookies are dropped,
 * and changes to the jar are ignored.
 */
package com.dorvatro

import com.facebook.react.modules.network.CookieJarContainer
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class NoCookieJar : CookieJarContainer {
  override fun loadForRequest(url: HttpUrl): List<Cookie> = emptyList()
  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit
  override fun setCookieJar(cookieJar: CookieJar) = Unit
  override fun removeCookieJar() = Unit
}
