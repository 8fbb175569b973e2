package com;

import android.graphics.Path;
import android.graphics.Region;

/**
 * One point of a Line with the date label shown under it. The graph stores the point's tap area
 * (path and region) when it draws it.
 */
public class LinePoint {
    private float x;
    private float y;
    private String dateString;
    private Path path;
    private Region region;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setRegion(Region region) {
        this.region = region;
    }
}
