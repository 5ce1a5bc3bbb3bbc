/*
 * Holds an integer width and height, set once by the constructor, with protected fields that
 * subclasses can reach.
 */
package com.lanratec.eid.sdk.backend.utils;

public class Size {

    public Size(int width, int height) {

        this.width = width;

        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    protected int height;

    protected int width;
}
