/*
 * Serializes IntUnion values 32 and 96 with getBytes and joins the bytes with APIUtil.concat. It
 * then rebuilds ints from four-byte windows of that buffer and prints them, and finally reads a
 * window that starts at an offset that is not a multiple of four.
 */
import net.welsarel.mc.watchfox.api.util.APIUtil;
import net.welsarel.mc.watchfox.api.util.IntUnion;

public class intuniontester {
    public static void main(String[] args) {
        IntUnion test = new IntUnion(32);
        byte[] dump = test.getBytes();

        test = new IntUnion(96);
        dump = APIUtil.concat(dump, test.getBytes());

        IntUnion result;
        // Indexes 0-3 and 4-7 split the buffer at four bytes per value, matching the four-byte
        // constructor.
        result = new IntUnion(dump[0], dump[1], dump[2], dump[3]);
        System.out.println(result.getInt());

        result = new IntUnion(dump[4], dump[5], dump[6], dump[7]);
        System.out.println(result.getInt());

        byte[] bits = new byte[]{0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00, 0x04};

        // bits[5..8] is the window 0x00, 0x00, 0x00, 0x20, starting at index 5.
        IntUnion unaligned = new IntUnion(bits[5], bits[6], bits[7], bits[8]);
        System.out.println(unaligned.getInt());
    }
}
