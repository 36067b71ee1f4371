// Stand-in for the omrecorder library (no registry serves it): a recording that can be started and stopped.
package omrecorder;

import java.io.IOException;

public interface Recorder {
  void startRecording();

  void stopRecording() throws IOException;
}
