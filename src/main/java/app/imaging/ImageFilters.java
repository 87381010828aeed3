package app.imaging;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageFilters {

	/**
	 * Built on first use and shared by every later call.
	 */
	private static Mat gammaLut = null;

	/**
	 *  create, or return the cached, 256-entry lookup table that maps each channel value
	 *  through an S-shaped cosine contrast curve.
	 */
	private static Mat getGammaLut() {
		if(gammaLut == null || gammaLut.empty()) {
			Mat mat = new Mat(1, 256, CvType.CV_8UC1);

			// calculate the curve value for each color component
			double[] gamma = new double[256];
			for(int i = 0; i < 256; ++i) {
				// Maps 0 to 0 and 255 to 255. The 1.5 power skews the cosine so midtones are
				// pulled down; for example, i=128 gives about 72.
				double v = (0.5 - Math.cos(Math.pow(i/255.0f, 1.5)*Math.PI)/2.0) * 255.0;
				gamma[i] = v;
			}

			// put the values into the LUT table which has space for 256 values of type CV_8UC1
			mat.put(0, 0, gamma);

			gammaLut = mat;
		}

		return gammaLut;
	}

	/**
	 * Apply the contrast lookup table to the first three channels of the image.
	 *
	 * @param img the image to be altered.
	 */
	private static void applyGammaLut(Mat img) {
		final Mat gamma = getGammaLut();

		// Only channels 0 to 2 pass through the table, so the image needs at least three channels;
		// a fourth channel is split off and merged back unchanged.
		List<Mat> bgr = new ArrayList<>();
		Core.split(img, bgr);

		// apply the LUT to each channel
		Core.LUT(bgr.get(0), gamma, bgr.get(0));
		Core.LUT(bgr.get(1), gamma, bgr.get(1));
		Core.LUT(bgr.get(2), gamma, bgr.get(2));

		Core.merge(bgr, img);
		for (Mat channel : bgr) channel.release();
	}


	/**
	 * Improve local contrast by adjusting the brightness of a region based on the maximums of its neighbors.
	 * The brightest 57 of the 225 values in each 15x15 cell are averaged to produce the brightest values expected in a small region.
	 *
	 * @param img the image to be altered.
	 */

	private static final int cellWidth = 15;
	private static final int cellHeight = cellWidth;
	private static final int cellSize = cellWidth*cellHeight;

	private static void enhanceLocalContrast(Mat img) {
		final int width = img.cols();
		final int height = img.rows();
		final int size = width * height;

		// Partial cells count: a width of 100 gives 7 cell columns, the last only 10 pixels wide.
		final int widthCount = (int)Math.ceil(width*1.0/cellWidth);
		final int heightCount = (int)Math.ceil(height*1.0/cellHeight);

		Mat imgYcc = new Mat();
		List<Mat> channels = new ArrayList<>();

		// convert the color space to YCrCb, so we can isolate luminance
		Imgproc.cvtColor(img, imgYcc, Imgproc.COLOR_BGR2YCrCb);
		Core.split(imgYcc, channels);

		channels.get(0).convertTo(channels.get(0), CvType.CV_32FC1);
		// Luminance is scaled to 0..1 so the cell averages and the later division share one range.
		Core.normalize(channels.get(0), channels.get(0), 0.0, 1.0, Core.NORM_MINMAX);

		// convert the brightness channel array to a float array for faster access
		float[] pixels = new float[size];
		channels.get(0).get(0, 0, pixels);

		// create a new array to hold the brightest cells for each region
		Mat maxPool = new Mat(heightCount, widthCount, CvType.CV_32FC1);
		// create the small maximum array for entering into the matrix later
		float[] maxPoolArr = new float[heightCount*widthCount];

		// walk along the cells, and get the brightest values from each
		int targetCell = 0;
		// Each pass handles the cell whose top-left pixel is i. targetCell counts cells in
		// row-major order, matching the maxPool layout.
		for(int i = 0; i < size; ) {
			float[] cellArr = new float[cellSize];
			int cellCount = 0;

			// fill the cellArray with value starting where i starts (x) and increasing until a new row is reached
			for(int x = 0; x < cellWidth; ++x) {
				if (i % width + x >= width)
					break;
				for (int y = 0; y < cellHeight; ++y) {
					int index = i + x + y * width;
					if (index >= size || i / width + y >= height)
						break;
					cellArr[cellCount++] = pixels[index];
				}
			}

			// sort the array to get the brightest values
			Arrays.sort(cellArr);
			// copy the brightest values (from position 168 up) into a new array
			float[] topX = Arrays.copyOfRange(cellArr, 168, cellSize);
			// get the average of the brightest values
			float total = 0.0f;
			// Edge cells fill fewer than 225 slots. The unused slots stay 0 and sort to the front,
			// so when a cell holds fewer than 57 real values its average includes zeros.
			for(float pixel: topX) {
				total += pixel;
			}
			float average = total / topX.length;
			// save the average for the cell
			maxPoolArr[targetCell++] = average;
			// move to the next cell
			int x = i % width;
			int rightDiff = width - x;
			int downDiff = width*(cellHeight-1);
			// Steps right one cell while more than a cell's width remains in the row; otherwise it
			// jumps to column 0 of the next band of 15 rows. Example with width 40: i goes 0, 15,
			// 30, then 30 + 10 + 40*14 = 600, which is row 15, column 0.
			int increment = rightDiff > cellWidth ? cellWidth : rightDiff + downDiff;
			i += increment;
		}
		// convert the max pixels array into a Mat image
		maxPool.put(0, 0, maxPoolArr);
		// Average nearby max pixels, so that empty space doesn't result in a huge steep gradient
		Imgproc.blur(maxPool, maxPool, new Size(5, 5));

		// convert the max pixels back into an array
		float[] newPixels = new float[pixels.length];
		maxPool.get(0, 0, maxPoolArr);
		// normalize each of the pixels to the localized maximum defined above
		for(int i = 0; i < newPixels.length; ++i) {
			// Maps each pixel to its cell in the same row-major order used to fill maxPoolArr.
			int row = (i / width) / cellHeight;
			int col = (i % width) / cellWidth;
			int index = col + row * widthCount;
			float max = maxPoolArr[index];

			// set pixels to white where the cell maximum is zero, instead of dividing by zero
			if(max == 0) {
				newPixels[i] = 1.0f;
				continue;
			}

			// divide the pixel by the cell maximum, capping the result at full brightness
			newPixels[i] = Math.min(1f, pixels[i] / max);
		}

		// put the pixels back into the array
		channels.get(0).put(0, 0, newPixels);

		// convert the pixels back to a 0-255 range, so that it can be displayed
		Core.normalize(channels.get(0), channels.get(0), 0.0, 255.0, Core.NORM_MINMAX);
		channels.get(0).convertTo(channels.get(0), CvType.CV_8UC1);

		Core.merge(channels, imgYcc);
		// convert back from YCrCb into a four-channel image
		Imgproc.cvtColor(imgYcc, img, Imgproc.COLOR_YCrCb2BGR, 4);

		imgYcc.release();
		maxPool.release();
		for (Mat channel : channels) channel.release();
	}

	/**
	 * The luma weights sum to 1, so white stays white; the fourth row passes alpha through
	 * unchanged.
	 */
	public static ColorMatrixColorFilter grayscaleColorFilter() {
		ColorMatrix cm = new ColorMatrix(new float[] {
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0     , 0     , 0     , 1, 0,
		});
		return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Convert the OpenCV matrix to a bitmap, with improved local contrast
	 *
	 * @param img OpenCV image to be converted
	 * @return the converted android bitmap
	 */
	public static Bitmap toEnhancedBitmap(Mat img) {
		// Works on a copy so the caller's Mat is left unchanged. The local contrast step runs
		// before the curve.
		Mat opt = img.clone();

		enhanceLocalContrast(opt);

		applyGammaLut(opt);

		// convert the matrix to a bitmap
		Bitmap bitmap = Bitmap.createBitmap(opt.cols(), opt.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(opt, bitmap);
		opt.release();

		return bitmap;
	}
}
