/*
 * Builds a fixed-width side panel for the values section: a themed panel holding a localized
 * title, a wrapped description and two hyperlinks to tutorial pages, each opened through
 * Tools.openWebsite. Everything is assembled once in the constructor, and cleanup removes the
 * children before handing over to the base view's cleanup.
 */
package app.section.values;

import app.core.MainJavaFXApp;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Class that shows an information panel about what values are, with links to tutorials on using them.
 */
public class ValuesInfoView extends BaseMainScreenView {

    /**
     * Used as the preferred, minimum and maximum width, so the panel neither stretches nor shrinks
     * with its parent.
     */
    public static final int WIDTH = 242;

    public ValuesInfoView() {
        super();

        VBox container = new VBox();
        container.getStyleClass().add("panel");
        // Applies the theme's current color scheme as an inline style, as is done for the view
        // itself and for the title.
        container.setStyle(AppThemeManager.get().getCurrentColorScheme());
        container.setPadding(new Insets(0, 0, 20, 0));

        getStyleClass().add("generalTabBackground");
        setStyle(AppThemeManager.get().getCurrentColorScheme());

        setPrefWidth(WIDTH);
        setMaxWidth(WIDTH);
        setMinWidth(WIDTH);

        Label title = new Label(Messages.getString("MainStage.sub_title_values_info"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        container.getChildren().add(title);
        VBox.setMargin(title, new Insets(0, 0, 8, 5));

        Label desc = new Label(Messages.getString("GlobalStates.description"));
        // The description uses a fixed inline style instead of a theme class, so its white text
        // does not take its color from the scheme.
        desc.setStyle("-fx-text-fill: white; " +
                "-fx-font-family: 'Poppins'; " +
                "-fx-line-spacing: 0.1em; " +
                "-fx-font-size:12px; ");
        desc.setWrapText(true);
        VBox.setMargin(desc, new Insets(10, 15, 20, 15));
        container.getChildren().add(desc);

        // Each link's URL is the base URL held by MainJavaFXApp plus a fixed path.
        addTutorialLink(container,
                Messages.getString("Tutorial.introduction_to_values"),
                MainJavaFXApp.touchPortalUrl + "/blog/post/tutorials/using-values-in-touch-portal-v3.php");

        addTutorialLink(container,
                Messages.getString("Tutorial.differences_global_and_local"),
                MainJavaFXApp.touchPortalUrl + "/blog/post/tutorials/explaining-local-states-and-values.php");

        getChildren().add(container);

        setPadding(new Insets(16, 16, 16, 0));

        // The warning panel is added only when the pro connection mode has never been used, and
        // only if freeVersionContainer, a field from the base view, is still null, which keeps it
        // from being added twice.
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast() && freeVersionContainer == null) {
            addWarningPanel(true);
        }

    }

    /**
     * Appends one wrapped hyperlink with side margins that match the description; the handler
     * captures url, so a click opens that page through Tools.openWebsite.
     */
    private void addTutorialLink(VBox container, String text, String url) {
        Hyperlink link = new Hyperlink(text);
        link.setWrapText(true);
        link.setStyle("\t-fx-text-fill: #4682b4;" +
                "\t-fx-font-size: 12px;" +
                "-fx-font-family: 'Poppins';" +
                "\t-fx-padding: 4 0 0 0;");
        link.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                Tools.openWebsite(url);
            }
        });
        container.getChildren().add(link);
        VBox.setMargin(link, new Insets(0, 15, 10, 15));
    }

    @Override
    public void cleanup() {
        // Children are removed before the base cleanup runs.
        getChildren().clear();
        super.cleanup();
    }

}
