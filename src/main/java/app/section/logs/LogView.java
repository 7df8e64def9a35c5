/*
 * Shows the application log file in a text area, with a filter and live updates. The constructor
 * registers with PubSub, builds the clear and copy buttons plus a filter field with a regex
 * toggle, and defers init. init reads the whole file on a background task, shows it, records its
 * length as lastPosition and calls startTailing. The tail thread then polls the file, filters each
 * new line and appends matches on the FX thread. Any filter change re-reads the whole file and
 * replaces the text. The filter fields are volatile, lastPosition is guarded by tailLock, and
 * shouldTail is atomic; clearing it stops tailing.
 */
package app.section.logs;

import app.core.alert.TpPopup;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.logs.msg.RefreshLogMsg;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class LogView extends BaseMainScreenView {

	// Vars

	private volatile String currentFilterString = "";
	private volatile boolean isRegex = false;
	private String buffer = "";
	private long timeToUpdate = System.currentTimeMillis();
	/**
	 * Offset where the tail loop resumes, set by init and filterLog from the text they read and
	 * advanced by tailFile after each batch.
	 */
	private long lastPosition = 0;
	private Thread tailThread = null;
	/**
	 * Held by a tail pass and by a filter re-read, each from reading the file until its text update
	 * is posted.
	 */
	private final Object tailLock = new Object();
	/**
	 * Stays true until cleanup; the tail loop checks it each pass, so it ends within about one
	 * poll after cleanup.
	 */
	private AtomicBoolean shouldTail = new AtomicBoolean(true);
	/**
	 * Compiled form of the latest filter, used by matches; filterLog replaces it each call and
	 * sets it to null when the text is not valid regex.
	 */
	private volatile Pattern pattern = Pattern.compile("");

	// Views

	private TextArea fileContainer;
	private Button btnRegexToggle;
	private TextField filterValue;
	private Label title;

	public LogView() {
		super();

		// Registration lets onRefreshLogMsg receive RefreshLogMsg posts, such as the one sent by
		// the clear button; cleanup unregisters.
		PubSub.get().register(this);

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		// FILES

		// Text area handles reading the whole file

		fileContainer = new TextArea();

		if (OSUtils.isWindowsOs()) {
			fileContainer.setStyle("-fx-text-fill: #eeeeee;" + "-fx-font-family: Consolas;");
		} else {
			fileContainer.setStyle("-fx-text-fill: #eeeeee;" + "-fx-font-family: Monospaced;");
		}
		getChildren().add(fileContainer);
		VBox.setVgrow(fileContainer, Priority.ALWAYS);

		fileContainer.setText("Loading the log file... Please wait...");

		VBox.setMargin(fileContainer, new Insets(26, 20, 0, 20));

		// OPTIONS

		final BorderPane logTools = new BorderPane();
		getChildren().add(logTools);
		VBox.setMargin(logTools, new Insets(8, 20, 8, 20));

		// LEFT -- Clear Log / Copy Log buttons

		final HBox actionContainer = new HBox(16);
		logTools.setLeft(actionContainer);

		final Button clearLogButton = new Button(Messages.getString("Logs.button_label_clear_log"));
		clearLogButton.setStyle("-fx-font-size: 12;"

				+ "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;"

				+ "-fx-background-repeat: no-repeat;" + "-fx-background-position: center;"

				+ "-fx-focus-color: transparent;" + "-fx-faint-focus-color: transparent;"

				+ " -fx-border-color: #666666;" + "-fx-border-width: 1px 1px 1px 1px;"
				+ "-fx-border-style: solid solid solid solid;" + "-fx-border-radius: 10 10 10 10;"

				+ "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"

				+ "-fx-background-insets: 0, 1, 2;"

				+ "-fx-background-color: #666666;"

				+ "-fx-background-radius: 10 10 10 10;");

		// Posting RefreshLogMsg after clearing the log also empties the text area through
		// onRefreshLogMsg.
		clearLogButton.setOnAction(event -> {
			Logger.get().clearLogManually();
			PubSub.get().post(new RefreshLogMsg());
		});
		actionContainer.getChildren().add(clearLogButton);

		final Button copyLogButton = new Button(Messages.getString("Logs.button_label_copy_log"));
		copyLogButton.setStyle("-fx-font-size: 12;"

				+ "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;"

				+ "-fx-background-repeat: no-repeat;" + "-fx-background-position: center;"

				+ "-fx-focus-color: transparent;" + "-fx-faint-focus-color: transparent;"

				+ " -fx-border-color: #666666;" + "-fx-border-width: 1px 1px 1px 1px;"
				+ "-fx-border-style: solid solid solid solid;" + "-fx-border-radius: 10 10 10 10;"

				+ "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"

				+ "-fx-background-insets: 0, 1, 2;"

				+ "-fx-background-color: #666666;"

				+ "-fx-background-radius: 10 10 10 10;");

		copyLogButton.setOnAction(event -> {
			// Reads the whole file on each click; on IOException the failure is logged and an
			// error popup shows the log path.
			Platform.runLater(() -> {
				try {
					final String content = FileUtil.readFile(Logger.LOG_PATH.toFile().getAbsolutePath(),
							Charset.forName("UTF-8"));
					final Clipboard clipboard = Clipboard.getSystemClipboard();
					final ClipboardContent clipboardContent = new ClipboardContent();
					clipboardContent.putString(content);
					clipboard.setContent(clipboardContent);
					TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Logs.msg_log_copied_clipboard"));
				} catch (final IOException e) {
					Logger.get().logError("System", "Could not copy log to clipboard, reason: " + e.getMessage());
					TpPopup.createErrorMessageAndShow(MainStage.ref,
							Messages.getString("Logs.err_cannot_copy", Logger.LOG_PATH.toFile().getAbsolutePath()));
				}

			});

		});
		actionContainer.getChildren().add(copyLogButton);

		// RIGHT -- Filter box

		final HBox filterContainer = new HBox();
		logTools.setRight(filterContainer);

		// 1. REGEX TOGGLE BUTTON

		btnRegexToggle = new Button("(.*)");

		JavaFXUtils.setControlSize(btnRegexToggle, 36, 28);

		// Order matters: clearing filterValue fires its listener, which filters with the old mode,
		// then toggleRegex flips the mode and filterLog runs again with the new one.
		btnRegexToggle.setOnAction(event -> {
			currentFilterString = "";
			filterValue.setText("");
			toggleRegex();
			filterLog(currentFilterString);
		});

		final Tooltip tooltip = new Tooltip(Messages.getString("LogScreen.tooltip.toggle_regex"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		btnRegexToggle.setTooltip(tooltip);

		// Load previous state from the preferences
		isRegex = Pref.get().isLogsFilterRegex();
		updateRegexButtonVisuals();

		filterContainer.getChildren().add(btnRegexToggle);
		HBox.setMargin(btnRegexToggle, new Insets(0, 6, 0, 0));

		// 2. FILTER TEXTFIELD

		filterValue = new TextField();
		JavaFXUtils.setControlSize(filterValue, 170, 28);
		filterValue.setPromptText(Messages.getString("Logs.filter_label") + "...");
		filterValue.setStyle("-fx-text-fill: #ffffff;"

				+ "-fx-background-color: #313131;  -fx-background-repeat: no-repeat;  -fx-background-position: 5 5;"
				+ "-fx-background-radius: 10;" + "-fx-padding: 0 10 0 10;"

				+ "-fx-prompt-text-fill: derive(-fx-control-inner-background, -10%);");

		// Adding filterValue to filterContainer below moves it out of logTools, since a JavaFX
		// node has only one parent; it ends up beside the toggle.
		logTools.getChildren().add(filterValue);
		// Every keystroke starts a full re-read of the file on a new thread.
		filterValue.textProperty().addListener((observable, oldValue, newValue) -> {
			filterLog(newValue);
		});

		filterContainer.getChildren().add(filterValue);

		// Deferred so the constructor returns and the views exist before the first read starts.
		Platform.runLater(() -> {
			init();
		});
	}

	// Toggle logic

	private void toggleRegex() {
		isRegex = !isRegex;
		// Persisted at once, so the next LogView starts in the same mode.
		Pref.get().setLogsFilterRegex(isRegex);

		updateRegexButtonVisuals();
	}

	// METHOD: Updates Button style AND TextField Prompt
	private void updateRegexButtonVisuals() {
		// Deferred, so when called from the constructor before filterValue exists, the prompt is
		// still set once the constructor has finished.
		Platform.runLater(() -> {
			if (isRegex) {
				// .* ENABLED
				if (btnRegexToggle != null) {
					btnRegexToggle.setStyle("-fx-background-color: #5a5a5a;" + "-fx-background-radius: 10;"
							+ "-fx-text-fill: #ffffff; ");
				}
				if (filterValue != null) {
					filterValue.setPromptText(Messages.getString("Logs.filter_label") + " (Regex)...");
				}
			} else {
				// (.*) DISABLED (Normal)
				if (btnRegexToggle != null) {
					btnRegexToggle.setStyle("-fx-background-color: #313131;" + "-fx-background-radius: 10;"
							+ "-fx-text-fill: #ffffff; ");
				}
				if (filterValue != null) {
					filterValue.setPromptText(Messages.getString("Logs.filter_label") + "...");
				}
			}
		});
	}

	private void filterLog(final String n) {
		currentFilterString = n;
		try {
			// Compiled in plain mode too, where pattern is simply unused.
			pattern = Pattern.compile(n);
		} catch (final PatternSyntaxException e) {
			// invalid regex: matching fails and the lines are shown unfiltered
			pattern = null;
		}

		final Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {
				synchronized (tailLock) {
					final String fileRaw = FileUtil.readFile(Logger.LOG_PATH.toFile().getAbsolutePath(),
							Charset.forName("UTF-8"));
					// The tail loop goes on from the end of this read.
					lastPosition = fileRaw.getBytes(Charset.forName("UTF-8")).length;
					// Splits on the platform line separator, while the tail loop later appends lines
					// with "\n".
					final String[] lines = fileRaw.split(System.lineSeparator());
					final StringBuilder fileBuilder = new StringBuilder("");
					for (final String s : lines) {

						if (isRegex) {
							try {
								// Reads the field, not n, so a newer keystroke during this task takes
								// effect. For example, regex "[" leaves pattern null, matches throws,
								// and the catch keeps each line.
								if (matches(s, currentFilterString) || currentFilterString.isBlank()) {
									fileBuilder.append(s).append(System.lineSeparator());
								}
							} catch (final Exception e) {
								System.err.println("REGEX ERROR: " + e.getMessage());
								fileBuilder.append(s).append(System.lineSeparator());
							}
						} else {
							// Case-insensitive substring test, for example "err" keeps a line
							// containing "[ERROR]".
							if (s.toLowerCase().contains(currentFilterString.toLowerCase())) {
								fileBuilder.append(s).append(System.lineSeparator());
							}
						}
					}
					final String file = fileBuilder.toString();
					// The text area may only be touched on the FX thread, and the null check skips the
					// update after cleanup has run.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (fileContainer != null) {
								fileContainer.clear();
								fileContainer.setText(file);
								fileContainer.appendText(" ");
								// Scrolls to the end so the newest lines are visible.
								fileContainer.setScrollTop(Double.MAX_VALUE);
							}
						}
					});
				}
				return null;
			}
		};
		// Each call gets its own thread, so with fast typing several tasks can be waiting and
		// whichever takes tailLock last sets the text.
		final Thread th = new Thread(task);
		th.setDaemon(true); // Don't keep the app alive on exit
		th.start();
	}

	@Override
	public void cleanup() {
		PubSub.get().unregister(this);
		// The tail thread is not joined; it exits at its next loop check.
		shouldTail.set(false);
		fileContainer.clear();
		fileContainer = null;

		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void updateVisuals() {
	}

	@Subscribe
	public void onRefreshLogMsg(final RefreshLogMsg msg) {
		// Only the visible text is cleared; the tail loop starts again from the file start once it
		// finds the file shorter than lastPosition.
		fileContainer.clear();
	}

	private void init() {
		System.err.println("init log");

		final Task<String> task = new Task<String>() {
			@Override
			protected String call() throws Exception {

				// get file content
				final String file = FileUtil.readFile(Logger.LOG_PATH.toFile().getAbsolutePath(),
						Charset.forName("UTF-8"));
				// Taken before tailing starts, so the tail loop shows only what is written after
				// this read.
				lastPosition = file.getBytes(Charset.forName("UTF-8")).length;

				// show the content and start tailing
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (fileContainer != null) {
							fileContainer.clear();
							fileContainer.setText(file);
							fileContainer.appendText(" ");
							fileContainer.setScrollTop(Double.MAX_VALUE);
							// Tailing starts only after the first full text is shown, and never if
							// cleanup has already nulled the area.
							startTailing();
						}
					}
				});

				return null;
			}
		};
		final Thread th = new Thread(task);
		th.setDaemon(true); // Don't keep the app alive on exit
		th.start();

	}

	/**
	 * Called from init after the first display; the daemon thread runs tailFile until shouldTail
	 * is cleared.
	 */
	public void startTailing() {
		// continue to update from position
		tailThread = new Thread(() -> {
			tailFile(Logger.LOG_PATH);
		});
		tailThread.setDaemon(true); // Don't keep the app alive on exit
		tailThread.start();
	}

	/**
	 * The match argument is ignored; the precompiled pattern from the latest filterLog call is
	 * used, and find accepts a hit anywhere, so "err" matches "an error occurred",
	 * case-sensitively unlike plain mode.
	 */
	private boolean matches(final String toMatch, final String match) {
		final Matcher m = pattern.matcher(toMatch);

		return m.find();
	}

	private void tailFile(final Path logFilePath) {
		// Opened read-only once for the whole loop; length is queried on every pass so growth is
		// seen.
		try (RandomAccessFile file = new RandomAccessFile(logFilePath.toFile(), "r")) {
			Logger.get().log("System", "Starting tailing log file for the Logs View screen...");
			while (shouldTail.get()) {
				synchronized (tailLock) {
					final long fileLength = file.length();
					// If the file shrinks, as when the log is cleared, reading starts again from its
					// beginning.
					if (fileLength < lastPosition) {
						lastPosition = 0;
					}
					// Only growth past lastPosition is read.
					if (fileLength > lastPosition) {
						file.seek(lastPosition);

						String cache = "";

						// Stops at the length measured at the start of this pass; lines written
						// meanwhile wait for the next pass.
						while (file.getFilePointer() < fileLength) {
							// RandomAccessFile.readLine turns each byte into one char, so the bytes
							// are decoded again as UTF-8, like the reads in init and filterLog.
							String line = file.readLine();
							// null when the file was cut short during this pass
							if (line == null) {
								break;
							}
							line = new String(line.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));

							// Check against the filter
							if (isRegex) {
								try {
									// The blank check comes first, so an empty filter never reaches
									// matches.
									if (currentFilterString.isBlank() || matches(line, currentFilterString)) {
										cache += line + "\n";
									}
								} catch (final Exception e) {
									cache += line + "\n";
								}
							} else {
								if (currentFilterString.isBlank()
										|| line.toLowerCase().contains(currentFilterString.toLowerCase())) {
									cache += line + "\n";
								}
							}
						}

						final String finalCache = cache;
						cache = "";

						// Errors such as fileContainer being null after cleanup are swallowed here.
						Platform.runLater(() -> {
							try {
								fileContainer.appendText(finalCache);
							} catch (final Exception e) {
							}
						});

						Tools.sleep(100);

						// Advanced to the pointer after the last line read, so the next pass starts
						// where this one ended.
						lastPosition = file.getFilePointer();
					}
				}
				// The poll interval between passes when the file has not grown.
				Tools.sleep(100);
			}
			Logger.get().log("System", "Stopped tailing log file for the Logs View screen.");
		} catch (final IOException e) {
			// Any IOException ends tailing for this view; the error is only printed.
			e.printStackTrace();
		}
	}

}
