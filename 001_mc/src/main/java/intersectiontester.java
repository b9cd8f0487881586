/*
 * Prints the multiples of five from 0 to 245, then the integers 0 to 99, then APIUtil.intersection
 * of the two arrays. The values found in both are the twenty multiples of five from 0 to 95.
 */
import java.util.Arrays;

import net.welsarel.mc.watchfox.api.util.APIUtil;

public class intersectiontester {
    public static void main(String[] arg) {
        int[] first = new int[50];
        int[] second = new int[100];

        for (int i = 0; i < 50; i++) {
            first[i] = 5 * i;
        }

        for (int i = 0; i < 100; i++) {
            second[i] = i;
        }

        System.out.println(Arrays.toString(first));
        System.out.println(Arrays.toString(second));

        System.out.println(Arrays.toString(APIUtil.intersection(first, second)));
    }
}
