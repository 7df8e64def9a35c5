/*
 * Shows the security settings page: a switch for secured client connections, and a scrollable list
 * of authorized device codes, each with a button that revokes it. The list comes from the
 * getSecuredAllowedV2 preference, which holds a JSON array of objects with "code" and "name" and
 * may be encrypted. When that preference is empty, the list comes from the pipe-separated
 * getSecuredAllowed list instead. Revoking rewrites both preferences and then rebuilds the rows in
 * revokesContainer, the single container that attachSettingControls puts inside its scroller.
 */
package app.section.settings.sections;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.CryptoUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsSectionSecurity extends SettingsSection {
// #########################################################################################SecurityBox

    private SettingsOption optionEnableSecurityCode = null;

// #########################################################################################Container

    private VBox revokesContainer = new VBox(20);

// #########################################################################################Initialize

    public SettingsSectionSecurity() {
        super(2, 0, Messages.getString("Settings.option.security"), "cat_security.png");

        createOptions();
    }

    public SettingsSectionSecurity(int type, String title, String iconName) {
        super(2, 0, title, iconName);

        createOptions();
    }

// #########################################################################################Override

    @Override
    public boolean save() {
        // Only the switch is persisted here; revoking a device writes its preferences at once,
        // with no save step.
        if (!optionEnableSecurityCode.saveValue()) { return false; }

        return true;
    }

    @Override
    public void reset() {
        optionEnableSecurityCode.reset();
    }

// #########################################################################################Design

    @Override
    public void attachSettingControls(VBox parent) {
        addSectionTitle(parent, null, true, null);
        addOption(parent, optionEnableSecurityCode);

        addCustomTitle(parent, Messages.getString("SettingsSecurity.title_authorized_devices"));

        addListAuthorizedDevices(parent);
    }

// #########################################################################################AuthorizedDevices

    private void addListAuthorizedDevices(VBox parent) {
        ScrollPane revokesScroller = new ScrollPane();
        VBox.setVgrow(revokesScroller, Priority.ALWAYS);
        revokesScroller.setStyle("-fx-background: #323232; -fx-border-color: #323232;");
        revokesScroller.setContent(revokesContainer);
        updateSecurityList();
        parent.getChildren().add(revokesScroller);
    }

    private void updateSecurityList() {
        JSONArray secureData = getSecureData();
        // Clearing first makes every call a full rebuild, so a revoked code does not leave a stale
        // row behind.
        revokesContainer.getChildren().clear();

        // An empty array shows one explanatory label instead of rows; entries with a blank code
        // are skipped below, so an array holding only blank codes shows neither label nor rows.
        if (secureData.length() == 0) {
            Label lbl = new Label(Messages.getString("Settings_no_codes_to_revoke"));
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            lbl.setWrapText(true);
            lbl.setMaxWidth(650);
            VBox.setMargin(lbl, new Insets(24, 0, 0, 30));
            revokesContainer.getChildren().add(lbl);

            return;
        }

        for (int i = 0; i < secureData.length(); i++) {
            // optString yields an empty string for a missing key, so an entry without a code
            // reaches the blank check and one without a name shows an empty label.
            final String code = secureData.getJSONObject(i).optString("code");
            final String name = secureData.getJSONObject(i).optString("name");

            if (code.isBlank()) { continue; }

            HBox secureDataContainer = new HBox();
            VBox.setMargin(secureDataContainer, new Insets(0, 0, 0, 30));
            Label codeLabel = new Label(code);
            codeLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 2 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            secureDataContainer.getChildren().add(codeLabel);
            Label deviceNameLabel = new Label(name);
            deviceNameLabel
                    .setStyle("-fx-text-fill: #ffffff;-fx-padding: 2 0 0 30;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            deviceNameLabel.setPrefWidth(300);
            deviceNameLabel.setMaxWidth(300);
            secureDataContainer.getChildren().add(deviceNameLabel);

            Button revokeButton = new Button(Messages.getString("Generic_revoke_code_access"));
            revokeButton.getStyleClass().add("SettingsButton");
            revokeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The captured name and code identify this row; the list is then rebuilt from
                    // the preferences that revokeAccess has just rewritten.
                    revokeAccess(name, code);
                    updateSecurityList();
                }
            });
            secureDataContainer.getChildren().add(revokeButton);
            HBox.setMargin(revokeButton, new Insets(0, 0, 0, 0));
            revokesContainer.getChildren().add(secureDataContainer);
        }
    }

    @Override
    protected void createOptions() {
        createOptionEnableSecurity();
    }

    private void createOptionEnableSecurity() {
        // The switch starts from the stored secured-connection flag, and saveValue later hands its
        // Boolean back to the preference setter.
        optionEnableSecurityCode = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_SWITCH).description(Messages.getString("SettingsFrame.Checkbox_is_secure"))
            .storedValue(Pref.get().isSecuredClientConnection()).saveFunction(value -> Pref.get().setSecuredClientConnection((Boolean) value)).build();
    }

    private JSONArray getSecureData() {
        // A null or blank V2 value makes the method read the pipe-separated list instead; the
        // converted array is only returned, never written back.
        String secureData = Pref.get().getSecuredAllowedV2();
        JSONArray allowedData = new JSONArray();
        if (secureData == null || secureData.trim().isEmpty()) {
            String oldCodes = Pref.get().getSecuredAllowed();
            // Each pass halves runs of separators, for example "a||||b" becomes "a||b" and then
            // "a|b"; four passes bring runs of up to sixteen bars down to one, and any empty
            // pieces left after the split are dropped by the check below anyway.
            oldCodes = oldCodes.replace("||", "|");
            oldCodes = oldCodes.replace("||", "|");
            oldCodes = oldCodes.replace("||", "|");
            oldCodes = oldCodes.replace("||", "|");
            String[] array = oldCodes.split("\\|");
            for (String code : array) {
                if (code == null || code.trim().isEmpty() || code.equalsIgnoreCase("|")) { continue; }
                JSONObject newObj = new JSONObject();
                // Entries from the pipe-separated list have no device name, so every one gets the
                // same fixed label.
                newObj.put("name", "Mobile Device");
                newObj.put("code", code);
                allowedData.put(newObj);
            }
            return allowedData;
        }

        try {
            // If decryption throws, the stored text is parsed as it is, so an unencrypted JSON
            // array string is read too; new JSONArray throws a JSONException when the text is not
            // a valid array.
            secureData = CryptoUtils.decrypt(secureData);
        } catch (Exception e) {
            // Decryption failed; the stored string is used as is
        }
        return new JSONArray(secureData);
    }

    protected void revokeAccess(String deviceName, String code) {
        int index = -1;
        String secureData = Pref.get().getSecuredAllowedV2();
        JSONArray allowedData = new JSONArray();
        if (secureData == null || secureData.trim().isEmpty()) {
            // there is nothing to do here
        } else {
            try {
                secureData = CryptoUtils.decrypt(secureData);
            } catch (Exception e) {
                // Decryption failed; the stored string is used as is
            }
            allowedData = new JSONArray(secureData);
            for (int i = 0; i < allowedData.length(); i++) {
                // The loop does not stop at a match, so with duplicate codes the last
                // case-insensitive match is the one removed.
                if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(code)) { index = i; }
            }
            allowedData.remove(index);
            try {
                // The reduced array is encrypted before it is stored; if encryption throws, the V2
                // preference keeps its earlier value.
                Pref.get().setSecuredAllowedV2(CryptoUtils.encrypt(allowedData.toString()));
            } catch (Exception e) {
            }
        }

        // The code is stripped from the pipe-separated list too, so the fallback in getSecureData
        // cannot show it again.
        String codesraw = Pref.get().getSecuredAllowed();
        String resultCodeString = "";

        String[] codes = codesraw.split("\\|");
        for (String c : codes) {
            // Matching ignores case and every kept piece gets a trailing bar; for example "AB|cd|"
            // with code "CD" yields "AB|", because split drops the trailing empty piece.
            if (!c.equalsIgnoreCase(code)) { resultCodeString += c + "|"; }
        }
        Pref.get().setSecuredAllowed(resultCodeString);
    }
}
