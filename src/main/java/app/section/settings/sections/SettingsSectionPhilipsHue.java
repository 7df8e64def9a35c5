/*
 * Builds the settings page that connects Philips Hue bridges and lists the ones already set up.
 * The constructors create two options: an explanation text and a connect button that opens a modal
 * searching stage. attachSettingControls adds the title, both options and a shared container. That
 * container is filled from the static PhilipsHueApi.bridges list. Each bridge row has a disconnect
 * button that removes the bridge by IP, restarts the V2 listeners and rebuilds the list, so the
 * page reflects the change at once.
 */
package app.section.settings.sections;

import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueApiV2;
import app.integrations.hue.PhilipsHueBridge;
import app.integrations.hue.PhilipsHueConnectingStage;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

// Wird verwendet für Philips Hue
public class SettingsSectionPhilipsHue extends SettingsSection {

	/**
	 * Built once by createOptions in the constructor and reused on every attachSettingControls
	 * call.
	 */
	private SettingsOption optionExplain = null;
	private SettingsOption optionBtnAddHueBridge = null;
	
	// Mehrere Philips Hue Bridge untereinander anzeigen
	private VBox bridgesContainer = new VBox();

	/***********************************************************************************************
	 * 
	 */
	public SettingsSectionPhilipsHue() {

		// The colour is primary colour 12 of the multi-colour theme, converted to a hex string for
		// the section.
		super(2, 10, Messages.getString("Settings.option.philips_hue"), "cat_hue.png");
		setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(12)));
		
		// Must run in every constructor, because attachSettingControls passes both option fields
		// to addOption unchecked.
		createOptions();
	}

	/***********************************************************************************************
	 * Die Gruppe ist immer 2, der übergebene Typ wird nicht verwendet
	 * @param type
	 * @param title
	 * @param iconName
	 */
	public SettingsSectionPhilipsHue(int type, String title, String iconName) {
		super(2, 10, title, iconName);
		createOptions();
	}

	/***********************************************************************************************
	 * @param root
	 */
	@Override
	public void attachSettingControls(VBox root) { 

		// A null listener gives the title no on/off handler, and true is passed as the active
		// state.
		addSectionTitle(root, null, true, null);

		// Erklärung
		addOption(root, optionExplain);
		
		// Button Bridge suchen
		addOption(root,  optionBtnAddHueBridge);

		// Alle bereits eingerichteten Philips Hue Bridges
		addBridgeList(root);
	}

	/***********************************************************************************************
	 * 
	 */
	@Override
	public boolean hasSaveOptions() {
				// Nothing here goes through save, because disconnecting a bridge takes effect
				// immediately in the button handler.
				return false;
	}

	/***********************************************************************************************
	 * Philips Hue BRIDGES
	 * Container mit allen bereits hinterlegten Philips Hue Bridges
	 * @param root
	 */
	private void addBridgeList(VBox root) {
		// The same VBox instance is reused on every attach; JavaFX lets a node have only one
		// parent, so attaching again moves it to the new root.
		root.getChildren().add(bridgesContainer);
		bridgesContainer.setPadding(new Insets(40.0, 20.0, 30.0, 30.0));
		// updateBridgeList clears the container before refilling it, so repeated calls never
		// duplicate rows.
		updateBridgeList();
	}

	/***********************************************************************************************
	 * OPTIONEN erstellen
	 */
	@Override
	protected void createOptions() {
		createOptionExplain();
		createOptionAddHueBridge();
	}
	
	/***********************************************************************************************
	 * Erklärung
	 */
	private void createOptionExplain() {
		optionExplain = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_TEXT)
				.title(Messages.getString("SettingsFrame.philips_hue_explain"))
				.build();
	}
	
	/***********************************************************************************************
	 * Button Philips HUE hinzufügen
	 */
	private void createOptionAddHueBridge() {

		// Button
		optionBtnAddHueBridge = new SettingsOption.Builder()
				.type(SettingsOptionTypeEnum.TYPE_BUTTON)
				.title(Messages.getString("SettingsFrame.Label_philips_hue_connect"))
				.color("#8080ff")
				.executeFunction(event -> {

					// Suche der Bridge!
					PhilipsHueConnectingStage connecting = new PhilipsHueConnectingStage();
					// With an owner and APPLICATION_MODAL, input to other windows of the
					// application is blocked while the search stage is open.
					connecting.initOwner(MainStage.ref);
					connecting.initModality(Modality.APPLICATION_MODAL);					
					// The start point is computed from the main stage and the values 428 and 150
					// before show(), so the dialog opens at that position.
					Point p  = Tools.getStartLocation(MainStage.ref, 428, 150);
					connecting.setX(p.getX());
					connecting.setY(p.getY());
					// show() does not wait for the stage to close, so the bridge list is not
					// refreshed from here.
					connecting.show();
				}).build();
	}

	/***********************************************************************************************
	 * Liste der Philips Hue Bridge aktualisieren und ggf. neu zeichnen
	 */
	private void updateBridgeList() {

		// löschen
		bridgesContainer.getChildren().clear();

		// alle bereits eingerichteten Hue Bridges auflisten
		if (PhilipsHueApi.bridges.size() > 0) {

			// alle Bridges als Buttons anzeigen
			for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

				// Spacing of 30 separates icon, prefix label, IP label and button in each row.
				HBox bridgeItemContainer = new HBox(30);

				// hue Icon
				ImageView iconHue = new ImageView(new Image(getClass().getResource("/resources/cat_hue.png").toExternalForm()));
				// The icon gets a top margin of 2 and the labels 4, adjusting each element's
				// vertical offset within the row.
				HBox.setMargin(iconHue, new Insets(2.0, 0.0, 0.0, 0.0));
				bridgeItemContainer.getChildren().add(iconHue);
				
				// 'bridge:'-label
				Label prefix = new Label(Messages.getString("SettingsFrame.lbl_hue_bridge"));
				prefix.setStyle("\t-fx-text-fill: #ffffff;\t-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
				bridgeItemContainer.getChildren().add(prefix);
				HBox.setMargin(prefix, new Insets(4.0, 0.0, 0.0, 0.0));
				
				// IP-label
				Label ip = new Label(bridge.getIp());
				ip.setStyle("\t-fx-text-fill: #ffffff;\t-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
				bridgeItemContainer.getChildren().add(ip);
				HBox.setMargin(ip, new Insets(4.0, 0.0, 0.0, 0.0));

				// remove-Button
				Button removeHueButton = new Button(Messages.getString("SettingsFrame.disconnect_philips_hue"));
				removeHueButton.getStyleClass().add("SettingsButton");
				removeHueButton.setStyle("\t-fx-text-fill: #ffffff;\t-fx-padding: 4 20 4 20;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
				// The handler captures this iteration's bridge, so each button removes the IP of
				// its own row.
				removeHueButton.setOnAction(new EventHandler<ActionEvent>() {

					// After the removal, listeners are restarted, and updateBridgeList then
					// replaces this row along with all others.
					@Override
					public void handle(ActionEvent event) {
						// Entfernen aus der Liste 
						PhilipsHueApi.removeBridgeWithIp(bridge.getIp());
						// Listener neu starten!
						PhilipsHueApiV2.startListeners();
						// und Neuzeichnen!
						updateBridgeList();
					}
				});
				bridgeItemContainer.getChildren().add(removeHueButton);

				// hinzufügen
				bridgesContainer.getChildren().add(bridgeItemContainer);
				VBox.setMargin(bridgeItemContainer, new Insets(5.0, 20.0, 0.0, 20.0));
			}
		} else {
			// wenn noch in keiner Bridge angemeldet bist
			Label lblNoBridges = new Label(Messages.getString("SettingsFrame.lbl_no_bridges_found"));
			// Wrapping lets the no-bridges message break across lines instead of widening the
			// page.
			lblNoBridges.getStyleClass().add("SettingsExplanation");
			lblNoBridges.setWrapText(true);

			// hinzufügen
			bridgesContainer.getChildren().add(lblNoBridges);
			VBox.setMargin(lblNoBridges, new Insets(20.0, 20.0, 20.0, 20.0));
		}
	}
}
