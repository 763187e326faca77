/*
 * Copies byte or line streams to an output on background threads, one new thread per stream, each
 * ending at end of input. IOExceptions end a copy silently. pipeOutput sends a process's error
 * stream to System.err and its standard output to System.out, optionally tagging the text with a
 * prefix.
 */
package pdgf.util.messageing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public class IOUtil {

  public static void pipeOutput(Process process) {
    // A null prefix selects the raw byte copy in pipe.
    pipeOutput(process, null);
  }

  public static void pipe(InputStream src, PrintStream dest, String prefix) {
    if(prefix!= null && prefix.length()>0){
      // Encoded once with the platform charset. With prefix "[p] ", lines "a" and "b" become
      // "\n[p] a\n[p] b": each line's terminator is replaced by the leading newline, so the last
      // line gets none.
      final byte[] prefixbyte = ("\n"+prefix).getBytes();
      new Thread(new Runnable() {
        public void run() {
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(src));
            String s = "";

            while ((s = reader.readLine()) != null) {
              dest.write(prefixbyte);
              dest.append(s);
            }
          } catch (IOException e) {
          }
        }
      }).start();
    }else{
      new Thread(new Runnable() {
        public void run() {
          try {
            byte[] bs = new byte[1024];
            // i starts at 0, so the first write copies zero bytes; afterwards it copies each read
            // count until read returns -1.
            for (int i = 0; i != -1; i = src.read(bs)) {
              dest.write(bs, 0, i);
            }
          } catch (IOException e) {
          }
        }
      }).start();
    }
  }

  // reads from System.in; the prefix is written after every newline
  public static void pipein(InputStream stream, final OutputStream dest, String prefix) {
    if(prefix!= null && prefix.length()>0){
      final byte[] prefixbyte = prefix.getBytes();
      new Thread(new Runnable() {
        public void run() {
          try {
            int i = -1;
            while((i = System.in.read())!= -1){
              dest.write(i);
              // 0xa is line feed. The prefix follows it, so the first line gets no prefix.
              if(i == 0xa)
                dest.write(prefixbyte);
            }
          } catch (IOException e) {
          }
        }
      }).start();
    }else{
      new Thread(new Runnable() {
        public void run() {
          try {
            int i = -1;
            while((i = System.in.read())!= -1){
              dest.write(i);
            }
          } catch (IOException e) {
          }
        }
      }).start();
    }
  }
  
  public static void pipeOutput(Process process, String prefix) {
    // Both copies run concurrently, so the interleaving of stderr and stdout text is not
    // preserved.
    pipe(process.getErrorStream(), System.err, prefix);
    pipe(process.getInputStream(), System.out, prefix);
  }
}
