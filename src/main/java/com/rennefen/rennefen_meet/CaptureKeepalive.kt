/*
 * Grants capture leases to Flutter channel owners and keeps one foreground capture service running
 * while any lease wants capture. acquire checks visibility and permission, records the lease in
 * CaptureLeaseState, and holds the caller's result behind an 8-second timeout. It then either
 * reconciles with the attached service or starts the service once. The started service is adopted
 * through attachIfStarting, and reconcile then drops stale leases, promotes the service with the
 * combined mask and answers the held results. Releases, detaches and timeouts call
 * updateAfterRemoval, which reconciles or stops the service, while terminated clears every lease.
 */
package com.rennefen.rennefen_meet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/** UI-agnostic lease authority backed by one app-process foreground capture service. */
object CaptureKeepalive {
  /**
   * visible gates both acquire and the stale-lease drop in reconcile, and context holds the
   * application context, used for permission checks and starting or stopping the service.
   */
  private data class Owner(
      val context: Context,
      val channel: MethodChannel,
      var visible: Boolean = false,
  )

  /**
   * A caller's result held until its lease activates or fails, with the timeout runnable so either
   * path can cancel it.
   */
  private data class Pending(val result: MethodChannel.Result, val timeout: Runnable)

  private val state = CaptureLeaseState()
  private val owners = mutableMapOf<String, Owner>()
  /**
   * Keyed by lease id; failPending and activation both remove the entry before replying, so each
   * result is answered at most once.
   */
  private val pending = mutableMapOf<String, Pending>()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set when a service start is requested and cleared once reconcile runs, the start fails or
   * nothing is wanted; it blocks a second start while one is in flight.
   */
  private var launching = false
  /**
   * The adopted service instance; reconcile returns at once for any other instance.
   */
  internal var service: MeetingCaptureService? = null

  fun register(
      context: Context,
      channel: MethodChannel,
  ): String {
    val owner = state.register()
    owners[owner] = Owner(context.applicationContext, channel)
    return owner
  }

  fun visibility(
      owner: String?,
      visible: Boolean,
  ) {
    // A null or unregistered owner is ignored.
    owner?.let { owners[it] }?.visible = visible
  }

  fun acquire(
      owner: String?,
      kind: String?,
      result: MethodChannel.Result,
  ) {
    val session = owner?.let { owners[it] }
    if (owner == null || session == null || !session.visible) {
      return result.error(
          "CAPTURE_ACTIVITY_NOT_VISIBLE", "Return to the meeting before enabling capture", null)
    }
    val permission = permission(kind)
    // meetingAudio needs no permission; any other kind must map to one, so a null kind returns
    // here, which is why kind!! below cannot throw.
    if (kind != "meetingAudio" && permission == null) {
      return result.error("INVALID_CAPTURE_KIND", "Unknown capture kind", null)
    }
    if (permission != null &&
        session.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      return result.error(
          "CAPTURE_PERMISSION_DENIED", "Capture permission must be granted first", null)
    }

    val lease = state.begin(owner, kind!!)
    // Activation cancels this callback, so it only fires for a lease still waiting after 8000 ms,
    // which is dropped and answered with CAPTURE_SERVICE_TIMEOUT.
    val timeout = Runnable {
      if (state.release(owner, lease.id) != null) {
        failPending(lease.id, "CAPTURE_SERVICE_TIMEOUT")
        updateAfterRemoval(session.context)
      }
    }
    pending[lease.id] = Pending(result, timeout)
    handler.postDelayed(timeout, 8000)
    service?.let {
      reconcile(it)
      return
    }
    // While a start is already in flight the new lease just waits; the reconcile after adoption
    // picks it up from the snapshot.
    if (!launching) {
      launching = true
      try {
        val intent = Intent(session.context, MeetingCaptureService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          session.context.startForegroundService(intent)
        } else {
          session.context.startService(intent)
        }
      } catch (_: Exception) {
        launching = false
        terminated("CAPTURE_SERVICE_START_FAILED")
      }
    }
  }

  fun release(
      owner: String?,
      lease: String?,
      result: MethodChannel.Result,
  ) {
    if (owner == null || lease == null) {
      return result.error("INVALID_CAPTURE_LEASE", "A capture lease is required", null)
    }
    // An unknown lease is not an error, so a repeated release also gets success.
    state.release(owner, lease)?.also {
      failPending(lease, "CAPTURE_LEASE_RELEASED")
      owners[owner]?.let { updateAfterRemoval(it.context) }
    }
    result.success(null)
  }

