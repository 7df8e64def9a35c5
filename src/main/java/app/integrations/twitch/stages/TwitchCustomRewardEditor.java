/*
 * Opens a form for creating or editing a Twitch custom reward, fills it from an existing
 * TwitchCustomRewardModel when one is given, and writes the fields back to a model on save. A null
 * reward means create mode: a fresh model is built and handed to handler.onNewCustomReward.
 * Otherwise the passed model itself is updated and handed to onCustomRewardEdited. Length limits
 * are enforced live by listeners, and numbers are parsed on save, falling back to 1 with a log
 * entry. A blank or 0 value in a limit or cooldown field turns that setting off. Cancel only calls
 * handler.onCancel and closes.
 */
package app.integrations.twitch.stages;

import app.core.logging.Logger;
import app.core.views.Switch;
import app.frames.Messages;
import app.frames.TpStageTitleOnly;
import app.integrations.twitch.TwitchCustomRewardModel;
import app.mainscreen.MainStage;
import app.section.settings.interfaces.CustomRewardEditorHandler;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class TwitchCustomRewardEditor extends TpStageTitleOnly {
	// Is new reward or not
	private boolean isNew = false;
	
	// Current reward
	private TwitchCustomRewardModel currentModel = null;
	
	public TwitchCustomRewardEditor(TwitchCustomRewardModel reward, CustomRewardEditorHandler handler) {
		super(MainStage.ref, Messages.getString("Twitch.custom_rewards_editor_title"));
		
		// Fixed at construction; it decides which handler callback the save button uses.
		isNew = (reward == null);
		
		if(reward != null) {
			currentModel = reward;
		} else {
			currentModel = new TwitchCustomRewardModel();
		}
		
		//
		//	Nodes
		//
		
		// Id
		TextField idField = new TextField();
		// Shown for reference only; save never reads this field, so the model's id is never
		// written here.
		idField.setDisable(true);
		
		// Title
		TextField titleField = new TextField();
		// Truncates to 45 characters as the user types or pastes. The setText call fires this
		// listener again with a 45-character value, which passes the check, so the chain stops
		// after one extra call.
		titleField.textProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue.length() > 45) {
				titleField.setText(newValue.substring(0, 45));
			}
		});
		
		// Cost
		TextField costField = new TextField();
		
		// Prompt
		TextField promptField = new TextField();
		// Same truncation as the title, with a 200-character limit.
		promptField.textProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue.length() > 200) {
				promptField.setText(newValue.substring(0, 200));
			}
		});
		
		// Background Color
		TextField backgroundColorField = new TextField();
		
		// Is User Input Required
		Switch isUserInputRequiredCheckBox = new Switch(null);
		
		// Should Redemptions Skip Request Queue
		Switch shouldRedemptionsSkipRequestQueueCheckBox = new Switch(null);
		
		// Cooldown seconds
		TextField cooldownExpiresAtField = new TextField();
		
		// Max per stream
		TextField maxPerStreamField = new TextField();
		
		// Max per user
		TextField maxPerUserField = new TextField();
		
		// Fields stay empty in create mode. In edit mode each limit shows 0 when its setting is
		// disabled, matching the save rule that 0 means off. The reward must carry all three
		// setting objects here, because they are dereferenced without null checks.
		if(reward != null) {
			idField.setText(reward.getId());
			titleField.setText(reward.getTitle());
			promptField.setText(reward.getPrompt());
			costField.setText(String.valueOf(reward.getCost()));
			backgroundColorField.setText(reward.getBackground_color());
			
			isUserInputRequiredCheckBox.setState(reward.getIs_user_input_required());
			shouldRedemptionsSkipRequestQueueCheckBox.setState(reward.getShould_redemptions_skip_request_queue());
			
			if(reward.getGlobal_cooldown_setting().getIs_enabled()) {
				cooldownExpiresAtField.setText("" + reward.getGlobal_cooldown_setting().getGlobal_cooldown_seconds());
			} else {
				cooldownExpiresAtField.setText("0");
			}
			
			if(reward.getMax_per_stream_setting().getIs_enabled()) {
				maxPerStreamField.setText("" + reward.getMax_per_stream_setting().getMax_per_stream());
			} else {
				maxPerStreamField.setText("0");
			}
			
			if(reward.getMax_per_user_per_stream_setting().getIs_enabled()) {
				maxPerUserField.setText("" + reward.getMax_per_user_per_stream_setting().getMax_per_user_per_stream());
			} else {
				maxPerUserField.setText("0");
			}
		}
		
		//
		//	Layout
		//
		
		GridPane grid = new GridPane();
		grid.setHgap(10.0);
		grid.setVgap(10.0);
		
		grid.add(new Label(Messages.getString("General.id")), 0, 0);
		grid.add(idField, 1, 0);
		
		grid.add(new Label(Messages.getString("Generic.title")), 0, 1);
		grid.add(titleField, 1, 1);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_prompt")), 0, 2);
		grid.add(promptField, 1, 2);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_cost")), 0, 3);
		grid.add(costField, 1, 3);
		
		grid.add(new Label(Messages.getString("Generic.background_color")), 0, 4);
		grid.add(backgroundColorField, 1, 4);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_user_input_required")), 0, 5);
		grid.add(isUserInputRequiredCheckBox, 1, 5);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_skip_request_queue")), 0, 6);
		grid.add(shouldRedemptionsSkipRequestQueueCheckBox, 1, 6);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_cooldown")), 0, 7);
		grid.add(cooldownExpiresAtField, 1, 7);
		grid.add(new Label(Messages.getString("Generic.in_sec")), 2, 7);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_redemptions_per_stream")), 0, 8);
		grid.add(maxPerStreamField, 1, 8);
		grid.add(new Label(Messages.getString("Generic.zero_is_no_limit")), 2, 8);
		
		grid.add(new Label(Messages.getString("Twitch.custom_rewards.editor.label_redemptions_per_user_per_stream")), 0, 9);
		grid.add(maxPerUserField, 1, 9);
		grid.add(new Label(Messages.getString("Generic.zero_is_no_limit")), 2, 9);
		
		//
		//	Bottom
		//
		Button cancelButton = new Button("Cancel");
		Button saveButton = new Button("Save");
		
		// Only save writes to currentModel, so cancelling leaves an edited reward exactly as it
		// was passed in.
		cancelButton.setOnAction(event -> {
			
			handler.onCancel();
			close();
		});
		
		saveButton.setOnAction(event -> {
			// Title and prompt are copied as typed; the listeners have already cut them to 45 and
			// 200 characters.
			currentModel.setTitle(titleField.getText());
			currentModel.setPrompt(promptField.getText());
			
			// A cost that fails to parse, such as a blank field or "10k", is logged and saved as
			// 1.
			int cost = 1;
			try {
				cost = Integer.parseInt(costField.getText());
			}catch(Exception ex) {
				Logger.get().logError("Twitch", "Failed to convert cost value to integer: " + costField.getText());
			}
			
			currentModel.setCost(cost);
			currentModel.setBackground_color(backgroundColorField.getText());
			
			currentModel.setIs_user_input_required(isUserInputRequiredCheckBox.getState());
			currentModel.setShould_redemptions_skip_request_queue(shouldRedemptionsSkipRequestQueueCheckBox.getState());
			
			// The raw cooldown text is stored as given, on top of the parsed cooldown setting
			// built further down.
			currentModel.setCooldown_expires_at(cooldownExpiresAtField.getText());
			
			// Max per stream
			if(currentModel.getMax_per_stream_setting() == null) {
				currentModel.setMax_per_stream_setting(new TwitchCustomRewardModel.MaxPerStreamSetting());
			}
				
			// A blank field or exactly "0" disables the limit; anything else enables it and parses
			// the number, using 1 when parsing fails. Example: "5" enables the limit at 5, "abc"
			// enables it at 1, and "" disables it while leaving the previous number in place.
			if(!maxPerStreamField.getText().isBlank() && !maxPerStreamField.getText().equalsIgnoreCase("0")) {
				currentModel.getMax_per_stream_setting().setIs_enabled(true);
				
				int maxPerStream = 1;
				try {
					maxPerStream = Integer.parseInt(maxPerStreamField.getText());
				}catch(Exception ex) {
					Logger.get().logError("Twitch", "Failed to convert max per stream value to integer: " + maxPerStreamField.getText());
				}
				
				currentModel.getMax_per_stream_setting().setMax_per_stream(maxPerStream);
			} else {
				currentModel.getMax_per_stream_setting().setIs_enabled(false);
			}
			
			// Max per user
			if(currentModel.getMax_per_user_per_stream_setting() == null) {
				currentModel.setMax_per_user_per_stream_setting(new TwitchCustomRewardModel.MaxPerUserPerStreamSetting());
			}
			
			// Same rule as the per-stream limit: a blank field or "0" disables it, and unparsable
			// text such as "x" enables it with 1.
			if(!maxPerUserField.getText().isBlank() && !maxPerUserField.getText().equalsIgnoreCase("0")) {
				currentModel.getMax_per_user_per_stream_setting().setIs_enabled(true);
				
				int maxPerUserPerStream = 1;
				try {
					maxPerUserPerStream = Integer.parseInt(maxPerUserField.getText());
				}catch(Exception ex) {
					Logger.get().logError("Twitch", "Failed to convert max per user per stream value to integer: " + maxPerUserField.getText());
				}
				
				currentModel.getMax_per_user_per_stream_setting().setMax_per_user_per_stream(maxPerUserPerStream);
			} else {
				currentModel.getMax_per_user_per_stream_setting().setIs_enabled(false);
			}
			
			// Cooldown
			if(currentModel.getGlobal_cooldown_setting() == null) {
				currentModel.setGlobal_cooldown_setting(new TwitchCustomRewardModel.GlobalCooldownSetting());
			}
			
			// Same rule in seconds: "300" enables a 300-second cooldown, while a blank field or
			// "0" disables it.
			if(!cooldownExpiresAtField.getText().isBlank() && !cooldownExpiresAtField.getText().equalsIgnoreCase("0")) {
				currentModel.getGlobal_cooldown_setting().setIs_enabled(true);
				
				int cooldown = 1;
				try {
					cooldown = Integer.parseInt(cooldownExpiresAtField.getText());
				}catch(Exception ex) {
					Logger.get().logError("Twitch", "Failed to convert cooldown value to integer: " + cooldownExpiresAtField.getText());
				}
				
				currentModel.getGlobal_cooldown_setting().setGlobal_cooldown_seconds(cooldown);
			} else {
				currentModel.getGlobal_cooldown_setting().setIs_enabled(false);
			}
			
			// Both callbacks receive the same model instance; in edit mode that is the very reward
			// object the caller passed to the constructor.
			if(isNew)
				handler.onNewCustomReward(currentModel);
			else
				handler.onCustomRewardEdited(currentModel);
			close();
		});
		
		//
		//	Add
		//
		getContentContainer().getChildren().add(grid);
		
		getActionsContainer().getChildren().addAll(cancelButton, saveButton);
		
		//
		//	Size
		//
		resize();
	}
}
