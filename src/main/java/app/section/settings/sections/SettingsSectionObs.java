/*
 * Lets the user edit the host, port and password used to connect to OBS, with an explanatory text
 * above them. Each field is a SettingsOption: its saveCondition returns 0 when the input is
 * accepted or an error code otherwise, onFailedSave shows a popup for that code, and saveFunction
 * writes the value to Pref. save() stores the three fields in order and stops at the first
 * failure. When any of them changed, it asks Obs to drop the current connection and reconnect.
 */
package app.section.settings.sections;

import app.core.alert.TpPopup;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.section.settings.SettingsOption;
import app.section.settings.SettingsOptionTypeEnum;
import app.utils.ColorUtil;
import app.utils.SettingsUtil;

import java.util.regex.Pattern;

import javafx.scene.layout.VBox;

public class SettingsSectionObs extends SettingsSection {

    /**
     * Matches the full eight-group colon-hex form of an IPv6 address, the compressed "::" forms, or
     * the literals ":" and "::". The IP check uses it to reject those inputs.
     */
    private static final Pattern IPV6_PATTERN = SettingsSectionAdobePhotoshop.IPV6_PATTERN;

    private SettingsOption optionIp                  = null;
    private SettingsOption optionPort                = null;
    private SettingsOption optionPassword            = null;
    private SettingsOption optionExplain             = null;


    /**
     * Only this constructor sets the section colour, using entry 9 of the multi-colour theme. It
     * then builds the options.
     */
    public SettingsSectionObs() {
        super(2, 10, Messages.getString("Settings.option.obs"), "cat_obs.png");
        setColorString(ColorUtil.getHexStringFromColor(ThemeUtil.MULTI_COLOR_THEME.getPrimaryColor(9)));
        createOptions();
    }

    public SettingsSectionObs(int type, String title, String iconName) {
        super(2, 10, title, iconName);
        createOptions();
    }

    /**
     * Lays out the intro text followed by the three editable fields, in that order.
     */
    @Override
    public void attachSettingControls(VBox parent) {
        addSectionTitle(parent, null, true, null);
        addOption(parent, optionExplain);
        addOption(parent, optionIp);
        addOption(parent, optionPort);
        addOption(parent, optionPassword);
    }

    @Override
    public boolean save() {
        // Captured before any saveValue call, so a reconnect is requested if any of the three
        // fields was edited.
        boolean needsReconnect = false;
        if (optionIp.isChanged() || optionPort.isChanged() || optionPassword.isChanged()) {
            needsReconnect = true;
        }

        // The saves are chained and the method stops at the first one that fails. If the port is
        // rejected, an IP saved just before it stays stored, the password is not saved, and no
        // reconnect happens.
        if (!optionIp.saveValue()) {
            return false;
        }
        if (!optionPort.saveValue()) {
            return false;
        }
        if (!optionPassword.saveValue()) {
            return false;
        }

        // The reconnect runs only after all three values have been saved, so the new connection
        // reads the updated preferences.
        if (needsReconnect) {
            Logger.get().log("OBS", "Settings have changed. Current connection (if any) will be terminated and a new connection will be made with the new information.");
            Obs.get().cleanAndReconnect();
        }

        return true;
    }

    /**
     * Returns each field to its stored value. The explain text has nothing to reset.
     */
    @Override
    public void reset() {
        optionIp.reset();
        optionPort.reset();
        optionPassword.reset();
    }

    @Override
    protected void createOptions() {
        createOptionExplain();
        createOptionIp();
        createOptionPort();
        createOptionPassword();
    }

