/*
 * Sets and reads the screen brightness override of the current activity's window for the web
 * layer.
 */
package uk.co.selsatec.dawnchorusaudiorecorder;

import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(
  name = "ScreenBrightness"
)
public class ScreenBrightness extends Plugin {
  @PluginMethod
  public void setBrightness(PluginCall call) {
    Float brightness = call.getFloat("brightness");
    if (brightness == null) {
      call.reject("brightness missing");
      return;
    }

    // Window attributes are changed on the UI thread, and the call resolves only after they are
    // applied.
    getActivity().runOnUiThread(() -> {
      Window window = getActivity().getWindow();
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.screenBrightness = brightness;
      window.setAttributes(layoutParams);
      call.resolve();
    });
  }
  @PluginMethod
  public void getBrightness(PluginCall call) {
    JSObject ret = new JSObject();
    // This reads the window override, which is negative when none is set, not the system
    // brightness.
    ret.put("brightness", getActivity().getWindow().getAttributes().screenBrightness);
    call.resolve(ret);
  }
}
