/*
 * Stores a byte sequence addressed by long indices by splitting it into chunks of CHUNK_SIZE bytes
 * held in a two-dimensional array. The constructor allocates every chunk up front. get and set map
 * an index to a chunk by dividing by CHUNK_SIZE and to an offset by taking the remainder.
 */
package pdgf.common.util;

/**
 * Class to store byte-arrays bigger than {@link Integer#MAX_VALUE}.
 */
public class BigByteArray {
    byte[] small;
    byte[][] big;

    int big_x_max;

    long size;

    /**
     * This is 2^30 bytes, so any offset within a chunk fits in an int.
     */
    private static final int CHUNK_SIZE = 1 << 30;

    public BigByteArray(long size) {
        this.size = size;
        if (size <= CHUNK_SIZE) {
            big_x_max = 0;
            big = new byte[big_x_max + 1][];
            big[big_x_max] = new byte[(int) size];
        } else {
            // Chunks hold CHUNK_SIZE bytes each; the last takes the remainder, e.g. 2*CHUNK_SIZE+5
            // gives 2 full chunks plus 5 bytes.
            big_x_max = (int) (size / CHUNK_SIZE);
            big = new byte[big_x_max + 1][];
            System.out.println("big_x_max " + big_x_max);
            for (int i = 0; i < big_x_max; i++) {
                System.out.println("i: " + i);
                big[i] = new byte[CHUNK_SIZE];
            }
            // An exact multiple such as 2*CHUNK_SIZE leaves this last chunk empty.
            big[big_x_max] = new byte[(int) (size % CHUNK_SIZE)];
        }

    }

    public long length() {
        return size;
    }

    public byte get(long index) {
        if (index < size) {
            // Example: index CHUNK_SIZE+7 gives chunk 1, offset 7.
            int x = (int) (index / CHUNK_SIZE);
            int y = (int) (index % CHUNK_SIZE);
            return big[x][y];
        } else {
            throw new ArrayIndexOutOfBoundsException("Index: " + index
                    + " is to big! max: " + size);
        }
    }

    /**
     * No comparison with size is made here; an index beyond the allocated chunks fails in the
     * array access itself.
     */
    public void set(long index, byte value) {
        int x = (int) (index / CHUNK_SIZE);
        int y = (int) (index % CHUNK_SIZE);
        big[x][y] = value;
    }

    public static void main(String[] args) {

        // Integer.MAX_VALUE exceeds CHUNK_SIZE, so this builds one full chunk and one of
        // CHUNK_SIZE-1 bytes.
        BigByteArray test = new BigByteArray(Integer.MAX_VALUE);
        for (long i = 0; i < test.length(); i++) {

            test.set(i, (byte) 2);
        }

    }

}
