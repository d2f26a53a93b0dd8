/*
 * Result listener that plots the last numeric values it receives as a line graph scaled
 * between their minimum and maximum.
 */
package com.adventnet.snmp.ui;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayDeque;

public class LineGraphBean extends javax.swing.JPanel implements ResultListener {
    /**
     * How many recent samples are kept; the oldest are dropped first once this is exceeded.
     */
    private static final int MAX = 100;
    /**
     * Written by setNumericResult and read while painting, so every access locks on the deque
     * itself.
     */
    private final ArrayDeque<Long> values = new ArrayDeque<>();
    private String text;

    public LineGraphBean() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(300, 150));
    }

    public void setResult(ResultEvent event) {
    }

    /**
     * The string becomes a caption drawn above the plot on the next repaint.
     */
    public void setStringResult(String result) {
        text = result;
        repaint();
    }

    public void setNumericResult(long result) {
        synchronized (values) {
            values.addLast(result);
            while (values.size() > MAX)
                values.removeFirst();
        }
        repaint();
    }

    /**
     * Returns a copy taken under the lock, oldest first, so painting never walks the deque while
     * it changes.
     */
    public long[] getValues() {
        synchronized (values) {
            return values.stream().mapToLong(Long::longValue).toArray();
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // m is the margin on each side; w and h are the plot area inside it, and a panel too small
        // leaves them at or below zero, which skips the plot.
        int m = 20, w = getWidth() - 2 * m, h = getHeight() - 2 * m;
        g.setColor(Color.black);
        g.drawLine(m, m, m, m + h);
        g.drawLine(m, m + h, m + w, m + h);
        if (text != null)
            g.drawString(text, m + 4, m - 6);
        long[] v = getValues();
        if (v.length == 0 || w <= 0 || h <= 0)
            return;
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (long x : v) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        g.drawString(Long.toString(max), 2, m - 6);
        g.drawString(Long.toString(min), 2, m + h + 14);
        // Equal min and max would divide by zero, so range falls back to 1 and every point sits on
        // the bottom axis.
        double range = max == min ? 1 : (double) max - min;
        int[] xs = new int[v.length], ys = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            // Samples spread evenly across the width and scale into the height; with min 10, max
            // 30 and h 110, a value of 20 lands at y = m + 110 - 55.
            xs[i] = m + (v.length == 1 ? 0 : i * w / (v.length - 1));
            ys[i] = m + h - (int) ((v[i] - min) / range * h);
        }
        g.setColor(Color.blue);
        g.drawPolyline(xs, ys, v.length);
    }
}
