/*
 * Draws an outline of a chosen colour and width around the opaque shape of the image. apply walks
 * every pixel, copying fully opaque ones unchanged; each partly or fully transparent one asks
 * getClosestDistanceNonEmptyPixel for the squared distance to the nearest pixel more than about
 * half opaque in a small square window. Near pixels get the stroke colour blended in, pixels at
 * the stroke's edge get a fading alpha, and the rest are copied. iconSize is set by apply and read
 * by the distance search, so the search depends on apply having run first.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentStroke extends ImageAdjustmentModel {
    public static final String TYPE = "IMAGE_ADJUSTMENT_STROKE";

    private static final String KEY_COLOR = "kC";
    private static final String KEY_SIZE = "kP";

    private int iconSize = 0;

    public ImageAdjustmentStroke(OnImageAdjustmentListener listener) {
        this.listener = listener;
        type = TYPE;
        setData(KEY_COLOR, 1);
        setData(KEY_SIZE, 2);
    }

    @Override
    public void apply(WritableImage img, Image original) {
        Image startImage = ImageUtils.copyImage(img);
        int color = (int) getData(KEY_COLOR);
        java.awt.Color tmpColor = new java.awt.Color(color, true);
        javafx.scene.paint.Color value = ColorUtil.convertAwtColorToJavaFXColor(tmpColor);
        int size = (int) getData(KEY_SIZE);
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();
        iconSize = w;

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Reads go to startImage, a copy taken before any writes, so pixels already
                // stroked in this pass do not change their neighbours' distances.
                javafx.scene.paint.Color c = startImage.getPixelReader().getColor(x, y);
                double trans = c.getOpacity();
                if(trans < 1) {
                    double distance = getClosestDistanceNonEmptyPixel(startImage, x, y, size);
                    if (distance < 0) {
                        img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                    } else if (distance < size * size) {
                        javafx.scene.paint.Color tmpC = ColorUtil.blend(c, value, trans);
                        img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (tmpC.getRed() * 255), (int) (tmpC.getGreen() * 255), (int) ((tmpC.getBlue() * 255)), 1));
                    } else {
                        // Example with size 2: squared distance 5 gives d of about 2.24, which is
                        // below 4, so alpha is 1 - 0.24 = 0.76 and the pixel fades out.
                        double d = Math.sqrt(distance);
                        if (d < size + 2) {
                            double alpha = (1 - (d - size));
                            img.getPixelWriter().setColor(x, y, javafx.scene.paint.Color.rgb((int) (value.getRed() * 255), (int) (value.getGreen() * 255), (int) (value.getBlue() * 255), alpha));
                        } else {
                            img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                        }
                    }
                }
                else {
                    img.getPixelWriter().setColor(x, y, startImage.getPixelReader().getColor(x, y));
                }
            }
        }
    }

    // Squared distance to the nearest mostly opaque pixel around (x, y); negative if there is none.
    private double getClosestDistanceNonEmptyPixel(Image image, int x, int y, int size) {
        // The large negative start marks that no candidate was found; its absolute value also
        // serves as the first bound for the minimum.
        double distance = -1000000;
        // An even size is rounded up to odd so the window has a centre, and the window is that
        // plus 2 on a side. Example: size 2 gives tmpSize 3, length 5 and offset 2, so x-2 to x+2
        // and y-2 to y+2 are searched, the farthest squared distance being 8.
        int tmpSize = size % 2 == 0 ? size + 1 : size;
        int length = tmpSize + 2;
        int offset = (length-1) / 2;
        for(int i = 0; i < length; i++)
        {
            for(int j = 0; j < length; j++)
            {
                int checkX = x - offset+i;
                if(checkX < 0 || checkX > iconSize-1)
                {
                    continue;
                }
                int checkY = y - offset+j;
                if(checkY < 0 || checkY > (int) image.getHeight()-1)
                {
                    continue;
                }
                javafx.scene.paint.Color c = image.getPixelReader().getColor(checkX, checkY);
                // The pixel itself is included, so a pixel above the threshold gets distance 0.
                if(c.getOpacity() > 0.4995) {
                    double tmpDistance = Math.abs(y-checkY) * Math.abs(y-checkY) + Math.abs(x-checkX) * Math.abs(x-checkX);
                    if(Math.abs(distance) > tmpDistance) {
                        distance = tmpDistance;
                    }
                }
            }
        }
        return distance;
    }

    @Override
    public VBox getLine() {
        ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);

        container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentStroke.prefix"), true);
        container.addColorPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer)getData(KEY_COLOR), newValue -> {
            setData(KEY_COLOR, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_MIDDLE, (Integer)getData(KEY_SIZE), 1, 30, 1, newValue -> {
            setData(KEY_SIZE, newValue);
            if(listener != null) {
                listener.onChanged();
            }
        });
        container.addLabel(ImageAdjustmentLineCreator.SECTION_END, "px", true);

        return container;
    }
}
