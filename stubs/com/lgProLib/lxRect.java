/*
 * Stand-in for com.lgProLib.lxRect, the rectangle type of the maker's native gesture SDK, which
 * cannot be had.
 */
package com.lgProLib;

public class lxRect {
    public int x;
    public int y;
    public int w;
    public int h;

    public lxRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
