package uk.co.selsatec.dawnchorusaudiorecorder;

import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

@CapacitorPlugin(
  name = "CopyFile"
)
public class CopyFile extends Plugin {
  @PluginMethod
  public void copy(PluginCall call) {
    // Context.getDataDir, used below, exists only from API level 24.
    if (Build.VERSION.SDK_INT < 24) {
      call.reject("Android version too low");
      return;
    }

    String fromAbsolutePath = call.getString("fromAbsolute");
    String toSubDirectoryPath = call.getString("toSubDirectory");

    if (fromAbsolutePath == null) {
      call.reject("fromAbsolutePath missing");
      return;
    }

    if (toSubDirectoryPath == null) {
      call.reject("toSubDirectoryPath missing");
      return;
    }

    File fromFile = new File(resolveFilePathURI(fromAbsolutePath));
    if (!fromFile.exists()) {
      call.reject("fromFile not exists");
      return;
    }

    File dataDirectory = getContext().getDataDir();
    File toDirectory = new File(dataDirectory, toSubDirectoryPath);
    File toFile = new File(toDirectory, fromFile.getName());
    try {
      // Canonical paths resolve .. and symlinks, so a toSubDirectory such as ../other fails the
      // first check.
      if (!isWithin(dataDirectory, toDirectory) || !isWithin(toDirectory, toFile)) {
        call.reject("toSubDirectoryPath invalid");
        return;
      }
      toDirectory.mkdirs();
      // createNewFile leaves an existing file in place, and the stream in copyFile then truncates
      // and overwrites it.
      toFile.createNewFile();
      copyFile(fromFile, toFile);

      JSObject ret = new JSObject();
      ret.put("filePath", toFile.getAbsolutePath());
      Log.i("DAWN CHORUS", "Copied file: " +  toFile.getAbsolutePath());

      call.resolve(ret);
    } catch (IOException e) {
      call.reject(e.getMessage());
    }
  }

  private void copyFile(File from, File to) throws IOException {
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      byte[] buffer = new byte[1024];
      int length;
      while ((length = in.read(buffer)) > 0) {
        out.write(buffer, 0, length);
      }
    }
  }

  private boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    // Appending the separator stops a sibling like /data/app2 from counting as inside /data/app;
    // equal paths count as within, so a toSubDirectory of . copies into the data directory itself.
    return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  private URI resolveFilePathURI(String filePath) {
    if (filePath.startsWith("file:///")) {
      return URI.create(filePath);
    }
    return new File(filePath).toURI();
  }
}
