/*
 * Builds the first onboarding step, where the user picks the interface language from a combo box.
 * The constructor fills the item list, lays out three labels and the box, then preselects the
 * entry matching the system language. Each pick stores the language name in the shared model,
 * switches Messages.currentLocale and relabels both this step and the owning wizard. The texts
 * therefore change without the step being rebuilt.
 */
package app.onboarding;

import app.frames.Messages;
import app.utils.JavaFXUtils;
import app.utils.LanguageUtil;

import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OnboardingStepSelectLanguage extends VBox {

    /**
     * Filled by loadLanguages before any lookup. It belongs to each instance and is cleared first,
     * so a repeated load does not duplicate entries.
     */
    private ArrayList<OnboardingLanguageItem> items = new ArrayList<>();

    /**
     * Kept as fields so updateLanguageOnInterface can reset their texts after a language change.
     */
    private Label lblWelcome;
    private Label lblBody;
    private Label lblSelectLanguage;

    public OnboardingStepSelectLanguage(OnboardingModel data, OnboardingWizard parent) {

        loadLanguages();

        lblWelcome = new Label(Messages.getString("OnboardingStepSelectLanguage.welcome"));
        lblWelcome.getStyleClass().add("WelcomeTitle");
        this.getChildren().add(lblWelcome);
        VBox.setMargin(lblWelcome, new Insets(20, 20, 20, 20));

        lblBody = new Label(Messages.getString("OnboardingStepSelectLanguage.welcome_body"));
        lblBody.setWrapText(true);
        lblBody.getStyleClass().add("StandardOnboardingText");
        this.getChildren().add(lblBody);
        VBox.setMargin(lblBody, new Insets(10, 20, 10, 20));

        lblSelectLanguage = new Label(Messages.getString("OnboardingStepSelectLanguage.select_language"));
        lblSelectLanguage.setWrapText(true);
        lblSelectLanguage.getStyleClass().add("StandardOnboardingText");

        this.getChildren().add(lblSelectLanguage);
        VBox.setMargin(lblSelectLanguage, new Insets(10, 20, 10, 20));


        ComboBox<OnboardingLanguageItem> comboLanguage = new ComboBox<OnboardingLanguageItem>();
        comboLanguage.setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
        this.getChildren().add(comboLanguage);

        JavaFXUtils.setNodeExactWidth(comboLanguage,520);

        // Add selection listener.

        comboLanguage.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                data.setSelectedLanguage(newValue.getLanguageName());
            	// The locale is derived from the name just stored. It is assigned before both
            	// relabel calls so the texts they fetch through Messages follow the new choice.
            	Messages.currentLocale = LanguageUtil.getLocaleFromString(data.getSelectedLanguage());
            	updateLanguageOnInterface();
            	parent.updateLanguageOnInterface();
            }
        });

        comboLanguage.setCellFactory(param -> new OnboardingLanguageListCell());
        comboLanguage.setButtonCell(new OnboardingLanguageListCell());

        // Add all items.

        comboLanguage.setPromptText(Messages.getString("OnboardingStepSelectLanguage.label_select_language"));
        comboLanguage.getItems().addAll(items);

        VBox.setMargin(comboLanguage, new Insets(10, 20, 10, 20));

        // Built from the JVM default language code. The same lookup is repeated below to set
        // Messages.currentLocale, so the step opens in the system language.
        Locale currentLocale = LanguageUtil.getLocaleFromLanguageCode(Locale.getDefault().getLanguage());
        
        Messages.currentLocale = LanguageUtil.getLocaleFromLanguageCode(Locale.getDefault().getLanguage());

        // Example: a default language of "de" matches the "DE" item. A language with no item falls
        // back to an English item.
        OnboardingLanguageItem selectedItem = getLanguageObjectFromLocale(currentLocale);
        
        // Stored directly as well as through the listener, so the model holds a language even if
        // setting the value fires no selection change.
        data.setSelectedLanguage(selectedItem.getLanguageName());
        comboLanguage.setValue(selectedItem);
        

        comboLanguage.setTranslateX(1);
        Platform.runLater(() -> comboLanguage.setTranslateX(0));
    }

    private void updateLanguageOnInterface() {
        lblWelcome.setText(Messages.getString("OnboardingStepSelectLanguage.welcome"));
        lblBody.setText(Messages.getString("OnboardingStepSelectLanguage.welcome_body"));
        lblSelectLanguage.setText(Messages.getString("OnboardingStepSelectLanguage.select_language"));

    }

    private OnboardingLanguageItem getLanguageObjectFromLocale(Locale locale) {
        for (OnboardingLanguageItem curr : items) {
            // Compares the item's two-letter code with the locale's language, ignoring case, so
            // "NL" matches "nl". The first match in list order wins.
            if (curr.getLanguageCode().equalsIgnoreCase(locale.getLanguage())) {
                return curr;
            }
        }

        // The fallback is a new object, not the English entry already in the list.
        return new OnboardingLanguageItem("EN", "English", "en-EN", 100, -1);
    }

    private void loadLanguages() {

        // Clearing keeps the list to exactly these eight entries, whose order is the order shown
        // in the combo box.
        items.clear();

        items.add(new OnboardingLanguageItem("NL", "Nederlands", "nl-NL", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_DUTCH_LOCALE), -1));
        items.add(new OnboardingLanguageItem("EN", "English", "en-EN", 100, -1));
        items.add(new OnboardingLanguageItem("DE", "Deutsch", "de-DE", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_GERMAN_LOCALE), -1));
        items.add(new OnboardingLanguageItem("FR", "Francais", "fr-FR", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_FRENCH_LOCALE), -1));
        items.add(new OnboardingLanguageItem("ES", "Espanol", "es-ES", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_SPANISH_LOCALE), -1));
        items.add(new OnboardingLanguageItem("PT", "Português", "pt-PT", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_PORTUGESE_LOCALE), -1));
        items.add(new OnboardingLanguageItem("TR", "Türkçe", "tr-TR", Messages.getTranslationPercentage(LanguageUtil.LANGUAGE_TURKISH_LOCALE), -1));
        items.add(new OnboardingLanguageItem("IT", "Italiano", "it-IT", -1, 100));

    }

}
