/*
 * Builds the visual settings page: two dropdowns for action theme and color scheme, plus an editor
 * for a user-managed list of premade control themes. The list is read from preferences as JSON
 * when options are created. It is then edited in memory through the New button, the theme combo
 * box and the per-theme editor, and written back as a JSON array only by save(). The combo box and
 * the editor panel are created once and reattached whenever reloadPmcThemes() rebuilds the
 * container. currentPmcTheme records the name last committed by a rename, so the combo's action
 * handler can skip reloading that theme.
 */
package app.section.settings.sections;

import app.core.alert.MessageUtil;
import app.core.localevents.ActionThemeHasChangedMsg;
import app.core.objects.IntStringPair;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.SettingPremadeControlTheme;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ImagePool;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class SettingsSectionVisuals extends SettingsSection
{
	/**
	 * Both dropdown options are built by createOptions(), which both constructors call, so save()
	 * and reset() can use them without null checks.
	 */
	private SettingsOption optionActionTheme 	= null;
	private SettingsOption optionActionColors 	= null;
	
	/**
	 * Replaced with a fresh box each time addCustomThemesList() attaches the section to a parent;
	 * reloadPmcThemes() rebuilds its children from the theme list.
	 */
	private VBox themeSettingsContainer=new VBox(10);
	
	/**
	 * In-memory working copy of the premade control themes; additions, renames and removals reach
	 * preferences only through save().
	 */
	private ArrayList<SettingPremadeControlTheme> settingsPremadeControlThemes=new ArrayList<>();
	/**
	 * Editor panel for the selected theme, created on the first reload with a non-empty list and
	 * refilled by loadTheme().
	 */
	private VBox themeSetup=null;
	private ComboBox<String> pmcThemesCombo 			= null;
    /**
     * Name last committed by a rename, compared case-insensitively by the combo handler; a mouse
     * click on the combo clears it so that choosing the same entry again reloads the editor.
     */
    private String currentPmcTheme						= "";

	public SettingsSectionVisuals()
	{
		super(2, 0, Messages.getString("Settings.option.visual"), "cat_visuals.png");
		
		createOptions();
	}
	
	public SettingsSectionVisuals(int type, String title, String iconName)
	{
		super(2, 0, title, iconName);
		
		createOptions();
	}
	@Override
	public void attachSettingControls(VBox parent)
	{
		addSectionTitle(parent, null, true, null);
		
		addOption(parent, optionActionTheme);
		addOption(parent, optionActionColors);
		
		addCustomTitle(parent, Messages.getString("SettingsFrame.Title_themes_premade_controls"));
		addCustomThemesList(parent);
	}

	@Override
	public boolean save()
	{
		// Stops at the first option whose saveValue() fails, so a failing theme option leaves the
		// colors and the premade list unsaved.
		if(!optionActionTheme.saveValue())
			return false;

		if(!optionActionColors.saveValue())
			return false;
		
		// Each theme is stored as the JSON object returned by toJson(), and the whole stored
		// list is replaced, so themes deleted in this session disappear from preferences here.
		JSONArray array=new JSONArray();
		
		for(SettingPremadeControlTheme theme:settingsPremadeControlThemes)
		{
			array.put(theme.toJson());
		}
		
		Pref.get().setCustomPremadeControlThemes(array);

		return true;
	}

	@Override
	public void reset()
	{
		// Only the two dropdowns are reset; changes made to settingsPremadeControlThemes stay in
		// memory.
		optionActionTheme.reset();
		optionActionColors.reset();	
	}

	@Override
	protected void createOptions()
	{
		createOptionTheme();
		createOptionColors();
	
		// Cleared first so that calling createOptions() again reloads the list instead of
		// appending duplicates.
		settingsPremadeControlThemes.clear();
		
		String raw=Pref.get().getCustomPremadeControlThemes();
		
		JSONArray data=new JSONArray(raw);
		
		int i;
		for(i=0; i<data.length(); i++)
		{
			settingsPremadeControlThemes.add(SettingPremadeControlTheme.fromJson(data.getJSONObject(i)));
		}
	}
	
	private void createOptionTheme()
	{
		// The dropdown works with display names: the stored theme id is turned into its name here,
		// and the save function maps the chosen name back to an id.
		final String optionName=ThemeUtil.getActionThemeIntStringPairFromId(Pref.get().getActionTheme()).getValue();
		final ArrayList<String> options =new ArrayList<>();
		
		for(IntStringPair item:ThemeUtil.getActionThemeCollection())
		{
			options.add(item.getValue());
		}
		
		optionActionTheme=new SettingsOption.Builder()
											.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
											.title(Messages.getString("SettingsFrame.Label_Action_theme"))
											.storedValue(optionName)
											.optionsString(options)
											.saveFunction((val)->
											{
												final IntStringPair pair=IntStringPair.getPairFromValue(ThemeUtil.getActionThemeCollection(), (String)val);
												
												// A name with no matching pair leaves the stored
												// action theme unchanged.
												if(pair!=null)
												{
													Pref.get().setActionTheme(pair.getKey());
													PubSub.get().post(new ActionThemeHasChangedMsg(pair.getKey()));
												}
											})
											.build();
	}
	
	private void createOptionColors()
	{
		final ArrayList<String> options =new ArrayList<>();
		
		// The chosen entry is converted back to a code by getColorSchemeCodeFromName when the
		// option is saved.
		options.add("Multi-Colored");
		options.add("Blue");
		options.add("Green");
		options.add("Grey");
		options.add("Pastels");
		options.add("Purple");
		
		optionActionColors=new SettingsOption.Builder()
											.type(SettingsOptionTypeEnum.TYPE_DROPDOWNBOX)
											.title(Messages.getString("SettingsFrame.Label_Action_colors"))
											.storedValue(ThemeUtil.getColorSchemeNameById(Pref.get().getTheme()))
											.optionsString(options)
											.saveFunction((val)->
											{
												Pref.get().setTheme(ThemeUtil.getColorSchemeCodeFromName((String)val));
												
												// Reloads the current theme right after storing the
												// code, so the new scheme takes effect as part of
												// saving.
												ThemeUtil.loadCurrentTheme();
											})
											.build();
	}
	
	private void addCustomThemesList(VBox parent)
	{
		themeSettingsContainer=new VBox(10);
		
		parent.getChildren().add(themeSettingsContainer);
		VBox.setMargin(themeSettingsContainer, new Insets(20, 0, 50, 0));
		
		reloadPmcThemes();
	}
	
	private void reloadPmcThemes()
	{
		// Covers a null container; when the section is attached through addCustomThemesList() the
		// box already exists and gets its margin there instead of this padding.
		if(themeSettingsContainer==null)
		{
			themeSettingsContainer=new VBox(10);
			themeSettingsContainer.setPadding(new Insets(0, 0, 50, 0));
		}
		
		// Every reload starts from an empty container; the New button is recreated each time,
		// while the combo box and themeSetup are reused.
		themeSettingsContainer.getChildren().clear(); 
		
		Button btnNew=new Button(Messages.getString("General.new"));
		
		btnNew.getStyleClass().add("SettingsButton");
		
		btnNew.setOnAction((event)->
		{
			System.err.println("New Pressed");
			final TextInputDialog nameQuestion=new TextInputDialog("");
			
			nameQuestion.initStyle(StageStyle.UNDECORATED);
			nameQuestion.setContentText(Messages.getString("PremadeControls.create_new_inputbox_lbl_content"));
			nameQuestion.setHeaderText(Messages.getString("PremadeControls.create_new_inputbox_lbl_title"));
			
			nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
			nameQuestion.getDialogPane().setPrefWidth(500);
			nameQuestion.getDialogPane().setMinWidth(500);
			nameQuestion.getDialogPane().setMaxWidth(500);
			
			// The dialog window is positioned by hand at the point Tools.getStartLocation computes
			// for a 500 by 200 area relative to MainStage.ref.
			final Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
			stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
			
			final Point pos;
				pos=Tools.getStartLocation(MainStage.ref, 500, 200);
			
			stage.setX(pos.x);
			stage.setY(pos.y);
			
			final Optional<String> result = nameQuestion.showAndWait();
			
			// Cancelling yields an empty Optional, so nothing is added; an empty or blank name
			// becomes "Unnamed Theme".
			result.ifPresent(name -> 
			{
				if(name==null||name.isBlank())
				{
					name="Unnamed Theme";
				}
				
				final SettingPremadeControlTheme theme=new SettingPremadeControlTheme();
				theme.setName(name);
				
				// Receives the list before the new theme joins it, so the theme is checked only
				// against the themes that already exist.
				theme.generateUniqueName(settingsPremadeControlThemes);
				
				settingsPremadeControlThemes.add(theme);
				
				// Deferred with runLater so the container is rebuilt after the dialog handler
				// returns; the rebuild shows the combo box even for a first theme, which is then
				// selected and opened in the editor.
				Platform.runLater(()->
				{
					reloadPmcThemes();
					
					if(pmcThemesCombo!=null)
					{
						pmcThemesCombo.setValue(theme.getName());
						loadTheme(theme.getName());
					}
				});
			});
		});
		
		// With no themes only the New button is shown; the combo box and editor appear once at
		// least one theme exists.
		if(settingsPremadeControlThemes.size()==0)
		{
			themeSettingsContainer.getChildren().add(btnNew);
			VBox.setMargin(btnNew, new Insets(0,0,0,30));
		}
		else
		{
			HBox container=new HBox(10);
			
			// The combo box and its handlers are created once and survive later reloads, which
			// only refill its items.
			if(pmcThemesCombo==null)
			{
				pmcThemesCombo=new ComboBox<>();
				
				pmcThemesCombo.getStyleClass().add("SettingsComboBox");
				pmcThemesCombo.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;");
				pmcThemesCombo.setPrefWidth(300);

				pmcThemesCombo.setMaxWidth(300);
				pmcThemesCombo.setMinWidth(300);
				
				System.err.println("Set Value: default|");
				pmcThemesCombo.setValue(Messages.getString("PremadeControls.lbl_select_premade_controls_theme"));
				
				pmcThemesCombo.setOnAction((event)->
				{
					if(pmcThemesCombo.getValue()==null)
						return;
					
					// Skips the reload when the value equals the name just committed by a rename,
					// so setting the combo to the new name does not rebuild the editor being typed
					// in.
					if(currentPmcTheme.equalsIgnoreCase(pmcThemesCombo.getValue()))
						return;
					
					loadTheme(pmcThemesCombo.getValue());
				});
				
				pmcThemesCombo.setOnMouseClicked((event)->
				{
					currentPmcTheme="";
				});
			}

			reloadPmcCombobox();
			
			container.getChildren().addAll(pmcThemesCombo, btnNew);

			themeSettingsContainer.getChildren().add(container);
			
			if(themeSetup==null)
				themeSetup=new VBox(10);
			
			themeSettingsContainer.getChildren().add(themeSetup);
			
			VBox.setMargin(container, new Insets(0,0,0,30));
		}
	}
	
	/**
	 * Refills the combo items from the current theme names in list order; does nothing before the
	 * combo exists.
	 */
	private void reloadPmcCombobox()
	{
		if(pmcThemesCombo!=null)
		{
			final ArrayList<String> themes=new ArrayList<>();
			
			for(SettingPremadeControlTheme theme:settingsPremadeControlThemes)
			{
				themes.add(theme.getName());
			}
			
			pmcThemesCombo.getItems().clear();
			pmcThemesCombo.getItems().addAll(themes); 
			System.err.println("Readded all themes event");
		}
	}

	/**
	 * Opens the first theme whose name matches case-insensitively in themeSetup, which must
	 * already exist; a name with no match leaves the editor unchanged. The name field's save
	 * function renames the theme object in the list directly.
	 */
	private void loadTheme(final String name)
	{
		final int WIDTH_WORKING_AREA=400;
		
		for(SettingPremadeControlTheme theme:settingsPremadeControlThemes)
		{
			if(theme.getName().equalsIgnoreCase(name))
			{
				themeSetup.getChildren().clear();
				
				addOption(themeSetup, 
							new SettingsOption.Builder()
							.type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
							.title(Messages.getString("General.name"))
							.storedValue(theme.getName())
							.saveFunction((value)->
							{
								String newName=(String)value;
								
								// Unchanged names return early. A new name is applied only if no
								// theme already has it, compared case-insensitively, so a rename
								// that changes only letter case, e.g. "Dark" to "dark", matches
								// the theme itself and is not applied.
								if(currentPmcTheme.equalsIgnoreCase(newName))
									return;
								
								if(!isPremadeThemeExisting(newName))
								{
									theme.setName(newName);
									currentPmcTheme=newName;
									
									// Deferred so the combo is refilled after the save function
									// returns; setValue fires the combo action, which the updated
									// currentPmcTheme turns into a no-op.
									Platform.runLater(()->
									{
										reloadPmcCombobox();
										pmcThemesCombo.setValue(newName);
									});
								}
							})
							.build()
						);

				addPluginSubTitle(themeSetup, Messages.getString("PremadeControls.title_default_button_theme"));
				
				theme.getButtonDefault().addPreviewButton(themeSetup);
				theme.getButtonDefault().addBackgroundVisibleSwitch(themeSetup);
				theme.getButtonDefault().addBackground1ColorSelector(themeSetup);
				theme.getButtonDefault().addBackground2ColorSelector(themeSetup);
				theme.getButtonDefault().addBackgroundIsRoundedSwitch(themeSetup);
				theme.getButtonDefault().addTextColor(themeSetup);
				theme.getButtonDefault().addTextFontFamily(themeSetup);
				theme.getButtonDefault().addTextSize(themeSetup);
				theme.getButtonDefault().addTextAlignment(themeSetup);
				theme.getButtonDefault().addTextPosition(themeSetup);
				theme.getButtonDefault().addTextVerticalOffset(themeSetup);
				theme.getButtonDefault().addTextHorizontalOffset(themeSetup);
				
				addPluginSubTitle(themeSetup, Messages.getString("PremadeControls.title_off_state_button_theme"));
				
				theme.getButtonDisabled().addPreviewButton(themeSetup);
				theme.getButtonDisabled().addBackgroundVisibleSwitch(themeSetup);
				theme.getButtonDisabled().addBackground1ColorSelector(themeSetup);
				theme.getButtonDisabled().addBackground2ColorSelector(themeSetup);
				theme.getButtonDisabled().addBackgroundIsRoundedSwitch(themeSetup);
				theme.getButtonDisabled().addTextColor(themeSetup);
				theme.getButtonDisabled().addTextFontFamily(themeSetup);
				theme.getButtonDisabled().addTextSize(themeSetup);
				theme.getButtonDisabled().addTextAlignment(themeSetup);
				theme.getButtonDisabled().addTextPosition(themeSetup);
				theme.getButtonDisabled().addTextVerticalOffset(themeSetup);
				theme.getButtonDisabled().addTextHorizontalOffset(themeSetup);
				
				addPluginSubTitle(themeSetup, Messages.getString("PremadeControls.title_on_hold_state_button_theme"));
				
				// Only the on-hold state has an apply toggle, placed before its preview.
				theme.getButtonOnHold().addShouldApplyToggle(themeSetup);
				theme.getButtonOnHold().addPreviewButton(themeSetup);
				theme.getButtonOnHold().addBackgroundVisibleSwitch(themeSetup);
				theme.getButtonOnHold().addBackground1ColorSelector(themeSetup);
				theme.getButtonOnHold().addBackground2ColorSelector(themeSetup);
				theme.getButtonOnHold().addBackgroundIsRoundedSwitch(themeSetup);
				theme.getButtonOnHold().addTextColor(themeSetup);
				theme.getButtonOnHold().addTextFontFamily(themeSetup);
				theme.getButtonOnHold().addTextSize(themeSetup);
				theme.getButtonOnHold().addTextAlignment(themeSetup);
				theme.getButtonOnHold().addTextPosition(themeSetup);
				theme.getButtonOnHold().addTextVerticalOffset(themeSetup);
				theme.getButtonOnHold().addTextHorizontalOffset(themeSetup);
				
				addOption(themeSetup, 
							new SettingsOption.Builder()
							.type(SettingsOptionTypeEnum.TYPE_BUTTON)
							.title(Messages.getString("PremadeControls.button_remove_current_button_theme"))
							.color("#bb2222")
							.executeFunction((e)->
							{
								if(MessageUtil.showYesNoMessage( Messages.getString("PremadeControls.msg.are_you_sure_to_remove_the_theme")))
								{
									// Removes the theme object this editor was opened with,
									// even if it has been renamed since.
									settingsPremadeControlThemes.remove(theme);
									
									// Rebuilding the container lets an emptied list fall back to
									// showing the New button alone; the combo value and editor are
									// then cleared.
									reloadPmcThemes(); 
									reloadPmcCombobox();
									
									System.err.println("Set Value (del): |");
									pmcThemesCombo.setValue("");
									
									themeSetup.getChildren().clear();
								}
							})
							.build()
				);
				
				break;
			}
		}
	}
	
	/**
	 * Case-insensitive, so "Blue" and "blue" count as the same theme.
	 */
	private boolean isPremadeThemeExisting(final String name)
	{
		for(SettingPremadeControlTheme theme:settingsPremadeControlThemes)
		{
			if(theme.getName().equalsIgnoreCase(name))
				return true;
		}
		
		return false;
	}
}
