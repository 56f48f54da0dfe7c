package us.melrinia.audio;

import java.io.IOException;

public class WAV extends Sound {

   static final int HDR_RIFF = 0x46464952;
   static final int HDR_WAVE = 0x45564157;
   static final int HDR_FMT  = 0x20746d66;

   private int dataOffset = -1;

   /* Constructor
    */
   public WAV(byte[] data) {
      super(data);
      checkHeader();
   }

   public WAV(SmartStream stream) {
      super(stream);
      checkHeader();
   }

   /* Check WAV header
    */
   private void checkHeader() {
      if (dataStream != null) {
         try {
            dataStream.reset();
            int riffHeader = readField4();   //  0.. 3    RIFF header

            int waveLength = readField4();   //  4.. 7    File length - 8
                                             //  8..11    0x57415645 = "WAVE"
            int waveHeader = readField4();
                                             // 12..15    0x20746d66 = "fmt "
            int fmtHeader = readField4();    //
                                             // 16..19    Length of fmt
            readField4();                    //           block (16L)
                                             // 20..21    1W = uncompressed code (PCM)
            readField2();
                                             // 22..23    1W = mono
            channels = readField2();         //           2W = stereo
            rate = readField4();             // 24..27    AUDIO Sampling rate
            readField4();                    // 28..31    Average bytes/sec
                                             // 32..33    Bytes/sample block
            readField2();
            readField2();                    // 34..35    Bits/sample (2W=16 or 1W=8)
            // Only mono RIFF/WAVE files are accepted. Anything else leaves dataOffset at -1, so
            // isValid reports false.
            if (riffHeader == HDR_RIFF && waveHeader == HDR_WAVE && fmtHeader == HDR_FMT && channels == 1) {
               // Audio is taken to start after the 36 fixed header bytes just read and the 8-byte
               // header of the data chunk that follows them; the file is 8 + waveLength bytes.
               dataOffset = dataStream.tell() + 8;
               setLength(Bytes2Time(waveLength + 8 - dataOffset));
            }
         } catch (IOException exception) {}
      }
   }

   public boolean isValid() {
      return super.isValid() && dataOffset >= 0;
   }

   public boolean isReady(float offset) {
      // While the stream is still loading, playback may start only once the buffered audio reaches
      // at least MIN_DOWNLOAD seconds past the requested offset.
      if (dataStream.getProgress() < 1f) {
         return Bytes2Time(dataStream.getCount()) >= offset + MIN_DOWNLOAD;
      } else {
         return true;
      }
   }

   /* Streamer's thread entry
    */
   public void run() {

      int offset = Time2Bytes(startOffset);

      // If the start position is past the end of the stream, nothing is written.
      if (dataOffset + offset < dataStream.getLength()) {
         try {
            dataStream.seek(dataOffset + offset);
            while (dataStream.available () > 0 && !abort) {
               write(dataStream.read(bytes));
            }
         } catch (IOException exception) {
            setActive(false);
         }
      }

      // Cleared on every exit path, including abort and read errors.
      playThread = null;
   }

   /* Little-endian 16-bit field
    */
   private int readField2() throws IOException {
      byte byte0 = (byte)dataStream.read();
      byte byte1 = (byte)dataStream.read();
      // Masking stops sign extension. For example, bytes 0x10, 0x27 give 0x2710 = 10000.
      return ((byte1 & 0xff) << 8) | (byte0 & 0xff);
   }

   /* Little-endian 32-bit field
    */
   private int readField4() throws IOException {
      byte byte0 = (byte)dataStream.read();
      byte byte1 = (byte)dataStream.read();
      byte byte2 = (byte)dataStream.read();
      byte byte3 = (byte)dataStream.read();
      return (((byte3 & 0xff) << 24) | ((byte2 & 0xff) << 16) | ((byte1 & 0xff) << 8) | (byte0 & 0xff));
   }
}