  fun detach(owner: String?) {
    if (owner == null) return
    val session = owners.remove(owner) ?: return
    // Waiting leases of this owner fail, and those already active are reported through leasesEnded
    // on the removed owner's channel.
    val released = state.detach(owner)
    released.forEach { failPending(it.id, "CAPTURE_OWNER_DETACHED") }
    val wereActive = released.filter { it.active }.map { it.id }
    if (wereActive.isNotEmpty()) notifyEnded(session, wereActive, "CAPTURE_OWNER_DETACHED")
    updateAfterRemoval(session.context)
  }

  private fun updateAfterRemoval(context: Context) {
    service?.let {
      reconcile(it)
      return
    }
    // With no service adopted yet, a zero mask means nothing is wanted, so the in-flight start is
    // cancelled by stopping the service.
    if (state.desiredMask() == 0) {
      launching = false
      context.stopService(Intent(context, MeetingCaptureService::class.java))
    }
  }

  internal fun attachIfStarting(running: MeetingCaptureService) {
    // Only a start this object requested and still needs is adopted; otherwise service stays null
    // and reconcile ignores the instance.
    if (service == null && launching && state.desiredMask() != 0) service = running
  }

  internal fun reconcile(running: MeetingCaptureService) {
    if (service !== running) return
    launching = false
    // Leases not yet active are dropped if their owner detached, became invisible or lost the
    // permission since acquire; active leases are kept.
    state.snapshot().forEach { lease ->
      if (!lease.active) {
        val session = owners[lease.owner]
        val permission =
            when (lease.type) {
              CaptureLeaseState.CAMERA -> Manifest.permission.CAMERA
              CaptureLeaseState.MICROPHONE -> Manifest.permission.RECORD_AUDIO
              else -> null
            }
        if (session == null ||
            !session.visible ||
            (permission != null &&
                session.context.checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED)) {
          state.release(lease.owner, lease.id)
          failPending(lease.id, "CAPTURE_ACTIVITY_OR_PERMISSION_LOST")
        }
      }
    }
    val mask = state.desiredMask()
    if (mask == 0) {
      service = null
      running.finish()
      return
    }
    try {
      // If promotion throws, every waiting lease fails, terminated ends the active ones, and the
      // service finishes.
      running.promote(mask)
    } catch (_: Exception) {
      state.snapshot().filter { !it.active }.forEach {
        state.release(it.owner, it.id)
        failPending(it.id, "CAPTURE_FOREGROUND_PROMOTION_FAILED")
      }
      service = null
      terminated("CAPTURE_FOREGROUND_PROMOTION_FAILED")
      running.finish()
      return
    }

    // Each lease that activates is answered with its id; if that reply throws, the lease is
    // released and reconcile runs again to promote without it, and the rerun ends because that
    // lease has left the snapshot.
    var removedAfterCallbackFailure = false
    state.snapshot().forEach { lease ->
      if (state.activate(lease.id)) {
        pending.remove(lease.id)?.let { waiter ->
          handler.removeCallbacks(waiter.timeout)
          try {
            waiter.result.success(lease.id)
          } catch (_: Exception) {
            state.release(lease.owner, lease.id)
            removedAfterCallbackFailure = true
          }
        }
      }
    }
    if (removedAfterCallbackFailure) reconcile(running)
  }

  private fun failPending(
      lease: String,
      reason: String,
  ) {
    pending.remove(lease)?.let { waiter ->
      handler.removeCallbacks(waiter.timeout)
      // Reply errors are swallowed so one failing result does not break the caller's loop.
      runCatching {
        waiter.result.error(
            reason, "Unable to keep capture active; return to the meeting and retry", null)
      }
    }
  }

  internal fun terminated(reason: String) {
    launching = false
    val activeByOwner = mutableMapOf<String, MutableList<String>>()
    // Example: owner A holds active l1 and l2 and waiting l3; l3's result gets the error and A
    // gets one leasesEnded call with l1 and l2. Detached owners get no notice.
    state.clear().forEach { lease ->
      if (lease.active) activeByOwner.getOrPut(lease.owner) { mutableListOf() }.add(lease.id)
      else failPending(lease.id, reason)
    }
    activeByOwner.forEach { (owner, leases) -> owners[owner]?.let { notifyEnded(it, leases, reason) } }
  }

  private fun notifyEnded(
      owner: Owner,
      leases: List<String>,
      reason: String,
  ) {
    runCatching {
      owner.channel.invokeMethod("leasesEnded", mapOf("leases" to leases, "reason" to reason))
    }
  }

  private fun permission(kind: String?): String? = when (kind) {
    "microphone" -> Manifest.permission.RECORD_AUDIO
    "camera" -> Manifest.permission.CAMERA
    else -> null
  }
}
