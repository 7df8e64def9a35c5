/*
 * Builds the JavaFX dialogs that advertise the Pro upgrade and gates upgrade-restricted actions
 * behind a warning. showProDetailsScreen shows a fixed feature comparison list, and its two
 * buttons swap that list for Android or iOS purchase steps. The public showWarning decides whether
 * to open the private warning dialog, based on the profile's past usage, the trigger mode and the
 * session trigger list. It then records the (guId, guOptionId) pair in sessionTriggers so later
 * calls can see it. The warning dialog shows either a reordered Pro feature list (upgrade id 1) or
 * a promo image, and opens the More Info endpoint when that button is chosen.
 */
package app.upgrades;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Pair;

public class UpgradePopup {
	
	// used for upgrade warnings
	public static int RESULT_CONTINUE = 1;
	public static int RESULT_BLOCKED = 2;

	/**
	 * Static (guId, guOptionId) pairs shared by every call for the life of the class.
	 * addSessionTrigger checks before adding, so each pair appears at most once; hasBeenTriggered
	 * and hasShownMessageThisSession read it, and no shown code clears it.
	 */
	public static ArrayList<Pair<Integer, Integer>> sessionTriggers = new ArrayList<Pair<Integer, Integer>>();
	
	/**
	 * Values for whenToTrigger in showWarning; a value matching no case leaves the switch
	 * untouched, so result keeps whatever was set before it.
	 */
	public final static int MODE_ONLY_ONCE = 1;
	public final static int MODE_ALWAYS = 2;
	public final static int MODE_ONCE_EACH_SESSION = 3;

	
	/**
	 * Details on the Pro version / the upgrades
	 */
	public static void showProDetailsScreen(Stage parent) {
		
		// Undecorated, so the window has no title bar and is closed through the OK button.
		Dialog dlg = new Dialog();
		dlg.initStyle(StageStyle.UNDECORATED);
		if(parent == null) parent = MainStage.ref;
		// Position is computed for a 450x500 area against MainStage.ref, matching the 450 px
		// header and scroll pane widths below.
		Point pos = Tools.getStartLocation(MainStage.ref, 450, 500);
        dlg.setX(pos.x);
        dlg.setY(pos.y);
		
		VBox header = new VBox();
		header.getStyleClass().add("header");
		JavaFXUtils.setNodeExactWidth(header, 450);
		
		BorderPane headerTitleAndIconContainer = new BorderPane();
		
		// Upgrade id 1 is the same id that the private showWarning treats as the Pro upgrade when
		// choosing its layout.
		Image icon = UpgradeApi.getIconForUpgradeId(1, 64, 64);
		ImageView headerIcon = new ImageView(icon);
		headerIcon.getStyleClass().add("headerIcon");	
		BorderPane.setMargin(headerIcon, new Insets(10, 30, 10, 0));
		
		// title text
		Label headerTitle = new Label(Messages.getString("Upgrades.GoPro_title"));
		headerTitle.getStyleClass().add("headerTitle");
		BorderPane.setMargin(headerTitle, new Insets(10, 20, 0, 20));

		// description text
		Label headerDescription = new Label(Messages.getString("Upgrades.GoPro_description"));
		headerDescription.getStyleClass().add("headerSubTitle");
		// 410 is the 450 px header width minus the 20 px left and right margins set on the next
		// line.
		JavaFXUtils.setNodeExactWidth(headerDescription, 410);
		BorderPane.setMargin(headerDescription, new Insets(10, 20, 20, 20));
		
		// add items into the container
		headerTitleAndIconContainer.setLeft(headerTitle);
		headerTitleAndIconContainer.setRight(headerIcon);
		headerTitleAndIconContainer.setBottom(headerDescription);
		header.getChildren().add(headerTitleAndIconContainer);
		
		// "VS" text. "Without / With Pro"
		Pane vsText = UpgradeApi.getVsTitle();
		VBox.setMargin(vsText, new Insets(0, 0, 10, 0));
		header.getChildren().add(vsText);
		

		// create the body pane
		VBox body = new VBox();
	    // Fixed 450x410; fitToWidth stretches the content to the viewport width, and with the
	    // horizontal bar disabled only vertical scrolling remains.
	    ScrollPane container = new ScrollPane();
	    container.getStyleClass().add("ActionListPane");
	    container.setFitToWidth(true);
	    JavaFXUtils.setNodeExactHeight(container, 410);
	    JavaFXUtils.setNodeExactWidth(container, 450);
	    container.setHbarPolicy(ScrollBarPolicy.NEVER);
		
		// pro items are here.
	    VBox box = new VBox();
	    container.setContent(box);
	    
	    // add all the different upgrade headers into the box.
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeBackgroundInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeGridSizeInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeMultiplePageInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeRemoteObsInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradePluginInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeAnimatedGifsInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeCustomStatesInfo(true));
	    
