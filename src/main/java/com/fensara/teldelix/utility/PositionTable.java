/*
 * Builds a fixed table of fourteen entries, each a map from the keys 0 and 1 to a Point, stored in
 * a public static list. Every construction replaces the list with a fresh copy of the same values.
 * The list is null until a PositionTable has been constructed. An entry is reached by list index 0
 * to 13 and then by key 0 or 1.
 */
package com.fensara.teldelix.utility;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;

public class PositionTable {

    /**
     * Static, so every instance and every caller shares the latest list.
     */
    public static ArrayList<HashMap<Integer, Point>> positions;

    /**
     * Silences the lint hint to use SparseArray for the Integer-keyed maps.
     */
    @SuppressLint("UseSparseArrays")
    public PositionTable() {
        positions = new ArrayList<>();
        // Entries are appended in order, so each list index equals the number in the local
        // variable's name.
        HashMap<Integer, Point> posf0 = new HashMap<>();
        posf0.put(0, new Point(78 , 119));
        posf0.put(1, new Point(353 , 395));
        positions.add(posf0);

        HashMap<Integer, Point> posf1 = new HashMap<>();
        posf1.put(0, new Point(116 , 187));
        posf1.put(1, new Point(420 , 308));
        positions.add(posf1);


        HashMap<Integer, Point> posf2 = new HashMap<>();
        posf2.put(0, new Point(60 ,66));
        posf2.put(1, new Point(378 , 178));
        positions.add(posf2);


        HashMap<Integer, Point> posf3 = new HashMap<>();
        posf3.put(0, new Point(72, 69));
        posf3.put(1, new Point(238 , 367));
        positions.add(posf3);

        HashMap<Integer, Point> posf4 = new HashMap<>();

        posf4.put(0, new Point(33, 232));
        posf4.put(1, new Point(308, 75));
        positions.add(posf4);

        HashMap<Integer, Point> posf5 = new HashMap<>();

        posf5.put(0, new Point(25, 39));
        posf5.put(1, new Point(200, 355));
        positions.add(posf5);


        HashMap<Integer, Point> posf6 = new HashMap<>();

        posf6.put(0, new Point(9, 24));
        posf6.put(1, new Point(267, 274));
        positions.add(posf6);


        HashMap<Integer, Point> posf7 = new HashMap<>();

        posf7.put(0, new Point(33, 169));
        posf7.put(1, new Point(230, 427));
        positions.add(posf7);

        HashMap<Integer, Point> posf8 = new HashMap<>();

        posf8.put(0, new Point(79, 78));
        posf8.put(1, new Point(390, 383));
        positions.add(posf8);


        HashMap<Integer, Point> posf9 = new HashMap<>();

        posf9.put(0, new Point(29, 172));
        posf9.put(1, new Point(266, 416));
        positions.add(posf9);

        HashMap<Integer, Point> posf10 = new HashMap<>();

        posf10.put(0, new Point(231, 74));
        posf10.put(1, new Point(390, 392));
        positions.add(posf10);


        HashMap<Integer, Point> posf11 = new HashMap<>();

        posf11.put(0, new Point(123, 30));
        posf11.put(1, new Point(332, 125));
        positions.add(posf11);


        HashMap<Integer, Point> posf12 = new HashMap<>();

        posf12.put(0, new Point(22, 77));
        posf12.put(1, new Point(235, 408));
        positions.add(posf12);


        HashMap<Integer, Point> posf13 = new HashMap<>();

        posf13.put(0, new Point(113, 209));
        posf13.put(1, new Point(399, 128));
        positions.add(posf13);
    }
}
