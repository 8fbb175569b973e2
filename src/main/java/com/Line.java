package com;

import java.util.ArrayList;

/**
 * One series of the rating graph: its points in drawing order and its colour.
 */
public class Line {
    private final ArrayList<LinePoint> points = new ArrayList<LinePoint>();
    private int color;

    public void addPoint(LinePoint point) {
        points.add(point);
    }

    public ArrayList<LinePoint> getPoints() {
        return points;
    }

    public LinePoint getPoint(int index) {
        return points.get(index);
    }

    public int getSize() {
        return points.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /**
     * Markers are always drawn: nothing turns them off.
     */
    public boolean isShowingPoints() {
        return true;
    }
}
