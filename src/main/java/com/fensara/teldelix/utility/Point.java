/*
 * Holds a mutable pair of integer x and y coordinates.
 */
package com.fensara.teldelix.utility;

public class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
