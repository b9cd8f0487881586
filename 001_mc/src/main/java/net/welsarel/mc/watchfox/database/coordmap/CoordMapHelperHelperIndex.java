package net.welsarel.mc.watchfox.database.coordmap;

import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * One quadtree node that splits the plane at (xdiv, zdiv). A child stays null until a split falls
 * in that quadrant.
 */
class CoordMapHelperHelperIndex {

    private final int xdiv;                     //X coordinate threshold
    private final int zdiv;                     //Z coordinate threshold
    @NotNull private final CoordMapHelperHelperIndex[] quadrants;   //Pointers to the sub-quadrants of the tree (or null)
                                                //0 is higher x and z, 1 is lower x but higher z,
                                                //2 is lower x and z, 3 is higher x but lower z

    //Create a new node with specific divisions
    public CoordMapHelperHelperIndex(int x, int z) {

        xdiv = x;
        zdiv = z;

        quadrants = new CoordMapHelperHelperIndex[4];

    }

    //Return the fragment identifier of the requested x and z
    public String get(int x, int z) {

        // The id is "1" plus one digit per level, where the digit is the quadrant slot + 1. For
        // example, x >= xdiv and z < zdiv at a root with no children gives "14".
        StringBuilder builder = new StringBuilder("1");

        for (CoordMapHelperHelperIndex next = this; ;) {

            // A coordinate equal to a division falls on the higher side.
            if (x >= next.xdiv) {

                if (z >= next.zdiv) {

                    builder.append('1');

                    if (next.quadrants[0] != null) {

                        next = next.quadrants[0];

                    } else {

                        break;

                    }

                } else {

                    builder.append('4');

                    if (next.quadrants[3] != null) {

                        next = next.quadrants[3];

                    } else {

                        break;

                    }

                }

            } else {

                if (z >= next.zdiv) {

                    builder.append('2');

                    if (next.quadrants[1] != null) {

                        next = next.quadrants[1];

                    } else {

                        break;

                    }

                } else {

                    builder.append('3');

                    if (next.quadrants[2] != null) {

                        next = next.quadrants[2];

                    } else {

                        break;

                    }

                }

            }

        }

        return builder.toString();

    }

    //Split up the MapHelperIndex
    public void splitIndex(int newx, int newz) {

        // Uses the same comparisons as get, so the new node lands under the leaf that currently
        // holds (newx, newz).
        if (newx >= xdiv) {

            if (newz >= zdiv) {

                if (quadrants[0] == null) quadrants[0] = new CoordMapHelperHelperIndex(newx, newz);
                else quadrants[0].splitIndex(newx, newz);

            } else {

                if (quadrants[3] == null) quadrants[3] = new CoordMapHelperHelperIndex(newx, newz);
                else quadrants[3].splitIndex(newx, newz);

            }

        } else {

            if (newz >= zdiv) {

                if (quadrants[1] == null) quadrants[1] = new CoordMapHelperHelperIndex(newx, newz);
                else quadrants[1].splitIndex(newx, newz);

            } else {

                if (quadrants[2] == null) quadrants[2] = new CoordMapHelperHelperIndex(newx, newz);
                else quadrants[2].splitIndex(newx, newz);

            }

        }

    }

    //dump the contents of the tree to a Queue
    public void dump(@NotNull Queue<Integer> out) {

        // Pre-order, with each node before its children in slot order 0-3. Replaying these pairs
        // through splitIndex in order rebuilds the same tree, because every parent exists before
        // its children.
        out.add(xdiv);
        out.add(zdiv);

        for (CoordMapHelperHelperIndex quadrant : quadrants) {

            if (quadrant != null) {

                quadrant.dump(out);

            }

        }

    }

}