	    // Expanded items, left over goodies
	    box.getChildren().add(UpgradeApi.getProLeftOverList());
		
		body.getChildren().add(container);
		
		// clear the default buttons
		dlg.getDialogPane().getButtonTypes().clear();
		
		// Sits below the scroll pane inside body and holds the two platform buttons.
		HBox mobileOptionsBox = new HBox();
		mobileOptionsBox.setPadding(new Insets(20, 20, 10, 20));
		body.getChildren().add(mobileOptionsBox);
		
		// add the android with Pro buying Instructions.
		Button btnAndroid = new Button(Messages.getString("Upgrades.how_to_get_pro_android_title"));
		JavaFXUtils.setNodeExactWidth(btnAndroid, 200);
		// Rebuilds box in place rather than opening a new window, so the header, the buttons and
		// the OK button stay. Because the list is cleared first, clicking again or clicking the
		// other platform button replaces the content instead of appending. Nothing in the shown
		// code restores the feature list afterwards.
		btnAndroid.setOnAction(event -> {
			
			// remove all current items.
			box.getChildren().clear();
			
			// remove the vs title
			JavaFXUtils.setNodeExactHeight(vsText, 1);
			vsText.setVisible(false);
			
			// Title
			Label androidTitle = new Label(Messages.getString("Upgrades.how_to_get_pro_android_title"));
			androidTitle.getStyleClass().add("headerTitle");
			androidTitle.setStyle("-fx-font-size: 24px;");
			VBox.setMargin(androidTitle, new Insets(0, 20, 10, 20));
			box.getChildren().add(androidTitle);
			
			// description and instructions.
			Label androidDescription = new Label(Messages.getString("Upgrades.how_to_get_pro_android_description"));
			androidDescription.setWrapText(true);
			androidDescription.getStyleClass().add("headerSubTitle");
			JavaFXUtils.setNodeExactWidth(androidDescription, 410);
			VBox.setMargin(androidDescription, new Insets(0, 20, 20, 20));
			box.getChildren().add(androidDescription);
			
			// image description
			ImageView explainImage = new ImageView(ImagePool.get().getImage("android_buy_three_steps.png"));
			VBox.setMargin(explainImage, new Insets(5, 0, 0, 10));
			box.getChildren().add(explainImage);
			
			Label pricesVaria = new Label(Messages.getString("Upgrades.prices_may_variate_explaination"));
			pricesVaria.setWrapText(true);
			pricesVaria.setStyle("-fx-fill-color: #ffffff; -fx-font-size: 9px;");
			JavaFXUtils.setNodeExactWidth(pricesVaria, 410);
			VBox.setMargin(pricesVaria, new Insets(10, 20, 20, 20));
			box.getChildren().add(pricesVaria);
			
			// adjust padding of buttons to center align, no super great but it's fine.
			mobileOptionsBox.setPadding(new Insets(57, 20, 10, 20));
			
		});
		HBox.setMargin(btnAndroid, new Insets(0, 10, 0, 0));
		mobileOptionsBox.getChildren().add(btnAndroid);
		
		// add the iOS with Pro buying Instructions.
		Button btnIos = new Button(Messages.getString("Upgrades.how_to_get_pro_ios_title"));
		JavaFXUtils.setNodeExactWidth(btnIos, 200);
		// Same steps as the Android handler, using the iOS strings and step image.
		btnIos.setOnAction(event -> {
			
			// remove all current items.
			box.getChildren().clear();
			
			// remove the vs title
			JavaFXUtils.setNodeExactHeight(vsText, 1);
			vsText.setVisible(false);
			
			// Title
			Label androidTitle = new Label(Messages.getString("Upgrades.how_to_get_pro_ios_title"));
			androidTitle.getStyleClass().add("headerTitle");
			androidTitle.setStyle("-fx-font-size: 24px;");
			VBox.setMargin(androidTitle, new Insets(0, 20, 10, 20));
			box.getChildren().add(androidTitle);
			
			// description and instructions.
			Label androidDescription = new Label(Messages.getString("Upgrades.how_to_get_pro_ios_description"));
			androidDescription.setWrapText(true);
			androidDescription.getStyleClass().add("headerSubTitle");
			JavaFXUtils.setNodeExactWidth(androidDescription, 410);
			VBox.setMargin(androidDescription, new Insets(0, 20, 20, 20));
			box.getChildren().add(androidDescription);
			
			// image description
			ImageView explainImage = new ImageView(ImagePool.get().getImage("ios_buy_three_steps.png"));
			VBox.setMargin(explainImage, new Insets(5, 0, 0, 10));
			box.getChildren().add(explainImage);
			
			Label pricesVaria = new Label(Messages.getString("Upgrades.prices_may_variate_explaination"));
			pricesVaria.setWrapText(true);
			pricesVaria.setStyle("-fx-fill-color: #ffffff; -fx-font-size: 9px;");
			JavaFXUtils.setNodeExactWidth(pricesVaria, 410);
			VBox.setMargin(pricesVaria, new Insets(10, 20, 20, 20));
			box.getChildren().add(pricesVaria);
			
			// adjust padding of buttons to center align, no super great but it's fine.
			mobileOptionsBox.setPadding(new Insets(57, 20, 10, 20));
			
		});
		mobileOptionsBox.getChildren().add(btnIos);
		
