// A corner of a detected document: a point in image pixels.
package detection;

public class CornerPoint {
    public double x;
    public double y;

    public CornerPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
