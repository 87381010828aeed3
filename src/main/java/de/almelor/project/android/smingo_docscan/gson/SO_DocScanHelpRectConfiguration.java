/*
 * Holds the settings for the help rectangle shown over the camera preview, and turns them into a
 * container size and into crop corner points on the surface. Instances come from JSON through
 * fromJson and CustomDeserializer, which fill defaults for missing keys, and move between
 * components as a Parcelable. usage and cropphototorect are bit masks tested against the LIVE and
 * CAMERA flag values. A ratio of -1 means no fixed aspect, and then each side is scaled by
 * widthscale on its own.
 */
package de.almelor.project.android.smingo_docscan.gson;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.almelor.project.android.smingo_docscan.detection.enums.SO_DocScanTypeEnum;

import java.lang.reflect.Type;

import jsonutil.JsonFieldReader;

public class SO_DocScanHelpRectConfiguration implements Parcelable {
    /**
     * Bit mask of the LIVE and CAMERA values for which the rectangle is used.
     */
    private int usage;
    private int cropphototorect;
    /**
     * Width divided by height of the rectangle, or -1 for no fixed aspect.
     */
    private double ratio;
    /**
     * Fraction of the available width given to the rectangle; values above 1 are clamped by the
     * size methods.
     */
    private double widthscale;
    private String outsiderectcolor;

    public SO_DocScanHelpRectConfiguration() {
    }