    private void createOptionExplain() {
        optionExplain = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXT).title(Messages.getString("SettingsFrame.obs_explain"))
                .build();
    }

    /**
     * A password-type field filled from Pref. The value is trimmed before it is stored, so leading
     * and trailing spaces are never kept.
     */
    private void createOptionPassword() {
        optionPassword = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_PASSWORD)
                .title(Messages.getString("SettingsFrame.Label_OBS_websocket_password"))
                .storedValue(Pref.get().getObsPassword())
                .saveFunction(value -> {
                    String text = ((String) value).trim();
                    Pref.get().setObsPassword(text);
                })
                .build();
        // Pasting into the password field is blocked unless the "obsPasswordFieldAllowPaste"
        // setting is true. When that setting is absent, it defaults to false.
        boolean isPastingAllowed = SettingsUtil.getInstance().getSetting("obsPasswordFieldAllowPaste", false);
        if (!isPastingAllowed) {
            optionPassword.disallowPaste();
        }
    }

    private void createOptionPort() {
        optionPort = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
                .title(Messages.getString("SettingsFrame.Label_OBS_websocket_port"))
                .storedValue(Pref.get().getObsPort())
                .saveCondition(value -> {
                    // The stored port can arrive as an Integer and an edited one as a String, so
                    // both are normalised to trimmed text before parsing.
                    String text = "";
                    if (value instanceof Integer) {
                        text = "" + ((Integer) value);
                    } else {
                        text = ((String) value).trim();
                    }
                    try {
                        int port = Integer.parseInt(text);
                        // Returns 900 when the port is outside 1–65535, for example 70000 or 0,
                        // and 901 when it is not a number, such as "abc". onFailedSave turns these
                        // codes into popups.
                        if (port < 1 || port > 65535) {
                            return 900;
                        }
                    } catch (NumberFormatException nfe) {
                        return 901;
                    }
                    return 0;
                })
                .saveFunction(value -> {
                    String text = "";
                    if (value instanceof Integer) {
                        text = "" + ((Integer) value);
                    } else {
                        text = ((String) value).trim();
                    }

                    // If the text cannot be parsed, 4455 is stored. If it parses but falls outside
                    // 1–65535, the method returns and nothing is stored.
                    int port = 4455;
                    try {
                        port = Integer.parseInt(text);
                        if (port < 1 || port > 65535) {
                           return;
                        }
                    } catch (NumberFormatException nfe) {
                        // Not a number: the default port is stored
                    }
                    Pref.get().setObsPort(port);
                })
                .onFailedSave(value -> {
                    // Maps the saveCondition codes to their error popups. Any other code shows
                    // nothing.
                    switch (value) {
                        case 900:
                            TpPopup.createErrorMessageAndShow(MainStage.ref,
                                    Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
                            break;
                        case 901:
                            TpPopup.createErrorMessageAndShow(MainStage.ref,
                                    Messages.getString("SettingsFrame.ErrMessage_portnumber_is_not_number"));
                            break;
                    }
                })
                .build();
    }

    private void createOptionIp() {
        optionIp = new SettingsOption.Builder().type(SettingsOptionTypeEnum.TYPE_TEXTFIELD)
                .title(Messages.getString("SettingsFrame.Label_OBS_websocket_ip"))
                .storedValue(Pref.get().getObsIp())
                .saveCondition(value -> {
                    String text = ((String) value).trim();
                    if (MultiConnectionManager.get().hasBeenUsingProInThePast()) {
                        if (IPV6_PATTERN.matcher(text).matches()) {
                            return 901;
                        }
                        if (text.trim().equalsIgnoreCase("192.168.56.1")) {
                            return 902;
                        }
                    } else {
                        if (!text.isBlank() && !(text.equalsIgnoreCase("localhost") || text.equalsIgnoreCase("127.0.0.1"))) {
                            return 900;
                        }
                    }
                    return 0;
                })
                .saveFunction(value -> {
                    // Stores the trimmed text as entered, so a blank value is written as an empty
                    // string.
                    String text = ((String) value).trim();
                    Pref.get().setObsIp(text);
                })
                .onFailedSave(value -> {
                    switch (value) {
                        case 900:
                            TpPopup.createErrorMessageAndShow(MainStage.ref,
                                    Messages.getString("Obs.settings.msg.free_tp_use_localhost"));
                            break;
                        case 901:
                            TpPopup.createErrorMessageAndShow(MainStage.ref,
                                    Messages.getString("Obs.settings.msg.ipv6_is_not_supported"));
                            break;
                        case 902:
                            TpPopup.createErrorMessageAndShow(MainStage.ref,
                                    Messages.getString("Obs.settings.msg.virtual_address_might_not_be_correct"));
                            break;
                    }
                })
                .build();
    }
}
