package app.imaging;

import android.graphics.PointF;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Size;
import detection.CornerPoint;

public class GeometryUtils {
	public static PointF copyPointF(PointF src) {
		// Returns a new instance, so changing the copy leaves src unchanged; null gives null.
		if (src != null)
			return new PointF(src.x, src.y);
		else
			return null;
	}

	/**
	 * Calculates the ratio between the length of the first side and the second side.
	 *
	 * @param points corner points
	 * @return ratio to the length of the first side to the second side
	 */
	public static double sideLengthRatio(List<CornerPoint> points) {

		// line between first two points
		final double firstSide = Math.sqrt((points.get(0).x - points.get(1).x) * (points.get(0).x - points.get(1).x) + (points.get(0).y - points.get(1).y) * (points.get(0).y - points.get(1).y));

		// line between second and third points
		final double secondSide = Math.sqrt((points.get(1).x - points.get(2).x) * (points.get(1).x - points.get(2).x) + (points.get(1).y - points.get(2).y) * (points.get(1).y - points.get(2).y));

		// Needs at least three points. Sides of 300 and 200 give 1.5; if points 1 and 2 coincide,
		// the double division gives Infinity or NaN.
		return firstSide / secondSide;
	}

	/**
	 * Calculates the distance between two x,y points
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
		double diffX = x1 - x2;
		double diffY = y1 - y2;
		return Math.sqrt(diffX * diffX + diffY * diffY);
	}

	/**
	 * shrink the OpenCV size to meet the max-pixel requirement.
	 * @param size size of input / output image
	 * @param maxPixels maximum number of pixels allowed
	 * @return the ratio that the size was shrunk.
	 */
	public static double shrinkSizeToPixels(Size size, int maxPixels) {
		double ratio = 1.0f;
		double width = size.width, height = size.height;
		int pixels = (int) (width * height);
		double aspect = width / height;

		// A non-positive limit, or an image already within it, leaves size untouched and returns
		// 1.
		if(maxPixels <= 0 || maxPixels >= pixels)
			return ratio;

		// Example: 4000x3000 with maxPixels 3,000,000 gives a ratio of 2 and a new size of
		// 2000x1500. The size is changed in place.
		ratio = (float)Math.sqrt(1.0 * pixels / maxPixels);
		width = (int)Math.round(size.width / ratio);
		height = (int)Math.round(width / aspect);

		size.width = width;
		size.height = height;

		return ratio;
	}

	/**
	 * Scale the image size so the longest side is no longer than the given maximum.
	 * @param width the initial width
	 * @param height the initial height
	 * @param maxSize the maximum length of any side in the output.
	 * @return the OpenCV size with the guaranteed proportion and maximums
	 */
	public static Size scaledSize(int width, int height, int maxSize) {
		Size size = new Size(width, height);
		int largestSide = Math.max(width, height);

		// Example: 4000x3000 with maxSize 1000 gives a ratio of 0.25 and 1000x750. The result is
		// not rounded to whole pixels.
		if(maxSize > 0 && maxSize < largestSide) {
			float ratio = (float)maxSize / largestSide;
			size = new Size(width * ratio, height * ratio);
		}

		return size;
	}

	/**
	 * Sorts the points by their angle around the center of the four points.
	 * The angle starts to the right of the center and grows through the top,
	 * so the points go counterclockwise as shown on screen.
	 * @param points Points to be sorted
	 */
	public static void sortClockwise(List<Point> points) {
		// center point between all points
		double x = 0, y = 0;
		for(int i = 0; i < points.size(); ++i) {
			x += points.get(i).x;
			y += points.get(i).y;
		}
		// Dividing by 4 assumes exactly four points.
		final Point center = new Point(x/4, y/4);

		Collections.sort(points, new Comparator<Point>() {
			// y is negated because screen y grows downward, so the angle grows toward the top of
			// the screen.
			@Override
			public int compare(Point p1, Point p2) {
				// subtract the center point to get vector from center to the point, then angle
				double a1 = Math.toDegrees(Math.atan2(-(p1.y - center.y), p1.x - center.x));
				// restrict angle to the 0-360 range
				if(a1 < 0) a1 += 360;
				if(a1 > 360) a1 -= 360;

				// perform the same calculation above to sort the second point in the comparison
				double a2 = Math.toDegrees(Math.atan2(-(p2.y - center.y), p2.x - center.x));
				// restrict angle to the 0-360 range
				if(a2 < 0) a2 += 360;
				if(a2 > 360) a2 -= 360;

				// compare the angles of the two points
				return Double.compare(a1, a2);
			}
		});
	}

}
