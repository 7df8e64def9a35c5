package app.section.settings.msg;

/**
 * Event to be fired if something changed to a setting.
 */
public class SettingsItemChangedEvent {

}
