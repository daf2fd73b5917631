@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorvatro

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

import java.io.File
import java.util.Objects
import java.util.concurrent.CancellationException

import androidx.pdf.Highlight
import androidx.pdf.PdfDocument
import androidx.pdf.PdfFeature
import androidx.pdf.PdfPoint
import androidx.pdf.PdfRect
import androidx.pdf.SandboxedPdfLoader
import androidx.pdf.view.PdfView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The PDF reader: tone filters (night / sepia) via a color matrix, zoom
 * relative to the first-load fit, and a search that scrolls to and
 * highlights its matches.
 */
class MihrabPdfReaderView(
  private val reactContext: ThemedReactContext
) : FrameLayout(reactContext) {

  private val pdf = PdfView(reactContext)
  private var document: PdfDocument? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var job: Job? = null
  private var findJob: Job? = null
  private var pageKey = 0
  private var stepKey = 0
  private var findKey = 0
  private var zoomKey = 0
  private var targetKey = 0
  private var waitingZoom = 0.0
  private var opened = ""
  /** First-page-fit zoom — 1.0 on the button maps to this. 0 until the
   *  document lays out. */
  private var baseZoom = 0f

  /** Path (optionally file://) of the document that commit() opens. */
  var path: String = ""

  // ——— View contract ———
  /** Page to land on when the document opens. */
  var page: Int = 0
  private var saidPage = -1
  /** Percentage (100 = first-page-fit) of the last topPdfViewport. */
  private var saidZoom = -1

  var tone: String = "paper"
    set(value) {
      if (field == value) return
      field = value
      // Night maps each channel c to 235 - 0.9c: white 255 becomes 5.5, black becomes 235.
      val m: ColorMatrix? = when (value) {
        "night" -> ColorMatrix(floatArrayOf( // inverted, warm
          -0.9f, 0f, 0f, 0f, 235f,
          0f, -0.9f, 0f, 0f, 235f,
          0f, 0f, -0.9f, 0f, 235f,
          0f, 0f, 0f, 1f, 0f,
        ))
        "sepia" -> ColorMatrix(floatArrayOf(
          1f, 0f, 0f, 0f, 0f,
          0f, 0.95f, 0f, 0f, 0f,
          0f, 0f, 0.82f, 0f, 0f,
          0f, 0f, 0f, 1f, 0f,
        ))
        else -> null
      }
      // A hardware layer with this paint filters everything the view draws; "paper" drops the
      // layer and filter.
      pdf.setLayerType(if (m == null) View.LAYER_TYPE_NONE else View.LAYER_TYPE_HARDWARE,
        m?.let { Paint().apply { colorFilter = ColorMatrixColorFilter(it) } })
    }

  // ——— Find state. `matches` is page-ordered; `shown` indexes them ———
  class Match(val page: Int, val rects: List<RectF>)
  private var matches: List<Match> = emptyList()
  private var shown = -1

  /** Re-measure and lay out once the request is posted; skipped while the
   *  constructor is still building the tree. */
  override fun requestLayout() {
    super.requestLayout()
    // The FrameLayout constructor and addView in init call this before settle is initialised;
    // built stays false until init ends.
    if (built) post(settle)
  }

  private var built = false
  private val settle = Runnable {
    remeasure(this)
  }

  private fun emit(name: String, data: WritableMap) {
    // Without a dispatcher the event is dropped.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
    dispatcher.dispatchEvent(PdfEvent(UIManagerHelper.getSurfaceId(this), id, name, data))
  }

  class PdfEvent(
    surfaceId: Int, viewTag: Int,
    private val name: String,
    private val data: WritableMap
  ) : Event<PdfEvent>(surfaceId, viewTag) {
    override fun getEventName() = name
    override fun getEventData(): WritableMap = data
  }

  init {
    addView(pdf, LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    pdf.addOnViewportChangedListener(object : PdfView.OnViewportChangedListener {
      override fun onViewportChanged(
        firstVisiblePage: Int,
        visiblePagesCount: Int,
        pageLocations: SparseArray<RectF>,
        zoomLevel: Float
      ) {
        report(reading(firstVisiblePage, pageLocations), zoomLevel)
      }
    })
    pdf.addOnFirstContentLoadListener(object : PdfView.OnFirstContentLoadListener {
      override fun onFirstContentLoad() {
        if (pdf.zoom > 0f) baseZoom = pdf.zoom
        saidZoom = -1 // re-fit must re-arm emission
        report(pdf.firstVisiblePage, pdf.zoom)
        // A zoom requested before the doc loaded waits for the fit
        val w = waitingZoom
        waitingZoom = 0.0
        // waitingZoom of 0 means nothing is pending; it is cleared before applying so it runs
        // once.
        if (w > 0 && baseZoom > 0) applyZoom(w)
      }
    })
    built = true
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Width change: scale the baseline with it and re-report the viewport.
    if (w > 0 && oldw > 0 && w != oldw && baseZoom > 0f) {
      // Keeps the button scale tied to the fit: going from 1080 to 2160 px wide doubles baseZoom,
      // so a step of 1.0 still means fit.
      baseZoom *= w.toFloat() / oldw
      saidZoom = -1
      post { reportCurrentPage(this) }
    }
  }

  // ——— Open / close ———

  fun commit() {
    val src = path.removePrefix("file://")
    // opened is set before loading, so a repeated commit with the same path does nothing while the
    // first load runs.
    if (src.isEmpty() || src == opened) return
    opened = src
    job?.cancel()
    job = scope.launch {
      try {
        // A null context throws here and is reported as topPdfError.
        val appContext = Objects.requireNonNull(reactContext.applicationContext)
        val doc = SandboxedPdfLoader(appContext).openDocument(Uri.fromFile(File(src)))
        // The old document is closed only once the new one opened; a failed open keeps the old one
        // showing.
        document?.close()
        document = doc
        // While baseZoom is 0, report() stays silent until onFirstContentLoad sets the new fit.
        baseZoom = 0f        // fresh doc re-fits itself in first-load
        saidPage = -1
        pdf.pdfDocument = doc
        // A throwing check counts as no search support.
        val canSearch = try { doc.isFeatureSupported(PdfFeature.SEARCH) } catch (e: Throwable) { false }
        emit("topPdfReady", Arguments.createMap().apply {
          putBoolean("search", canSearch)
        })
        // The max(0, …) keeps the range valid for a zero-page document, where coerceIn would
        // otherwise throw because max < min.
        val target = page.coerceIn(0, Math.max(0, doc.pageCount - 1))
        if (target > 0) {
          // Arrive now and again once the view has settled.
          arriving = true
          arriveBy = System.currentTimeMillis() + ARRIVE_MS
          pdf.scrollToPage(target)
          // The second scroll runs only if no viewport report past the target and no user move has
          // ended the arrival.
          pdf.post { if (arriving) pdf.scrollToPage(target) }
        }
      } catch (e: CancellationException) {
        throw e // a superseded or closed open keeps the newer path and reports nothing
      } catch (e: Exception) {
        // Forget the failed path so the same one can be retried.
        opened = ""
        emit("topPdfError", Arguments.createMap().apply {
          putString("message", e.message ?: e.javaClass.simpleName)
        })
      }
    }
  }

  /** Cancels all work and closes the document; close errors are ignored. */
  fun close() {
    scope.cancel()
    try { document?.close() } catch (e: Exception) {}
    document = null
  }

  /** Jump to a 0-based page. */
  fun goTo(target: Int, key: Int) {
    // Requests are edge-triggered: the same key again is ignored, so each new jump needs a new
    // key.
    if (key == targetKey) return
    targetKey = key
    val doc = document ?: return
    arriving = false // an explicit move outranks the arrival lock
    pdf.scrollToPage(target.coerceIn(0, Math.max(0, doc.pageCount - 1)))
  }

  /** Scroll by ±0.85 of the view height per step. */
  fun pageBy(by: Int, key: Int) {
    if (key == pageKey) return
    pageKey = key
    if (document == null) return
    arriving = false
    // Example: height 2000 and by = -1 scroll up 1700 px.
    pdf.scrollBy(0, (pdf.height * by * SCREEN_PART).toInt())
  }

  // ——— The viewport handshake ———

  // Arrival window: pages before the target must not be reported while
  // the reader scrolls to it.
  private var arriving = false
  private var arriveBy = 0L

  private fun report(first: Int, zoom: Float) {
    // No baseline yet — nothing meaningful to report.
    if (zoom <= 0f || baseZoom <= 0f) return
    if (arriving) {
      // Pages before the target are ignored until the window ends
      if (first < page && System.currentTimeMillis() <= arriveBy) return
      arriving = false
    }
    // Example: zoom 1.37 over baseZoom 1.0 gives 27.4, rounded to 27, times 5 = 135, reported as
    // 1.35.
    val pct = Math.round(zoom / baseZoom * 20f) * 5    // 5% steps (100 = fit)
    // Emits only when page or rounded zoom changed; resetting saidZoom to -1 forces the next one.
    if (first == saidPage && pct == saidZoom) return
    saidPage = first
    saidZoom = pct
    emit("topPdfViewport", Arguments.createMap().apply {
      putInt("page", first)
      putDouble("zoom", pct / 100.0) // as a factor of the fit
    })
  }

  /** The reading page is the one showing the most height on screen;
   *  `first` when none shows any. */
  private fun reading(first: Int, locations: SparseArray<RectF>): Int {
    var page = first
    var best = 0f
    for (i in 0 until locations.size()) {
      val r = locations.valueAt(i)
      // Heights are clipped to the view's 0..height; an off-screen page gives a negative overlap
      // and never beats best.
      val overlap = Math.min(r.bottom, pdf.height.toFloat()) - Math.max(r.top, 0f)
      if (overlap > best) { best = overlap; page = locations.keyAt(i) }
    }
    return page
  }

  companion object {
    /** Scrolls down and back by a pixel so the view refreshes its viewport. */
    private fun nudgeViewport(v: MihrabPdfReaderView) {
      v.pdf.scrollBy(0, 1); v.pdf.scrollBy(0, -1)
    }
    private fun reportCurrentPage(v: MihrabPdfReaderView) {
      // Before any report saidPage is -1; it is clamped to page 0.
      v.report(v.saidPage.coerceAtLeast(0), v.pdf.zoom)
    }
    /** Measures and lays out the view again at its current size. */
    private fun remeasure(v: MihrabPdfReaderView) {
      v.measure(
        View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY))
      v.layout(v.left, v.top, v.right, v.bottom)
    }
    private const val MARK_SHOWN = 0x99FF9800.toInt()        // the shown match
    private const val MARK_OTHER = 0x66FFE082                // the other matches
    private const val ARRIVE_MS = 2500L                      // arrival window
    private const val SCREEN_PART = 0.85f                    // view-height share per page step
    private const val REDRAW_MS = 120L                       // delay before the post-zoom nudge
  }

  // ——— Zoom — step 1.0 is the first-load fit (baseZoom).

  fun zoomTo(step: Double, key: Int) {
    if (key == zoomKey) return
    zoomKey = key
    if (baseZoom <= 0f || document == null) {
      // No baseline yet — apply it on first load
      waitingZoom = step
      return
    }
    applyZoom(step)
  }

  private fun applyZoom(percent: Double) {
    // Keep the point under the view center in place across the zoom.
    val cx = pdf.width / 2f
    val cy = pdf.height / 2f
    val anchor = pdf.pageLayoutManager?.getPdfPointAt(
      pdf.toContentX(cx), pdf.toContentY(cy), pdf.getVisibleAreaInContentCoords(), true)
    // Read before the zoom changes; used only when no anchor point is found.
    val keptPage = saidPage
    // Example: step 1.5 with baseZoom 0.8 asks for 1.2, then clamped to the view's min/max.
    pdf.zoom = (baseZoom * percent.toFloat()).coerceIn(pdf.minZoom, pdf.maxZoom)
    if (anchor != null) pdf.scrollToPosition(anchor)
    else if (keptPage >= 0) pdf.scrollToPage(keptPage)
    // Nudge the scroll after a short delay so the viewport is refreshed.
    pdf.postDelayed({ nudgeViewport(this) }, REDRAW_MS)
  }


  // ——— Search ———

  fun find(query: String, key: Int) {
    if (key == findKey) return
    findKey = key
    // matches is emptied at once, so findStep does nothing until the new search finishes.
    findJob?.cancel()
    matches = emptyList()
    shown = -1
    val doc = document ?: return
    val q = query.trim()
    if (q.isEmpty()) {
      pdf.setHighlights(emptyList())
      return
    }
    findJob = scope.launch {
      val out = ArrayList<Match>()
      try {
        val hits = doc.searchDocument(q, 0 until doc.pageCount)
        for (i in 0 until hits.size()) {
          for (h in hits.valueAt(i)) out.add(Match(hits.keyAt(i), h.bounds))
        }
      } catch (e: CancellationException) {
        // Rethrowing keeps a superseded search from overwriting the matches of the one that
        // replaced it; other errors end as zero matches and still emit count 0.
        throw e // a cancelled search never paints
      } catch (e: Exception) {
        out.clear()
      }
      matches = out
      // First hit at or after the reading position, else the first one.
      shown = out.indexOfFirst { it.page >= saidPage }
        .let { if (it >= 0 || out.isEmpty()) it else 0 }
      showMatch()
    }
  }

  fun findStep(by: Int, key: Int) {
    if (key == stepKey) return
    stepKey = key
    if (matches.isEmpty()) return
    // Wraps both ways; adding size again keeps a negative remainder in range. With size 3, shown 0
    // and by -1: ((-1 % 3) + 3) % 3 = 2.
    shown = ((shown + by) % matches.size + matches.size) % matches.size
    showMatch()
  }

  private fun showMatch() {
    val m = matches.getOrNull(shown)
    // Highlights only on the shown match's page and its neighbours; the
    // shown match gets the stronger mark.
    val pairs = ArrayList<Highlight>()
    if (m != null) {
      for ((i, match) in matches.withIndex()) {
        // Matches on pages further away get no highlight.
        if (match.page !in (m.page - 1)..(m.page + 1)) continue
        for (r in match.rects) pairs.add(
          Highlight(PdfRect(match.page, r), if (i == shown) MARK_SHOWN else MARK_OTHER))
      }
    }
    pdf.setHighlights(pairs)
    if (m != null) {
      arriving = false // the user intends to be *there*, now
      val r = m.rects.firstOrNull()
      if (r != null) pdf.scrollToPosition(PdfPoint(m.page, r.centerX(), r.centerY()))
      else pdf.scrollToPage(m.page)
    }
    emit("topPdfFind", Arguments.createMap().apply {
      putInt("count", matches.size)
      // 1-based; 0 when nothing is shown.
      putInt("index", shown + 1)
    })
  }
}
