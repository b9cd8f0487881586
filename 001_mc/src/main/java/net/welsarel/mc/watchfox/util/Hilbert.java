/*
 * Converts between (x, y) cells of an n-by-n grid and positions along a Hilbert curve, with n a
 * power of two. Both directions handle one bit level per loop step and share rot to reorient a
 * quadrant in place.
 */
package net.welsarel.mc.watchfox.util;

import org.jetbrains.annotations.NotNull;

public class Hilbert {

    public static class Pair {
        public int x;
        public int y;

        public Pair(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public @NotNull String toString() {
            return "(" + x + ", " + y + ")";
        }
    }

    /**
     * Reads x and y from the top bit down and adds s*s cells for each quadrant passed. For
     * example, with n=2, (1, 0) gives s=1, rx=1, ry=0 and d=(3^0)=3.
     */
    public static int xy2d(int n, int x, int y)
    {
        int rx, ry, s, d = 0;
        Pair coord = new Pair(x, y);
        for(s=n/2; s>0; s/=2)
        {
            rx = (coord.x & s) > 0 ? 1 : 0;
            ry = (coord.y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            rot(s, coord, rx, ry);
        }
        return d;
    }

    /**
     * Inverse of xy2d, taking two bits of d per level starting from the lowest; d2xy(2, 3) returns
     * (1, 0).
     */
    @NotNull
    public static Pair d2xy(int n, int d)
    {
        int rx, ry, s, t = d;
        Pair coord = new Pair(0, 0);
        for(s=1; s<n; s*=2)
        {
            rx = 1 & (t / 2);
            ry = 1 & (t ^ rx);
            rot(s, coord, rx, ry);
            coord.x += s * rx;
            coord.y += s * ry;
            t /= 4;
        }
        return coord;
    }
    /**
     * Only acts on a bottom quadrant (ry 0): it first mirrors across the anti-diagonal if the
     * quadrant is on the right (rx 1), then swaps x and y.
     */
    private static void rot(int n, @NotNull Pair coord, int rx, int ry)
    {
        if(ry == 0)
        {
            if(rx == 1)
            {
                coord.x = n - 1 - coord.x;
                coord.y = n - 1 - coord.y;
            }
            int t = coord.x;
            coord.x = coord.y;
            coord.y = t;
        }
    }
}
