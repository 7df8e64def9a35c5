/*
 * Blurs an image in place with a weighted convolution whose kernel size is kept in the inherited
 * data map under KEY_MATRIX_SIZE and edited through the picker row that getLine builds. apply
 * snapshots the image first, then asks one of three kernel methods for each pixel's new RGB while
 * keeping that pixel's own opacity. The kernel methods share imageSize and imageHeight, which
 * apply sets before its loop, to mirror sample coordinates that fall outside the image. Each
 * picker change stores the new size and then notifies the listener.
 */
package app.upgrades.model.adjustments;

import app.frames.Messages;
import app.utils.ImageUtils;

import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageAdjustmentBlur extends ImageAdjustmentModel {
	
	public static final String TYPE = "IMAGE_ADJUSTMENT_BLUR";
	
	private static final String KEY_MATRIX_SIZE = "kP";
	/**
	 * Edge used by the kernel methods to mirror x; it holds the width only after apply
	 * has set it.
	 */
	private int imageSize = 0;
	/**
	 * Edge used by the kernel methods to mirror y; it holds the height only after apply
	 * has set it.
	 */
	private int imageHeight = 0;
	
	public ImageAdjustmentBlur(OnImageAdjustmentListener listener) {
		super();
		this.listener = listener;
		this.type = TYPE;
		// Default is the 3x3 kernel.
		this.setData(KEY_MATRIX_SIZE, 3);
	}
	
	@Override
	public void apply(WritableImage img, javafx.scene.image.Image original) {
		// Neighbours are read from this copy, so pixels already written in this pass never feed
		// into later ones.
		javafx.scene.image.Image startImage = ImageUtils.copyImage(img);
		int p = (Integer) getData(KEY_MATRIX_SIZE);
		
		int w = (int) original.getWidth();
		int h = (int) original.getHeight();
		
		this.imageSize = w;
		this.imageHeight = h;
		
		for(int x=0; x<w; x++) {
			for(int y=0; y<h; y++) {
				Color tmpC = null; 
				// Chooses the kernel that matches the stored size of 3, 5 or 7; each kernel method
				// returns an opaque Color.
				switch(p) {
					case 3: tmpC = getConvoThreeMatrix(startImage, x, y); break;
					case 5: tmpC = getConvoFiveMatrix(startImage, x, y); break;
					case 7: tmpC = getConvoSevenMatrix(startImage, x, y); break;
				};
				// Alpha comes from the unblurred source pixel, so transparent areas stay
				// transparent while their RGB is smoothed.
				double trans = startImage.getPixelReader().getColor(x, y).getOpacity();
				img.getPixelWriter().setColor(x, y, Color.rgb((int) (tmpC.getRed() * 255), (int) (tmpC.getGreen() * 255), (int) (tmpC.getBlue() * 255), trans));
			}
		}
	}
	
	private Color getConvoSevenMatrix(javafx.scene.image.Image image, int x, int y) {
		// The 7x7 weights are indexed [x offset][y offset]. Its rows sum to 4, 54, 243, 401, 243,
		// 54 and 4, a total of 1003, which is the divisor on the return line, so a uniform area
		// keeps its value.
		int[][] matrix = new int[7][7];
		matrix[0][0] = 0; matrix[1][0] = 0; matrix[2][0] = 1; matrix[3][0] = 2; matrix[4][0] = 1; matrix[5][0] = 0; matrix[6][0] = 0;
		matrix[0][1] = 0; matrix[1][1] = 3; matrix[2][1] = 13; matrix[3][1] = 22; matrix[4][1] = 13; matrix[5][1] = 3; matrix[6][1] = 0;
		matrix[0][2] = 1; matrix[1][2] = 13; matrix[2][2] = 59; matrix[3][2] = 97; matrix[4][2] = 59; matrix[5][2] = 13; matrix[6][2] = 1;
		matrix[0][3] = 2; matrix[1][3] = 22; matrix[2][3] = 97; matrix[3][3] = 159; matrix[4][3] = 97; matrix[5][3] = 22; matrix[6][3] = 2;
		matrix[0][4] = 1; matrix[1][4] = 13; matrix[2][4] = 59; matrix[3][4] = 97; matrix[4][4] = 59; matrix[5][4] = 13; matrix[6][4] = 1;
		matrix[0][5] = 0; matrix[1][5] = 3; matrix[2][5] = 13; matrix[3][5] = 22; matrix[4][5] = 13; matrix[5][5] = 3; matrix[6][5] = 0;
		matrix[0][6] = 0; matrix[1][6] = 0; matrix[2][6] = 1; matrix[3][6] = 2; matrix[4][6] = 1; matrix[5][6] = 0; matrix[6][6] = 0;
		
		int totalRed = 0; int totalGreen = 0; int totalBlue = 0;
		for(int i = 0; i < 7; i++) {
			for(int j = 0; j < 7; j++) {
				int testX = x - 3 + i;
				// A coordinate before the edge reflects across it: x=0 with offset -3 reads column
				// 3.
				if(testX < 0) {
					testX = Math.abs(testX);
				}
				// A coordinate past the last index reflects back by its overshoot: with imageSize
				// 128, 130 overshoots 127 by 3 and becomes 124.
				if(testX > imageSize - 1) {
					testX -= (testX - (imageSize - 1)) * 2;
				}
				
				int testY = y - 3 + j;
				if(testY < 0) {
					testY = Math.abs(testY);
				}
				if(testY > imageHeight - 1) {
					testY -= (testY - (imageHeight - 1)) * 2;
				}
				
				Color c = image.getPixelReader().getColor(testX, testY);
				// Channels are scaled to 0..255 and truncated before weighting; the largest
				// possible total, 255*1003, fits easily in an int.
				totalRed += ((int)(c.getRed() * 255) * matrix[i][j]);
				totalGreen += ((int)(c.getGreen() * 255) * matrix[i][j]);
				totalBlue += ((int)(c.getBlue() * 255) * matrix[i][j]);
			}
		}
		return Color.rgb(totalRed/1003,totalGreen/1003, totalBlue/1003);
	}
	
	private Color getConvoFiveMatrix(javafx.scene.image.Image image, int x, int y) {
		// The 5x5 weights are the outer product of 1,4,6,4,1 and sum to 16*16 = 256, the divisor
		// used below.
		int[][] matrix = new int[5][5];
		matrix[0][0] = 1; matrix[1][0] = 4; matrix[2][0] = 6; matrix[3][0] = 4; matrix[4][0] = 1;
		matrix[0][1] = 4; matrix[1][1] = 16; matrix[2][1] = 24; matrix[3][1] = 16; matrix[4][1] = 4;
		matrix[0][2] = 6; matrix[1][2] = 24; matrix[2][2] = 36; matrix[3][2] = 24; matrix[4][2] = 6;
		matrix[0][3] = 4; matrix[1][3] = 16; matrix[2][3] = 24; matrix[3][3] = 16; matrix[4][3] = 4;
		matrix[0][4] = 1; matrix[1][4] = 4; matrix[2][4] = 6; matrix[3][4] = 4; matrix[4][4] = 1;
		
		int totalRed = 0; int totalGreen = 0; int totalBlue = 0;
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 5; j++) {
				int testX = x - 2 + i;
				if(testX < 0) {
					testX = Math.abs(testX);
				}
				if(testX > imageSize - 1) {
					testX -= (testX - (imageSize - 1)) * 2;
				}
				
				int testY = y - 2 + j;
				if(testY < 0) {
					testY = Math.abs(testY);
				}
				if(testY > imageHeight - 1) {
					testY -= (testY - (imageHeight - 1)) * 2;
				}
				
				Color c = image.getPixelReader().getColor(testX, testY);
				totalRed += ((int)(c.getRed() * 255) * matrix[i][j]);
				totalGreen += ((int)(c.getGreen() * 255) * matrix[i][j]);
				totalBlue += ((int)(c.getBlue() * 255) * matrix[i][j]);
			}
		}
		
		return Color.rgb(totalRed/256, totalGreen/256, totalBlue/256);
	}
	
	private Color getConvoThreeMatrix(javafx.scene.image.Image image, int x, int y) {
		// The 3x3 weights are the outer product of 1,2,1 and sum to 16; here the offsets run from
		// -1 to +1.
		int[][] matrix = new int[3][3];
		matrix[0][0] = 1; matrix[1][0] = 2; matrix[2][0] = 1;
		matrix[0][1] = 2; matrix[1][1] = 4; matrix[2][1] = 2;
		matrix[0][2] = 1; matrix[1][2] = 2; matrix[2][2] = 1;
		
		int totalRed = 0; int totalGreen = 0; int totalBlue = 0;
		for(int i = 0; i < 3; i++) {
			for(int j = 0; j < 3; j++) {
				
				int testX = x - 1 + i;
				if(testX < 0) {
					testX = Math.abs(testX);
				}
				if(testX > imageSize - 1) {
					testX -= (testX - (imageSize - 1)) * 2;
				}
				
				int testY = y - 1 + j;
				if(testY < 0) {
					testY = Math.abs(testY);
				}
				if(testY > imageHeight - 1) {
					testY -= (testY - (imageHeight - 1)) * 2;
				}
				
				Color c = image.getPixelReader().getColor(testX, testY);
				totalRed += ((int)(c.getRed() * 255) * matrix[i][j]);
				totalGreen += ((int)(c.getGreen() * 255) * matrix[i][j]);
				totalBlue += ((int)(c.getBlue() * 255) * matrix[i][j]);
			}
		}
		
		return Color.rgb(totalRed/16, totalGreen/16, totalBlue/16);
	}

	@Override
	public VBox getLine() {
		ImageAdjustmentLineCreator container = new ImageAdjustmentLineCreator(1);
		
		container.addLabel(ImageAdjustmentLineCreator.SECTION_START, Messages.getString("ImageAdjustmentBlur.prefix_blur_image_using_sample_size_of"), true);
		// A picker change writes the new size into the data map and calls onChanged only when a
		// listener was given.
		container.addIntegerPicker(ImageAdjustmentLineCreator.SECTION_END, (Integer) getData(KEY_MATRIX_SIZE), 3, 7, 2, newValue -> {
			setData(KEY_MATRIX_SIZE, newValue);
			if(listener != null) {
				listener.onChanged();
			}
		});
		
		return container;
	}
	
}
