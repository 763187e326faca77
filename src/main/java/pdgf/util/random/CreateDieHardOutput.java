/*
 * Fills a 50 MiB buffer with longs from a fixed-seed PdgfDefaultRandom, prints how fast they were
 * made, then writes the raw bytes to rngout.bin and prints the write time. Helpers turn a long
 * into its 8 big-endian bytes and bytes into hex text. generateSamples writes ints from any Random
 * as hex lines and tracks their extreme values.
 */
package pdgf.util.random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import pdgf.common.NumberUtils;

public class CreateDieHardOutput {

    public static void main(String[] args) throws IOException {
        PdgfDefaultRandom r = new PdgfDefaultRandom(124567890123456L);

        // 52,428,800 bytes, a multiple of 8, so batchSize/8 putLong calls fill the buffer exactly.
        int batchSize = 50*1024*1024;

        long start = System.currentTimeMillis();
        int foo=0;
        ByteBuffer b = ByteBuffer.allocate(batchSize);
        for(int i = 0; i<batchSize/8;i++){
            b.putLong(r.nextLong());
        }
        // Flip sets the limit to the bytes written and the position to zero, so the channel write
        // sends the whole buffer.
        b.flip();
        long timeDelta = System.currentTimeMillis() - start;

        System.out.println(batchSize*1000L/timeDelta + " bytes/s");
        System.out.println(NumberUtils.formatBytes(batchSize) + " " + NumberUtils.formatTime(timeDelta) + " "+ NumberUtils.formatBytesPerMillisecond(timeDelta, batchSize));

        start = System.currentTimeMillis();
        FileChannel c = new FileOutputStream("rngout.bin").getChannel();
        c.write(b);
        c.close();
        timeDelta = System.currentTimeMillis() - start;
        System.out.println("write time: " + NumberUtils.formatTime(timeDelta));
    }


    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/8);
        buffer.putLong(x);
        return buffer.array();
    }

    static String bytArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so -1 becomes "ff" rather
        // than "ffffffff".
        for(byte b: a)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }

    private static void generateSamples(Random r) throws IOException {
        int targetFileSize = 10*1024*1024;
        int size = 0;

        File f = new File("diehardSampleData_"+r.getClass().getSimpleName()+".txt");
        FileOutputStream fos = new FileOutputStream(f);

        byte[] newLine = "\n".getBytes();
        int min = Integer.MAX_VALUE;
        // Starts at the lowest int and only rises through negative values, so it ends as the
        // negative value closest to zero.
        int neg_Zero = Integer.MIN_VALUE;
        int max = Integer.MIN_VALUE;
        int pos_Zero = Integer.MAX_VALUE;
        
        int fullline = 10;
        int fillLine = 0;
        
        while(size < targetFileSize && fillLine<fullline) {
            int i = r.nextInt();
            String s = String.format("%08x", i);
            byte[] bytes = s.getBytes();
            
            fos.write(bytes);
            if(++fillLine == fullline) {
                fos.write(newLine);
                fillLine = 0;
            }
            // Adds 9 per value (8 hex digits plus one newline byte), even though a newline is
            // written only after every tenth value.
            size+=bytes.length+newLine.length;
            max = Math.max(max, i);
            min = Math.min(min, i);
            if(i<0) {
                neg_Zero = Math.max(neg_Zero, i);
            } else {
                pos_Zero = Math.min(pos_Zero, i);
            }
        }
        fos.close();
        System.out.println("done");
        // min is never below Integer.MIN_VALUE, so this delta is zero or negative; for example,
        // min -2147483000 gives -648.
        System.out.println("Smalest: "+min+" delta: "+(Integer.MIN_VALUE-min));
        System.out.println("Biggest: "+max+" delta: "+(Integer.MAX_VALUE-max));
        System.out.println("negNearZero: "+neg_Zero);
        System.out.println("posNearZero: "+pos_Zero);
    }
}
