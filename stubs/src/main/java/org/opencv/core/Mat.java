/*
 * Stand-in for OpenCV's matrix (org.opencv.core.Mat). OpenCV's Android library is served, but its
 * native code cannot load in this JVM. This Mat holds an image's pixels in Java: rows x cols
 * pixels of four bytes each, in R, G, B, A order, row after row.
 */
package org.opencv.core;

public class Mat {
    private int rows, cols;
    private byte[] data;

    /** An image of rows x cols pixels, all zero. */
    public Mat(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        data = new byte[rows * cols * 4];
    }

    /**
     * Copies RGBA bytes into the image, starting at the pixel (row, col) and going on row after
     * row. Returns the number of bytes copied.
     */
    public int put(int row, int col, byte[] rgba) {
        int start = (row * cols + col) * 4;
        int count = Math.min(rgba.length, data.length - start);
        System.arraycopy(rgba, 0, data, start, count);
        return count;
    }

    public int width() {
        return cols;
    }

    public int height() {
        return rows;
    }

    /** The pixels, RGBA, row after row. */
    public byte[] getData() {
        return data;
    }

    /** Frees the pixels; the Mat is then empty (0 x 0). */
    public void release() {
        data = new byte[0];
        rows = 0;
        cols = 0;
    }
}
