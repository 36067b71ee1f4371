/*
 * Runs the app inside Robolectric, either for AppTest or from the command line. main stores the
 * calls file path as a system property and hands Start to JUnit, so the `start` test runs under
 * the Robolectric runner and prints the answer to each call. launch builds a resumed MainActivity.
 * post sends a message through the WebView's androidBridge interface and then polls. On each pass
 * it answers any new permission request, idles the main looper and checks the last evaluated
 * JavaScript for the call's id.
 */
package com.zalretec.dawnchorus;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app in Robolectric, its Android host here, and posts the calls of the file named on the command line. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * The id increases with each post for the whole JVM, so an answer left over from an earlier call
   * cannot match a new one.
   */
  private static int callbackId;
  /**
   * getLastRequestedPermission keeps returning the same request, so it is remembered here to
   * answer each request only once.
   */
  private static ShadowActivity.PermissionsRequest answered;
  /** Whether the user taps Allow when a permission is requested. */
  public static boolean allow;

  public static void main(String[] args) {
    // JUnit creates the test class itself and passes it no arguments, so the path travels in a
    // system property.
    System.setProperty("calls", args[0]);
    JUnitCore.main(Start.class.getName());
  }

  /** Stand-ins: a microphone paced like real time, and the media info Robolectric's player asks for. */
  public static MainActivity launch() {
    allow = true;
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Math.max keeps even a tiny read sleeping at least 1 ms, so the reading thread never
        // spins without pausing.
        SystemClock.sleep(Math.max(1, size / 88));
        return size;
      }
    });
    // The same info is used for any data source: a 60000 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a call as the page's JavaScript does; answers what is sent back to the WebView, or null after 5 s. */
  public static String post(MainActivity activity, JSONObject call) throws Exception {
    String id = String.valueOf(++callbackId);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
      .postMessage(call.put("type", "message").put("callbackId", id).toString());
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != answered) {
        answered = request;
        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so the allow branch
        // only has to grant in the shadow.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) shadowOf(activity).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The result is delivered to the activity as the system would deliver it, which lets the
        // plugin resume or reject the pending call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      }
      // Runs the tasks posted to the main thread, where the bridge evaluates its callback
      // JavaScript.
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // Only the most recent evaluated script is checked, matched on its quoted callbackId.
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
    }
    return null;
  }

  public static Map<String, ?> plugins(Bridge bridge) {
    // Reads Bridge's private plugins field by reflection. Its keys are the registered plugin
    // names.
    return ReflectionHelpers.getField(bridge, "plugins");
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = launch();
    Bridge bridge = activity.getBridge();
    System.out.println("page: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    System.out.println("plugins: " + plugins(bridge).keySet());
    // Each non-blank line of the file is one JSON call, and its answer is printed after it.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      String answer = post(activity, new JSONObject(line));
      System.out.println(line + "\n  -> " + (answer == null ? "no answer within 5 s" : answer));
    }
  }
}
