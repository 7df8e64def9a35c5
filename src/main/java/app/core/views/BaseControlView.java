/*
 * Abstract JavaFX pane for a grid-placed control that accepts drops of files or of "pmc-"-prefixed
 * text and animates its own position. There are two drop paths. The JavaFX drag handlers installed
 * in the constructor always run, while the AWT DropTargetListener drop method acts only after
 * enableDrop. Both paths report through the single DropListener given to setListener, which must
 * be set before a JavaFX drop arrives. destroy detaches the listener and handlers, and moveTo and
 * resetTranslation animate the translation toward a target or back to zero.
 */
package app.core.views;

import app.core.objects.TouchObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;

public abstract class BaseControlView extends StackPane implements DropTargetListener {

	/**
	 * Duration of the move and reset animations, in milliseconds, since the javafx Duration
	 * constructor takes milliseconds.
	 */
	public static final int CONTROL_ANIMATION_SPEED_DRAG = 250;

	/**
	 * Gates only the AWT drop path; the JavaFX drag handlers never read it.
	 */
	private boolean acceptsDrop = false;

	private DropListener listener;

	public abstract void setVisualsFrom(TouchObject pmc, int x, int y, int dragShiftX, int dragShiftY, boolean toMove,
			double proportion, int alpha, float colorStrength);

	public abstract boolean isUndefined();

	public abstract double getButtonWidth();

	public abstract double getButtonHeight();

	public abstract void toDefault();

	public interface DropListener {

		void onFileDrop(String filePath);

		void onPmcDrop(String PMCName);

	}

	/**
	 * -1 marks a view that setGrid has not yet placed on the grid.
	 */
	protected int gridX = -1;
	protected int gridY = -1;
	public boolean isUndefined = true;

	public BaseControlView() {
		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				// Accepts any transfer mode when the dragboard carries files or plain text
				// starting with "pmc-"; any other content leaves the drag unaccepted, so no drop
				// is offered.
				if (event.getGestureSource() != BaseControlView.this && event.getDragboard()
						.hasFiles()) /* Accept for any dragging sources */ {
					event.acceptTransferModes(TransferMode.ANY);
				} else if (event.getGestureSource() != BaseControlView.this && event.getDragboard().hasString()) {
					if (event.getDragboard().getContent(DataFormat.PLAIN_TEXT).toString().startsWith("pmc-")) {
						event.acceptTransferModes(TransferMode.ANY);
					}
				}
				event.consume();
			}
		});
		setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				// Only the first dropped file is passed on; the others are ignored.
				if (db.hasFiles()) {
					listener.onFileDrop(db.getFiles().get(0).getAbsolutePath().toString());
					success = true;
				}
				// Checked independently of the file branch, so a dragboard carrying both files and
				// a pmc- string fires both callbacks.
				if (db.hasString()) {
					if (db.getContent(DataFormat.PLAIN_TEXT).toString().startsWith("pmc-")) {
						// Strips the prefix, so "pmc-Volume" becomes "Volume"; replace removes
						// every occurrence, not just the leading one.
						listener.onPmcDrop(db.getContent(DataFormat.PLAIN_TEXT).toString().replace("pmc-", ""));
						success = true;
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});
	}

	/**
	 * Detaching the listener and both JavaFX handlers stops the view reacting to drops; the AWT
	 * path then finds listener null and skips its callback.
	 */
	public void destroy() {
		listener = null;
		setOnDragOver(null);
		setOnDragDropped(null);
	}

	public int getGridX() {
		return this.gridX;
	}

	public int getGridY() {
		return this.gridY;
	}

	public void setGrid(int x, int y) {
		this.gridX = x;
		this.gridY = y;
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {

	}

	@Override
	public void dragExit(DropTargetEvent dte) {

	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {

	}

	@Override
	public void drop(DropTargetDropEvent dtde) {

		// Scans the offered flavors for a Java file list; the first such flavor wins, and only its
		// first file is reported.
		if (acceptsDrop) {
			try {
				Transferable tr = dtde.getTransferable();
				DataFlavor[] flavors = tr.getTransferDataFlavors();
				for (int i = 0; i < flavors.length; i++) {
					if (flavors[i].isFlavorJavaFileListType()) {
						// The drop is accepted before getTransferData is read, as the AWT drop
						// protocol expects.
						dtde.acceptDrop(DnDConstants.ACTION_COPY);

						List list = (List) tr.getTransferData(flavors[i]);

						String file = ((File) list.get(0)).getPath();
						dtde.dropComplete(true);

						if (listener != null) {
							listener.onFileDrop(file);
						}

						return;
					}
				}
				// Reached only when no file-list flavor was offered.
				System.out.println("Drop failed: " + dtde);
				dtde.rejectDrop();
			} catch (Exception e) {
				e.printStackTrace();
				dtde.rejectDrop();
			}
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	public void enableDrop() {
		this.acceptsDrop = true;
	}

	public void disableDrop() {
		this.acceptsDrop = false;
	}
	
	public boolean isDropEnabled() {
		return this.acceptsDrop;
	}

	public void setListener(DropListener listener) {
		this.listener = listener;
	}

	public void moveTo(int translateToX, int translateToY) {
		TranslateTransition tt = new TranslateTransition();
		tt.setNode(this);
		// Translation is relative to the layout position, so the absolute target is converted:
		// layoutX 100 and target 250 give toX 150, and the int cast truncates fractional layout
		// values.
		tt.setToX((int) (translateToX - this.getLayoutX()));
		tt.setToY((int) (translateToY - this.getLayoutY()));
		tt.setDuration(new javafx.util.Duration(CONTROL_ANIMATION_SPEED_DRAG));
		tt.setInterpolator(Interpolator.EASE_BOTH);
		tt.playFromStart();
	}

	/**
	 * Animates back to the bare layout position, undoing any earlier moveTo.
	 */
	public void resetTranslation() {
		TranslateTransition tt = new TranslateTransition();
		tt.setNode(this);
		tt.setToX(0);
		tt.setToY(0);
		tt.setDuration(new javafx.util.Duration(CONTROL_ANIMATION_SPEED_DRAG));
		tt.setInterpolator(Interpolator.EASE_BOTH);
		tt.playFromStart();
	}

}
