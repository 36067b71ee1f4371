package uk.co.selsatec.dawnchorusaudiorecorder;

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
  }
  @PluginMethod
  public void getBrightness(PluginCall call) {

  }
}
