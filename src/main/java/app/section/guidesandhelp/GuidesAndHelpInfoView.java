/*
 * Builds a fixed-width side panel holding a title and a wrapped description, both taken from
 * Messages, inside a themed VBox with its own padding. No state is kept beyond the child nodes,
 * and cleanup only removes them before deferring to the base class.
 */
package app.section.guidesandhelp;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class GuidesAndHelpInfoView extends BaseMainScreenView {

	public GuidesAndHelpInfoView() {
		super();
		// VBox (vertical)

		final VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.setPadding(new Insets(0, 0, 20, 0));

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Panel

		setPrefWidth(270);
		setMaxWidth(270);
		setMinWidth(270);

		// Panel title

		final Label title = new Label(Messages.getString("MainStage.sub_title_guide_and_help_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 8, 5));

		// Description

		final Label desc = new Label(Messages.getString("GuidesAndHelp.explain_text"));
		desc.setStyle(
				"-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-line-spacing: 0.1em; -fx-font-size:12px; ");
		// Because the width is fixed, long text wraps onto more lines instead of being cut off.
		desc.setWrapText(true);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 16));

	}

	@Override
	public void cleanup() {

		getChildren().clear();

		super.cleanup();
	}

}
