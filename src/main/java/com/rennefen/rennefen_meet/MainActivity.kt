package com.rennefen.rennefen_meet

import com.rennefen.aliyunrtc.RennefenAliyunRtcPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
  private var captureOwner: String? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // The part that Flutter's generated plug-in registrant plays.
    flutterEngine.plugins.add(RennefenAliyunRtcPlugin())
    val channel =
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "rennefen/capture_keepalive")
    val owner = CaptureKeepalive.register(this, channel)
    captureOwner = owner
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "acquire" -> CaptureKeepalive.acquire(owner, call.argument("kind"), result)
        "release" -> CaptureKeepalive.release(owner, call.argument("lease"), result)
        else -> result.notImplemented()
      }
    }
  }

  override fun onStart() {
    super.onStart()
    CaptureKeepalive.visibility(captureOwner, true)
  }

  override fun onStop() {
    CaptureKeepalive.visibility(captureOwner, false)
    super.onStop()
  }

  override fun onDestroy() {
    CaptureKeepalive.detach(captureOwner)
    captureOwner = null
    super.onDestroy()
  }
}