		// OK is the only button; the choice returned by showAndWait is not read, so closing the
		// dialog is all it does.
		ButtonType btnOk = new ButtonType(Messages.getString("General_OK"));
		dlg.getDialogPane().getButtonTypes().add(btnOk);
		
		// add our items and show.
		dlg.getDialogPane().setContent(body);
		dlg.getDialogPane().setHeader(header);
		dlg.getDialogPane().getStylesheets().add("upgrades.css");
		
		// Relies on the default JavaFX Dialog being backed by a Stage, which is what lets the
		// window title and icon be set.
		Stage stage2 = (Stage) dlg.getDialogPane().getScene().getWindow();
		stage2.setTitle(Messages.getString("Upgrades.pro_version_short"));
		stage2.getIcons().add(ImagePool.get().getImage("androidicon.png"));
		
		// Blocks the caller until the dialog is closed.
		dlg.showAndWait();
	}
	
	/**
	 * @param whenToTrigger one of the MODE_ constants
	 * @param info the warning details for the upgrade
	 * @param isBlocking if not blocking, RESULT_CONTINUE is always returned
	 * @param showEvenWhenGuidUpgradeWasUsedInThePast also check when the upgrade was used before
	 */
	public static int showWarning(int whenToTrigger, UpgradeWarningInfo info, boolean isBlocking, boolean showEvenWhenGuidUpgradeWasUsedInThePast) {
		
		// default is to say block it
		int result = RESULT_BLOCKED;
		// Set only by the past-use shortcut; when true, the switch and any dialog are bypassed and
		// result is already RESULT_CONTINUE.
		boolean skip = false;
		
		// skip the display, but return positive.
		if(showEvenWhenGuidUpgradeWasUsedInThePast == false) {
			// Pref history is keyed by guId alone, so earlier use of the upgrade covers every one
			// of its option ids.
			if(Pref.get().hasBeenUsingUpgradeWithId(info.guId)) {
				// allow it, don't revert as this has been used by this profile in the past.
				result = RESULT_CONTINUE;
				skip = true;
			}
		}
		
		
		if(!skip){
			switch(whenToTrigger) {
				case MODE_ONLY_ONCE:
				System.out.println("MODE_ONLY_ONCE needs to be implemented still");
				break;
				
				case MODE_ALWAYS:
				// requiresWarning asks MultiConnectionManager rather than Pref; when it reports
				// past use, no dialog opens and the call continues.
				result = info.requiresWarning() ? showWarning(info) : RESULT_CONTINUE;
				break;
				
				case MODE_ONCE_EACH_SESSION:
				if(hasBeenTriggered(info.guId, info.guOptionId)) {
					result = RESULT_CONTINUE;
				}else {
					result = info.requiresWarning() ? showWarning(info) : RESULT_CONTINUE;
				}
				break;
			}
		}
		
		// Recorded on every path, including the Pref shortcut and modes that show nothing, so
		// hasShownMessageThisSession becomes true after any call for this pair.
		addSessionTrigger(info.guId, info.guOptionId);
		
		// if not blocking, we auto return true and hope. Async stuff.
		if(isBlocking == false) {
			return RESULT_CONTINUE;
		}
		return result;
	}
	
	/**
	 * Linear scan for the exact pair; the same option id under a different upgrade id does not
	 * count as triggered.
	 */
	private static boolean hasBeenTriggered(int guId, int guOptionId) {
		for(Pair<Integer, Integer> pair : sessionTriggers) {
			// we have a match, so skip
			if(pair.getKey() == guId && pair.getValue() == guOptionId) {
				return true;
			}
		}
		// no match found
		return false;
	}

	/**
	 * Returns early on a duplicate, which keeps sessionTriggers free of repeated pairs however
	 * often a warning fires.
	 */
	private static void addSessionTrigger(int guId, int guOptionId) {
		for(Pair<Integer, Integer> pair : sessionTriggers) {
			// we have a match, so skip
			if(pair.getKey() == guId && pair.getValue() == guOptionId) {
				return;
			}
		}
		// no trigger found, add it so no further triggers.
		sessionTriggers.add(new Pair<Integer, Integer>(guId, guOptionId));
	}
	
	// guId, guOptionId
	private static int showWarning(UpgradeWarningInfo info) {

		// Owned by the main window so it stays in front of it; unlike the details screen, it keeps
		// normal window decorations.
		Dialog dlg = new Dialog();
		dlg.initOwner(MainStage.ref);

		VBox header = new VBox();
		header.getStyleClass().add("header");
		JavaFXUtils.setNodeExactWidth(header, 530);
		
		BorderPane headerTitleAndIconContainer = new BorderPane();
		
		// title text
		Label headerTitle = new Label(info.warningTitle);
		headerTitle.getStyleClass().add("headerTitle");
		BorderPane.setMargin(headerTitle, new Insets(10, 20, 0, 20));

		// description text
		Label headerDescription = null;
		// With a detail message, it is joined to buyText by a blank line and given 120 px;
		// otherwise only buyText shows, at 48 px. detailMessage stays an empty string unless
		// setDetailedMessage was called.
		if(!info.detailMessage.isEmpty()) {
			headerDescription = new Label(info.detailMessage + "\n\n" + info.buyText);
			headerDescription.setPrefHeight(120);
		}else {
			headerDescription = new Label(info.buyText);
			headerDescription.setPrefHeight(48);
		}
		headerDescription.getStyleClass().add("headerSubTitle");
		JavaFXUtils.setNodeExactWidth(headerDescription, 480);
		headerDescription.setWrapText(true);
		BorderPane.setMargin(headerDescription, new Insets(10, 20, 20, 20));
		
		headerTitleAndIconContainer.setLeft(headerTitle);
		headerTitleAndIconContainer.setBottom(headerDescription);
		header.getChildren().add(headerTitleAndIconContainer);
		
		// Upgrade id 1 gets the with/without Pro header and the reordered feature list; every
		// other id shows only its promo image in a 530x430 scroll pane.
		if(info.guId == 1) {
			// "VS" text. "Without / With Pro"
			Pane vsText = UpgradeApi.getVsTitle();
			VBox.setMargin(vsText, new Insets(0, 60, 10, 40));
			header.getChildren().add(vsText);
			
			StackPane container = getProItemsOrdered(info);
			dlg.getDialogPane().setContent(container);
			
		}else {
			
		    ScrollPane container = new ScrollPane();
		    container.setFitToWidth(true);
		    JavaFXUtils.setNodeExactHeight(container, 430);
		    JavaFXUtils.setNodeExactWidth(container, 530);
		    container.setHbarPolicy(ScrollBarPolicy.NEVER);
		    
		    VBox box = new VBox();
		    container.setContent(box);
		    container.setStyle("-fx-padding: 0;");
		    
		    ImageView image = new ImageView(new Image(info.promoImagePath));
		    box.getChildren().add(image);

			dlg.getDialogPane().setContent(container);
			
		}
		
		// add our buttons
		dlg.getDialogPane().getButtonTypes().clear();
		ButtonType btnMoreInfo = new ButtonType("More Info");
		dlg.getDialogPane().getButtonTypes().add(btnMoreInfo);
		ButtonType btnOk = new ButtonType(Messages.getString("General_OK"));
		dlg.getDialogPane().getButtonTypes().add(btnOk);
		
		// add our items and show.
		dlg.getDialogPane().setHeader(header);
		dlg.getDialogPane().getStylesheets().add("upgrades.css");

		Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
		stage.setTitle("Upgrade Warning");
		stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
		
		// hide the window when a close is requested
		Window window = dlg.getDialogPane().getScene().getWindow();
		window.setOnCloseRequest(e -> window.hide());
		
		// Closing through the window leaves no result, so the Optional is empty and get() throws
		// the NoSuchElementException caught below.
		Optional<ButtonType> option = dlg.showAndWait();
		try {
			if(option.get() == btnMoreInfo) {
				Tools.openWebsite(info.endPointMoreInfo);
			}
		}catch(java.util.NoSuchElementException ee) {
			// triggered when closing the warning window.
		}

		// Always 0, whichever button was chosen; showWarning stores it as result, so a blocking
		// call that showed this dialog returns 0.
		return 0;
	}

	/**
	 * Builds a 450x300 stack with the scrollable feature list underneath and a fade strip on top.
	 * The option that triggered the warning is added first, then the rest are added under
	 * complementary conditions so each section appears once. Example: for the grid-size option,
	 * the order is grid, pages, background, remote OBS, plugins, GIFs, custom states. The
	 * background section matches either the colour or the wallpaper option. An option matching
	 * none of these keeps that default order, which differs from the details screen, where
	 * background comes first.
	 */
	private static StackPane getProItemsOrdered(UpgradeWarningInfo info) {

		StackPane stacker = new StackPane();
		JavaFXUtils.setNodeExactHeight(stacker, 300);
		JavaFXUtils.setNodeExactWidth(stacker, 450);
		
		ScrollPane container = new ScrollPane();
	    container.getStyleClass().add("ActionListPane");
	    container.setFitToWidth(true);
	    JavaFXUtils.setNodeExactHeight(container, 300);
	    JavaFXUtils.setNodeExactWidth(container, 450);
	    container.setHbarPolicy(ScrollBarPolicy.NEVER);
	    
	    // pro items are here.
	    VBox box = new VBox();
	    // add a bit of padding so you are able to see all the text when it scrolls
	    box.setPadding(new Insets(0, 0, 50, 0));
	    container.setContent(box);

	    // add this one we clicked on first
	    if(info.guOptionId == ProUpgradeModel.getOptionIdForBiggerGridSizes())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeGridSizeInfo(true));
	    if(info.guOptionId == ProUpgradeModel.getOptionIdForUnlimitedPages())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeMultiplePageInfo(true));
	    if(info.guOptionId == ProUpgradeModel.getOptionIdForChangeBackgroundColor() || info.guOptionId == ProUpgradeModel.getOptionIdForChangeBackgroundWallpaper())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeBackgroundInfo(true));
	    if(info.guOptionId == ProUpgradeModel.getOptionIdForGlobalStates())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeCustomStatesInfo(true));
	    
	    // lets add the rest.
	    if(info.guOptionId != ProUpgradeModel.getOptionIdForBiggerGridSizes())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeGridSizeInfo(true));
	    if(info.guOptionId != ProUpgradeModel.getOptionIdForUnlimitedPages())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeMultiplePageInfo(true));
	    if(info.guOptionId != ProUpgradeModel.getOptionIdForChangeBackgroundColor() && info.guOptionId != ProUpgradeModel.getOptionIdForChangeBackgroundWallpaper())	box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeBackgroundInfo(true));
	    
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeRemoteObsInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradePluginInfo(true));
	    box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeAnimatedGifsInfo(true));
	    if(info.guOptionId != ProUpgradeModel.getOptionIdForGlobalStates()) box.getChildren().add(UpgradeApi.getWarningBodyProUpgradeCustomStatesInfo(true));
	    
	    // Expanded items, left over goodies
	    box.getChildren().add(UpgradeApi.getProLeftOverList());

	    stacker.getChildren().add(container);
	    
		// fade overlay at the bottom; mouse transparent so it doesn't block the list below.
		BorderPane fader = new BorderPane();
		JavaFXUtils.setNodeExactHeight(fader, 300);	
		JavaFXUtils.setNodeExactWidth(fader, 450);
		HBox faderBox = new HBox();
		// The gradient runs from #282828 at y=40 to transparent at y=0, so the 40 px strip is
		// darkest at the very bottom of the list.
		faderBox.setStyle("-fx-background-color: linear-gradient(from 0px 40px to 0px 0px, #282828, transparent);");
		faderBox.setMouseTransparent(true);
		// The fader itself spans the full 450x300 over the list, so it too must ignore the mouse,
		// not just the strip.
		fader.setMouseTransparent(true);
		JavaFXUtils.setNodeExactHeight(faderBox, 40);
		JavaFXUtils.setNodeExactWidth(faderBox, 450);
		fader.setBottom(faderBox);
		stacker.getChildren().add(fader);
		
		return stacker;
	}
	
	/**
	 * Whether a warning for this upgrade option was triggered this session.
	 */
	public static boolean hasShownMessageThisSession(int upgradeId, int optionIdForUpgrade) {
		// True after any showWarning call for this pair, even one that showed no dialog.
		return hasBeenTriggered(upgradeId, optionIdForUpgrade);
	}
}
