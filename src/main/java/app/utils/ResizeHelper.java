/*
 * Makes an undecorated stage resizable by dragging its edges and corners. A mouse filter on the
 * stage shows the resize cursor within a few pixels of the border, and a drag that starts there
 * changes the size (and, for the left and top edges, the position) within the given minimum and
 * maximum. While such a drag is under way, the stage's isStagedResized flag (MainStage,
 * TouchButtonStage, FlowEditorStage) is true, so a button under the pointer where the drag ends
 * does not act on that release; the flag is cleared right after the release has been handled and
 * again at the next press. Adding the listener again to the same stage replaces the earlier one.
 */
package app.utils;

import app.frames.FlowEditorStage;
import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ResizeHelper {

	private static final String PROPERTY_KEY = "app.utils.ResizeHelper.listener";

	/**
	 * Width of the band along the border in which a press starts a resize.
	 */
	private static final double BORDER = 6;

	public static void addResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
		Object old = stage.getProperties().get(PROPERTY_KEY);
		if (old instanceof ResizeListener) {
			stage.removeEventFilter(MouseEvent.ANY, (ResizeListener) old);
		}
		ResizeListener listener = new ResizeListener(stage, minWidth, minHeight, maxWidth, maxHeight);
		stage.getProperties().put(PROPERTY_KEY, listener);
		stage.addEventFilter(MouseEvent.ANY, listener);
	}

	/**
	 * The resize flag of the stages that have one, else null.
	 */
	private static AtomicBoolean getResizedFlag(Stage stage) {
		if (stage instanceof MainStage) {
			return ((MainStage) stage).isStagedResized;
		}
		if (stage instanceof TouchButtonStage) {
			return ((TouchButtonStage) stage).isStagedResized;
		}
		if (stage instanceof FlowEditorStage) {
			return ((FlowEditorStage) stage).isStagedResized;
		}
		return null;
	}

	private static class ResizeListener implements EventHandler<MouseEvent> {

		private final Stage stage;
		private final double minWidth;
		private final double minHeight;
		private final double maxWidth;
		private final double maxHeight;

		private Cursor cursor = Cursor.DEFAULT;
		private boolean isResizing = false;
		private boolean hasResized = false;

		// Screen position of the press and the stage bounds at that moment
		private double startScreenX;
		private double startScreenY;
		private double startX;
		private double startY;
		private double startWidth;
		private double startHeight;

		ResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
			this.stage = stage;
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		public void handle(MouseEvent event) {
			Scene scene = stage.getScene();
			if (scene == null) {
				return;
			}
			if (stage.isMaximized() || stage.isFullScreen()) {
				if (cursor != Cursor.DEFAULT) {
					cursor = Cursor.DEFAULT;
					scene.setCursor(Cursor.DEFAULT);
				}
				return;
			}

			if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
				Cursor newCursor = getCursorAt(event.getSceneX(), event.getSceneY(), scene.getWidth(), scene.getHeight());
				if (newCursor != cursor) {
					cursor = newCursor;
					scene.setCursor(newCursor);
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_EXITED_TARGET && !isResizing) {
				if (cursor != Cursor.DEFAULT && event.getTarget() == scene) {
					cursor = Cursor.DEFAULT;
					scene.setCursor(Cursor.DEFAULT);
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				setFlag(false);
				hasResized = false;
				cursor = getCursorAt(event.getSceneX(), event.getSceneY(), scene.getWidth(), scene.getHeight());
				isResizing = cursor != Cursor.DEFAULT && event.isPrimaryButtonDown();
				if (isResizing) {
					startScreenX = event.getScreenX();
					startScreenY = event.getScreenY();
					startX = stage.getX();
					startY = stage.getY();
					startWidth = stage.getWidth();
					startHeight = stage.getHeight();
					// The press belongs to the border, not to the node beneath it.
					event.consume();
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
				if (isResizing) {
					resize(event.getScreenX() - startScreenX, event.getScreenY() - startScreenY);
					hasResized = true;
					setFlag(true);
					event.consume();
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
				if (isResizing) {
					isResizing = false;
					if (hasResized) {
						// Handlers of this release still see the flag; it is cleared afterwards.
						Platform.runLater(() -> setFlag(false));
					}
					cursor = getCursorAt(event.getSceneX(), event.getSceneY(), scene.getWidth(), scene.getHeight());
					scene.setCursor(cursor);
				}
			}
		}

		private void resize(double dx, double dy) {
			boolean west = cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE;
			boolean east = cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE;
			boolean north = cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE;
			boolean south = cursor == Cursor.S_RESIZE || cursor == Cursor.SW_RESIZE || cursor == Cursor.SE_RESIZE;

			if (east) {
				stage.setWidth(clamp(startWidth + dx, minWidth, maxWidth));
			} else if (west) {
				double width = clamp(startWidth - dx, minWidth, maxWidth);
				stage.setX(startX + startWidth - width);
				stage.setWidth(width);
			}
			if (south) {
				stage.setHeight(clamp(startHeight + dy, minHeight, maxHeight));
			} else if (north) {
				double height = clamp(startHeight - dy, minHeight, maxHeight);
				stage.setY(startY + startHeight - height);
				stage.setHeight(height);
			}
		}

		private void setFlag(boolean value) {
			AtomicBoolean flag = getResizedFlag(stage);
			if (flag != null) {
				flag.set(value);
			}
		}

		private static Cursor getCursorAt(double x, double y, double width, double height) {
			boolean west = x < BORDER;
			boolean east = x > width - BORDER;
			boolean north = y < BORDER;
			boolean south = y > height - BORDER;
			if (north && west) {
				return Cursor.NW_RESIZE;
			}
			if (north && east) {
				return Cursor.NE_RESIZE;
			}
			if (south && west) {
				return Cursor.SW_RESIZE;
			}
			if (south && east) {
				return Cursor.SE_RESIZE;
			}
			if (west) {
				return Cursor.W_RESIZE;
			}
			if (east) {
				return Cursor.E_RESIZE;
			}
			if (north) {
				return Cursor.N_RESIZE;
			}
			if (south) {
				return Cursor.S_RESIZE;
			}
			return Cursor.DEFAULT;
		}

		private static double clamp(double value, double min, double max) {
			return Math.min(Math.max(value, min), max);
		}
	}
}