    public SO_DocScanHelpRectConfiguration(int usage, int cropphototorect, double ratio, double widthscale, String outsiderectcolor) {
        super();
        this.usage = usage;
        this.cropphototorect = cropphototorect;
        this.ratio = ratio;
        this.widthscale = widthscale;
        this.outsiderectcolor = outsiderectcolor;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    public SO_DocScanHelpRectConfiguration(Parcel in) {
        usage = in.readInt();
        cropphototorect = in.readInt();
        ratio = in.readDouble();
        widthscale = in.readDouble();
        outsiderectcolor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(usage);
        dest.writeInt(cropphototorect);
        dest.writeDouble(ratio);
        dest.writeDouble(widthscale);
        dest.writeString(outsiderectcolor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SO_DocScanHelpRectConfiguration> CREATOR = new Creator<SO_DocScanHelpRectConfiguration>() {
        @Override
        public SO_DocScanHelpRectConfiguration createFromParcel(Parcel in) {
            return new SO_DocScanHelpRectConfiguration(in);
        }

        @Override
        public SO_DocScanHelpRectConfiguration[] newArray(int size) {
            return new SO_DocScanHelpRectConfiguration[size];
        }
    };

    /**
     * True only if every bit of the LIVE value is set; the JSON default sets both LIVE and CAMERA,
     * so all four checks pass unless the keys say otherwise.
     */
    public boolean isDocumentEnabled() {
        return ((usage & SO_DocScanTypeEnum.LIVE.getValue()) == SO_DocScanTypeEnum.LIVE.getValue());
    }

    public boolean isPhotoEnabled() {
        return ((usage & SO_DocScanTypeEnum.CAMERA.getValue()) == SO_DocScanTypeEnum.CAMERA.getValue());
    }

    public boolean isCropPhotoToRectForDocument() {
        return ((cropphototorect & SO_DocScanTypeEnum.LIVE.getValue()) == SO_DocScanTypeEnum.LIVE.getValue());
    }

    public boolean isCropPhotoToRectForPhoto() {
        return ((cropphototorect & SO_DocScanTypeEnum.CAMERA.getValue()) == SO_DocScanTypeEnum.CAMERA.getValue());
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public void setCropPhotoToRect(int cropphototorect) {
        this.cropphototorect = cropphototorect;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setWidthScale(double widthscale) {
        this.widthscale = widthscale;
    }

    public void setOutsideRectColor(String outsiderectcolor) {
        this.outsiderectcolor = outsiderectcolor;
    }

    /**
     * Keeps the default colour, which is also the deserializer's default, when the stored string
     * is not one Color.parseColor accepts.
     */
    public int getOutsideRectColor() {
        int myreturn = Color.parseColor("#60000000");
        try {
            myreturn = Color.parseColor(outsiderectcolor);
        } catch (IllegalArgumentException e) {
        }
        return myreturn;
    }

    /**
     * Same as the six-argument form with flipLandscape false.
     */
    public RelativeLayout.LayoutParams getCenterContainerLayoutParams(Context context, int surfaceWidth, int surfaceHeight, int displaywidth, int displayheight) {
        return getCenterContainerLayoutParams(context, surfaceWidth, surfaceHeight, displaywidth, displayheight, false);
    }

    public RelativeLayout.LayoutParams getCenterContainerLayoutParams(Context context, int surfaceWidth, int surfaceHeight, int displaywidth, int displayheight, boolean flipLandscape) {
        // The smaller of surface and display in each dimension, so the rectangle fits inside both.
        int pWidth = Math.min(surfaceWidth, displaywidth);
        int pHeight = Math.min(surfaceHeight, displayheight);
        // Without an Activity the container just fills its parent.
        if (context == null || !(context instanceof Activity)) {
            return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            // reduceVertical becomes the width and reduceHorizontal the height. Example with 1080
            // by 1920 and widthscale 0.5: ratio -1 gives 540 by 960, ratio 0.75 gives 540 by 720.
            int reduceVertical = (int)((double) pWidth * widthscale);
            int reduceHorizontal;
            if (ratio == -1)
                reduceHorizontal = (int)((double) pHeight * widthscale);
            else
                reduceHorizontal = (int) ((double) reduceVertical / ratio);
            // Clamps the width and keeps the aspect: pWidth 1000, widthscale 1.2, ratio 1 gives
            // 1200 by 1200, factor 1, then 1000 by 1000.
            if (reduceVertical > pWidth) {
                double factor = (double) reduceVertical / (double) reduceHorizontal;
                reduceHorizontal = (int) ((double) pWidth / factor);
                reduceVertical = pWidth;
            }
            // Same for the height: pWidth 1000, pHeight 1200, widthscale 0.8, ratio 0.5 gives 800
            // by 1600, factor 2, then 600 by 1200.
            if (reduceHorizontal > pHeight) {
                double factor = (double) reduceHorizontal / (double) reduceVertical;
                reduceVertical = (int) ((double) pHeight / factor);
                reduceHorizontal = pHeight;
            }
            // flipLandscape swaps the two sides for a rotated container.
            if (flipLandscape) {
                return new RelativeLayout.LayoutParams(reduceHorizontal, reduceVertical);
            } else {
                return new RelativeLayout.LayoutParams(reduceVertical, reduceHorizontal);
            }
        }
    }

    /**
     * Returns eight values, four x,y corner pairs of the crop rectangle in surface coordinates,
     * sized the same way as getCenterContainerLayoutParams but against the usable surface area.
     */
    public double[] getPointsToCrop(int sWidth, int sHeight, int displaywidth, int displayheight, int pWidth, int pHeight, boolean orientationPortrait) {
        double[] returnvalues = new double[8];

        double sRatio_ = (double) sWidth / (double) sHeight;
        double pRatio_ = (double) pWidth / (double) pHeight;
        double dRatio_ = (double) displaywidth / (double) displayheight;
        // On a tie, the display branch is taken.
        double minRatioDiff = Math.min(Math.abs(dRatio_ - sRatio_), Math.abs(pRatio_ - sRatio_));
        double realWidth, realHeight;
        double diffWidth, diffHeight;

        // Use the display or the preview size, whichever has the ratio closer to the surface's.
        if (minRatioDiff == Math.abs(dRatio_ - sRatio_)) {
            // Each diff equals the smaller size times the size difference divided by the larger
            // size, e.g. surface 1080 and display 1200 give 1080 times 120 over 1200, which is
            // 108, so 972 remains usable.
            if (displaywidth > sWidth)
                diffWidth = (double) sWidth * ((double) (displaywidth - sWidth) / (double) displaywidth);
            else
                diffWidth = (double) displaywidth * ((double) (sWidth - displaywidth) / (double) sWidth);
            if (displayheight > sHeight)
                diffHeight = (double) sHeight * ((double) (displayheight - sHeight) / (double) displayheight);
            else
                diffHeight = (double) displayheight * ((double) (sHeight - displayheight) / (double) sHeight);
        }else {
            if(pHeight > sHeight)
                diffHeight = (double) sHeight * ((double) (pHeight - sHeight) / (double) pHeight);
            else
                diffHeight = (double) pHeight * ((double) (sHeight - pHeight) / (double) sHeight);
            if(pWidth > sWidth)
                diffWidth = (double) sWidth * ((double) (pWidth - sWidth) / (double) pWidth);
            else
                diffWidth = (double) pWidth * ((double) (sWidth - pWidth) / (double) sWidth);
        }
        // In portrait the surface is read with its axes swapped, so the surface width bounds the
        // rectangle height.
        if (orientationPortrait) {
            realHeight = (double)sWidth - diffWidth;
            realWidth = (double)sHeight - diffHeight;
        }else {
            realHeight = (double)sHeight - diffHeight;
            realWidth = (double)sWidth - diffWidth;
        }

        double rectwidth = realWidth * widthscale;
        double rectheight;
        // With ratio -1 each side is scaled by widthscale on its own, as in the layout params.
        if(ratio == -1)
            rectheight = realHeight * widthscale;
        else
            rectheight = rectwidth / ratio;

        // Same clamping as the layout method, so widthscale above 1 never yields a rectangle
        // larger than the usable area.
        if (rectwidth > realWidth) {
            rectheight = realWidth / (rectwidth / rectheight);
            rectwidth = realWidth;
        }
        if (rectheight > realHeight) {
            rectwidth = realHeight / (rectheight / rectwidth);
            rectheight = realHeight;
        }
        // In landscape the sides are swapped back so that rectheight again runs along the surface
        // x axis, as the corner formulas below expect.
        if (!orientationPortrait) {
            double switchDouble = rectwidth;
            rectwidth = rectheight;
            rectheight = switchDouble;
        }
        // Corner points of the crop rectangle, centred on the surface
        returnvalues[0] = (double)(sWidth / 2) + rectheight / 2.0;
        // Even slots hold x and odd slots y; the corners run larger x with smaller y, smaller x
        // with smaller y, smaller x with larger y, then larger x with larger y.
        returnvalues[1] = (double)(sHeight / 2) - rectwidth / 2.0;
        returnvalues[2] = (double)(sWidth / 2) - rectheight / 2.0;
        returnvalues[3] = returnvalues[1];
        returnvalues[4] = returnvalues[2];
        returnvalues[5] = (double)(sHeight / 2) + rectwidth / 2.0;
        returnvalues[6] = returnvalues[0];
        returnvalues[7] = returnvalues[5];

        return returnvalues;
    }

    /**
     * Uses CustomDeserializer so missing keys get the defaults below rather than the zero and null
     * that plain Gson would leave.
     */
    public static SO_DocScanHelpRectConfiguration fromJson(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(SO_DocScanHelpRectConfiguration.class, new CustomDeserializer()).create();
        return gson.fromJson(json, SO_DocScanHelpRectConfiguration.class);
    }

    public static class CustomDeserializer implements JsonDeserializer<SO_DocScanHelpRectConfiguration> {

        @Override
        public SO_DocScanHelpRectConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            SO_DocScanHelpRectConfiguration myreturn = new SO_DocScanHelpRectConfiguration();
            JsonObject jObjectSrc = json.getAsJsonObject();
            // Both masks default to LIVE and CAMERA together, ratio to -1 for independent scaling,
            // widthscale to 0.5, and the colour to the same fallback as getOutsideRectColor.
            int usage = JsonFieldReader.getInt(jObjectSrc, "usage", SO_DocScanTypeEnum.CAMERA.getValue() | SO_DocScanTypeEnum.LIVE.getValue());
            int cropphototorect = JsonFieldReader.getInt(jObjectSrc, "cropphototorect", SO_DocScanTypeEnum.CAMERA.getValue() | SO_DocScanTypeEnum.LIVE.getValue());
            double ratio = JsonFieldReader.getDouble(jObjectSrc, "ratio", -1.0);
            double widthscale = JsonFieldReader.getDouble(jObjectSrc, "widthscale", 0.5);
            String outsiderectcolor = JsonFieldReader.getString(jObjectSrc, "outsiderectcolor", "#60000000");

            myreturn.setUsage(usage);
            myreturn.setCropPhotoToRect(cropphototorect);
            myreturn.setRatio(ratio);
            myreturn.setWidthScale(widthscale);
            myreturn.setOutsideRectColor(outsiderectcolor);

            return (myreturn);
        }
    }
}
