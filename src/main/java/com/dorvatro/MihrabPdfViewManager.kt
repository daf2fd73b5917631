/*
 * Exposes MihrabPdfReaderView to React Native as the native component MihrabPdfView. Plain props
 * (path, page, tone) are assigned to view fields. Command props (goTo, zoomTo, find, findStep,
 * pageBy) arrive as maps that carry a key and call view methods straight away. After each batch of
 * prop updates the view's commit runs, and a dropped view is closed. Four direct events let the
 * view send viewport, error, find and ready results to JS handlers.
 */
package com.dorvatro

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MihrabPdfViewManager : SimpleViewManager<MihrabPdfReaderView>() {

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): MihrabPdfReaderView {
    return MihrabPdfReaderView(context)
  }

  @ReactProp(name = "path")
  fun setPath(view: MihrabPdfReaderView, value: String?) {
    // A cleared path becomes an empty string rather than null.
    view.path = value ?: ""
  }

  @ReactProp(name = "page", defaultInt = 0)
  fun setPage(view: MihrabPdfReaderView, value: Int) {
    view.page = value
  }

  @ReactProp(name = "tone")
  fun setTone(view: MihrabPdfReaderView, value: String?) {
    view.tone = value ?: "paper"
  }

  @ReactProp(name = "goTo")
  fun setGoTo(view: MihrabPdfReaderView, value: ReadableMap?) {
    // A null map, from a cleared or unset prop, runs no command; each command setter below does
    // the same.
    if (value == null) {
      return
    }

    view.goTo(value.getInt("page"), value.getInt("key"))
  }

  @ReactProp(name = "zoomTo")
  fun setZoomTo(view: MihrabPdfReaderView, value: ReadableMap?) {
    if (value == null) {
      return
    }

    view.zoomTo(value.getDouble("step"), value.getInt("key"))
  }

  @ReactProp(name = "find")
  fun setFind(view: MihrabPdfReaderView, value: ReadableMap?) {
    if (value == null) {
      return
    }

    // A missing or null query is passed to the view as an empty string.
    view.find(value.getString("query") ?: "", value.getInt("key"))
  }

  @ReactProp(name = "findStep")
  fun setFindStep(view: MihrabPdfReaderView, value: ReadableMap?) {
    if (value == null) {
      return
    }

    view.findStep(value.getInt("by"), value.getInt("key"))
  }

  @ReactProp(name = "pageBy")
  fun setPageBy(view: MihrabPdfReaderView, value: ReadableMap?) {
    if (value == null) {
      return
    }

    view.pageBy(value.getInt("by"), value.getInt("key"))
  }

  override fun onAfterUpdateTransaction(view: MihrabPdfReaderView) {
    super.onAfterUpdateTransaction(view)
    // Calling commit after super means it runs once all props of this transaction have been set.
    view.commit()
  }

  override fun onDropViewInstance(view: MihrabPdfReaderView) {
    view.close()
    super.onDropViewInstance(view)
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    // Each top-prefixed native event name maps to the JS prop that receives it; for example,
    // topPdfReady reaches onPdfReady.
    return mapOf(
      "topPdfViewport" to mapOf("registrationName" to "onPdfViewport"),
      "topPdfError" to mapOf("registrationName" to "onPdfError"),
      "topPdfFind" to mapOf("registrationName" to "onPdfFind"),
      "topPdfReady" to mapOf("registrationName" to "onPdfReady")
    )
  }

  companion object {
    const val MIN_SDK = 28
    const val NAME = "MihrabPdfView"
  }
}
