package com.renmevan.gate

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Handler

import com.renmevan.gate.link.LinkMatcher
import com.renmevan.gate.utils.NfcUtils

import java.lang.ref.WeakReference
import java.net.URL

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class NfcManager(val context: Context): NfcAdapter.ReaderCallback {
  data class ScanSingleUrlTask(
    val activity: WeakReference<Activity>,
    val matcher: LinkMatcher,
    val deferred: DeferredObject<Uri, Exception, Void> = DeferredObject(),
    var isResultDelivered: Boolean = false
  ) {
    fun isUrlMatch(url: URL): Boolean {
      // toURI throws on URLs that are not valid URIs; any parse failure counts as no match instead
      // of failing the scan.
      val uri = try { Uri.parse(url.toURI().toString()) } catch (e: Exception) { return false }
      return matcher.matches(uri)
    }
  }

  private val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(context)
  /**
   * Handler() binds to the looper of the constructing thread, so the delayed stop runs there.
   */
  private var handler: Handler = Handler()
  // Same instance for posting and removing, so a pending delayed stop can be cancelled
  private val delayedStopScanRunnable = Runnable { delayedStopScan() }
  private var scanTask: ScanSingleUrlTask? = null
  private var isScanning = false

  fun isAvailable(): Boolean {
    return nfcAdapter != null
  }

  fun isEnabled(): Boolean {
    return nfcAdapter != null && nfcAdapter.isEnabled
  }

  fun ensureNfcEnabled(): Promise<Void, Exception, Void> {
    val deferred = DeferredObject<Void, Exception, Void>()
    when (isEnabled()) {
      true -> deferred.resolve(null)
      false -> deferred.reject(NfcDisabledException())
    }
    return deferred.promise()
  }

  /**
   * Scans for one link that matches [matcher]. Returns a promise that resolves with the URI of the
   * first matching record once a matching tag is scanned. If [scanSingleURLWithMatcher] is called
   * again before the task completes, the first task is rejected with [TaskCancelledException].
   * Once a result is delivered, further tags are ignored.
   *
   * @param activity the activity used to enable reader mode
   * @param matcher matches the link of the tag that should be scanned
   *
   * @return [Promise]
   */
  fun scanSingleURLWithMatcher(activity: Activity, matcher: LinkMatcher): Promise<Uri, Exception, Void> {
    // A previous task still pending is rejected before the adapter check, so it is cancelled even
    // when this call fails. One that already delivered its result is left settled.
    scanTask?.deferred?.takeIf { it.isPending }?.reject(TaskCancelledException())
    if (nfcAdapter == null) {
      return DeferredObject<Uri, Exception, Void>().reject(NfcUnavailableException())
    }

    val task = ScanSingleUrlTask(WeakReference(activity), matcher)
    scanTask = task
    // A stop still pending from the previous result must not end this task.
    handler.removeCallbacks(delayedStopScanRunnable)

    // Reader mode stays on across tasks; a new task only replaces the one onTagDiscovered checks.
    if (!isScanning) {
      startScan(activity)
    }

    return task.deferred.promise()
  }

  private fun startScan(activity: Activity) {
    nfcAdapter ?: throw NfcUnavailableException()
    // Cancels any pending delayed stop so it cannot turn reader mode off or clear a new task.
    handler.removeCallbacks(delayedStopScanRunnable)
    isScanning = true
    nfcAdapter.enableReaderMode(
      activity,
      this,
      NfcAdapter.FLAG_READER_NFC_A
        or NfcAdapter.FLAG_READER_NFC_B
        or NfcAdapter.FLAG_READER_NFC_F
        or NfcAdapter.FLAG_READER_NFC_V
        or NfcAdapter.FLAG_READER_NFC_BARCODE,
      null)
  }

  fun cancelScanTask() {
    stopScan()
    scanTask?.let {
      if (!it.isResultDelivered) {
        it.deferred.reject(TaskCancelledException())
      }
      scanTask = null
    }
  }

  fun stopScan() {
    // Uses the current task's activity; if none is left, only the flag is reset.
    scanTask?.activity?.get()?.let {
      nfcAdapter?.disableReaderMode(it)
    }
    isScanning = false
  }

  fun delayedStopScan() {
    stopScan()
    scanTask = null
  }

  override fun onTagDiscovered(tag: Tag?) {
    val task = scanTask
    if (task == null) {
      stopScan()
      return
    }

    // Tags arriving after the first match, until the delayed stop, are ignored.
    if (task.isResultDelivered) {
      return
    }

    // Tags without NDEF, and blank NDEF tags with no message, give null and are skipped.
    Ndef.get(tag!!)?.let { ndef ->
      val matchedRecord = ndef.cachedNdefMessage?.records?.firstOrNull { record ->
        val url = NfcUtils.getNdefRecordUrl(record)
        url?.let { task.isUrlMatch(it) } == true
      }
      matchedRecord?.let { record ->
        task.isResultDelivered = true
        // Reader mode stays on 5000 ms after a match, then delayedStopScan disables it and clears
        // the task.
        handler.postDelayed(delayedStopScanRunnable, 5000)
        task.deferred.resolve(record.toUri())
      }
    }
  }
}
