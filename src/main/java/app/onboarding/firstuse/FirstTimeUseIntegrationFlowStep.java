/*
 * Builds the JavaFX content for one page of an integration onboarding wizard. The type given at
 * construction decides what getLayout returns: an intro page, a finished page, or a page that puts
 * a caller-supplied pane under a custom title. Every variant starts with the same title row, which
 * pairs the integration's logo, looked up by code name, with a wrapped title label.
 */
package app.onboarding.firstuse;

import app.frames.Messages;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class FirstTimeUseIntegrationFlowStep {
	public static final int STEP_TYPE_INTRO = 1;
	public static final int STEP_TYPE_FINISHED = 2;
	
	/**
	 * Any type other than the two above falls through to the custom layout in getLayout, not only
	 * this value.
	 */
	public static final int STEP_TYPE_CUSTOM = 99;
	
	private int type = STEP_TYPE_INTRO;
	private String integrationName = "";
	private String guideUrl = "";
	private String integrationCodeName = "";
	private String customTitle = "";
	private Pane customLayout = null;
	
	public FirstTimeUseIntegrationFlowStep(int type) {
		this.type = type;
	}
	
	/**
	 * Leaves customLayout null and customTitle empty, so it suits the intro and finished types.
	 */
	public FirstTimeUseIntegrationFlowStep(int type, String integrationName, String integrationCodeName, String guideUrl) {
		this.type = type;
		this.integrationName = integrationName;
		this.guideUrl = guideUrl;
		this.integrationCodeName = integrationCodeName;
	}
	
	/**
	 * Needed for custom pages, whose body is the given pane; guideUrl stays empty here.
	 */
	public FirstTimeUseIntegrationFlowStep(int type, String integrationName, String integrationCodeName, String customTitle, Pane customLayout) {
		this.type = type;
		this.integrationName = integrationName;
		this.customTitle = customTitle;
		this.customLayout = customLayout;
		this.integrationCodeName = integrationCodeName;
	}
	
	public VBox getLayout() {
		switch (this.type) {
			case STEP_TYPE_INTRO:
				return getIntroLayout();
			case STEP_TYPE_FINISHED: 
				return getOuttroLayout();
		}
		return getCustomStepLayout();
	}
	
	private VBox getCustomStepLayout() {
		VBox container = new VBox();
		container.getChildren().add(getTitleBox(this.customTitle));
		
		container.getChildren().add(customLayout);
		return container;
	}
	
	private HBox getTitleBox(String title) {
		HBox top = new HBox();
		StackPane centerPane = new StackPane();
		
		// The logo path comes from the code name: for example, code name abc gives
		// integration/abc_logo_128.png, which is fetched through the shared image pool.
		String imageString = "integration/" + this.integrationCodeName + "_logo_128.png";

		ImageView integrationLogo = new ImageView(ImagePool.get().getImage(imageString));

		centerPane.getChildren().add(integrationLogo);
		top.getChildren().add(centerPane);
		
		JavaFXUtils.setNodeExactWidth(centerPane, 198);
		
		StackPane centerPaneForLabel = new StackPane();

		Label lblNotSetup = new Label(title);
		lblNotSetup.setWrapText(true);
		lblNotSetup.getStyleClass().add("IntegrationOnboardingNotSetupLabel");

		centerPaneForLabel.getChildren().add(lblNotSetup);

		top.getChildren().add(centerPaneForLabel);
		
		// The fixed widths of 198 and 384 add up to 582, which fits the title row inside the
		// 600-wide wizard stage.
		JavaFXUtils.setNodeExactWidth(centerPaneForLabel, 384);
		
		return top;
	}
	
	private VBox getIntroLayout() {
		VBox container = new VBox();
		// The name is trimmed only for the title; the intro text below receives it untrimmed as a
		// message argument.
		container.getChildren().add(getTitleBox(this.integrationName.trim() + " " + Messages.getString("IntegrationOnboarder.label_is_not_setup_yet_in_tp")));
		
		Label lblIntro = new Label(Messages.getString("IntegrationOnboarder.intro_text", this.integrationName));
		lblIntro.setWrapText(true);
		VBox.setMargin(lblIntro, new Insets(20, 0, 0,0));
		lblIntro.getStyleClass().add("IntegrationOnboardingDefaultLabel");
		container.getChildren().add(lblIntro);
		
		return container;
	}
	
	private VBox getOuttroLayout() {
		VBox container = new VBox();
		container.getChildren().add(getTitleBox(Messages.getString("IntegrationOnboarder.label_done_with_setup", this.integrationName.trim())));

		
		Label lblIntro = new Label(Messages.getString("IntegrationOnboarder.outtro_text", this.integrationName));
		lblIntro.setWrapText(true);
		VBox.setMargin(lblIntro, new Insets(20, 0, 0,0));
		lblIntro.getStyleClass().add("IntegrationOnboardingDefaultLabel");
		container.getChildren().add(lblIntro);
		
		return container;
	}
}
