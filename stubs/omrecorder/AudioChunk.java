// Stand-in for the omrecorder library (no registry serves it): one chunk of PCM read from the microphone.
package omrecorder;

public final class AudioChunk {
  final byte[] bytes;

  AudioChunk(byte[] bytes) {
    this.bytes = bytes;
  }
}
