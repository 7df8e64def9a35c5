/*
 * Builds the fixed-width side panel of the Logs tab: a themed container with the tab's title, the
 * log level and the list of log categories. Changing the level or ticking a category changes what
 * Logger writes from then on and is saved to the preferences at once. Categories that are always
 * logged (user log, tests, timings) are not listed. cleanup empties the panel before handing off
 * to the base class.
 */
package app.section.logs;

import app.core.logging.Logger;
import app.core.logging.LoggerLevel;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LogInfoView extends BaseMainScreenView {

	public static final int WIDTH = 242;

	public LogInfoView() {
		super();

		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.setPadding(new Insets(0, 0, 20, 0));

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.title_logs"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		// Log level: what Logger writes at all (everything, errors only, nothing ...).
		ComboBox<LoggerLevel> comboLevel = new ComboBox<>();
		comboLevel.getStyleClass().add("StandardComboBox");
		comboLevel.getItems().addAll(LoggerLevel.values());
		comboLevel.setValue(Logger.get().getLogLevel());
		comboLevel.setMaxWidth(Double.MAX_VALUE);
		comboLevel.setOnAction(event -> {
			if (comboLevel.getValue() != null) {
				Logger.get().setLogLevel(comboLevel.getValue());
				Logger.get().saveLogSettings();
			}
		});
		container.getChildren().add(comboLevel);
		VBox.setMargin(comboLevel, new Insets(10, 15, 10, 15));

		// Categories: a message is written only when its category is ticked.
		VBox tagList = new VBox(4);
		tagList.setPadding(new Insets(5, 15, 5, 15));
		for (String tag : getSelectableTags()) {
			CheckBox chk = new CheckBox(tag);
			chk.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-font-size:12px; ");
			chk.setSelected(Logger.get().isTagLogging(tag));
			chk.setOnAction(event -> {
				Logger.get().changeTagLogging(tag, chk.isSelected());
				Logger.get().saveLogSettings();
			});
			tagList.getChildren().add(chk);
		}

		ScrollPane scrollTags = new ScrollPane(tagList);
		scrollTags.setFitToWidth(true);
		scrollTags.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
		VBox.setVgrow(scrollTags, Priority.ALWAYS);
		container.getChildren().add(scrollTags);
		VBox.setVgrow(container, Priority.ALWAYS);

		getChildren().add(container);

		setPadding(new Insets(16, 16, 16, 0));
	}

	/**
	 * The TAG_ constants of Logger, in the order reflection lists them (declaration order on the
	 * usual JVMs), without the ones that are always logged.
	 */
	private static ArrayList<String> getSelectableTags() {
		ArrayList<String> tags = new ArrayList<>();
		for (Field field : Logger.class.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!field.getName().startsWith("TAG_") || field.getType() != String.class
					|| !Modifier.isStatic(mod) || !Modifier.isPublic(mod)) {
				continue;
			}
			try {
				String tag = (String) field.get(null);
				if (tag == null || tag.equals(Logger.TAG_USER_LOG) || tag.equals(Logger.TAG_TEST)
						|| tag.equals(Logger.TAG_TIMING) || tags.contains(tag)) {
					continue;
				}
				tags.add(tag);
			} catch (IllegalAccessException e) {
				Logger.get().logError("System", "Could not read log category " + field.getName() + ": " + e.getMessage());
			}
		}
		return tags;
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
