/*
 * Holds the look of the program's own windows (not the action colour schemes, which ThemeUtil
 * keeps). The current UI theme gives its panel, panel-control and accent colours as CSS hex text,
 * and getCurrentColorScheme gives the same theme as an inline style of CSS looked-up colours that
 * views pass to setStyle, so the style sheets and the nodes under a styled node can refer to them:
 * panelColor, panelControlColor, accentColor, backgroundColor, textColor, textColorSecondary,
 * borderColor, hoverColor and selectionColor, plus JavaFX's own -fx-base, -fx-background,
 * -fx-control-inner-background, -fx-accent, -fx-focus-color and -fx-faint-focus-color so that
 * unstyled controls follow the dark theme too.
 */
package app.core.themes;

import javafx.scene.effect.BlurType;
import javafx.scene.effect.Effect;
import javafx.scene.effect.InnerShadow;
import javafx.scene.paint.Color;

public class AppThemeManager {

	private static volatile AppThemeManager instance = null;

	private AppTheme currentTheme;

	private String currentColorScheme;

	public static AppThemeManager get() {
		if (instance == null) {
			synchronized (AppThemeManager.class) {
				if (instance == null) {
					instance = new AppThemeManager();
				}
			}
		}
		return instance;
	}

	private AppThemeManager() {
		setCurrentTheme(AppTheme.DARK);
	}

	public AppTheme getCurrentTheme() {
		return currentTheme;
	}

	/**
	 * Makes a theme current and rebuilds the inline colour scheme from it. Nodes styled before the
	 * change keep the scheme they were given.
	 */
	public synchronized void setCurrentTheme(AppTheme theme) {
		this.currentTheme = theme;
		this.currentColorScheme = buildColorScheme(theme);
	}

	/**
	 * The current theme as inline CSS, ready for setStyle.
	 */
	public String getCurrentColorScheme() {
		return currentColorScheme;
	}

	/**
	 * A soft inner shadow that gives text on list rows an embossed edge.
	 */
	public Effect getInnerShadownDropColorEffect() {
		return new InnerShadow(BlurType.THREE_PASS_BOX, Color.web(currentTheme.getShadowColor()), 3, 0.0, 1, 1);
	}

	private static String buildColorScheme(AppTheme theme) {
		StringBuilder css = new StringBuilder();
		css.append("panelColor: ").append(theme.getPanelColor()).append(";");
		css.append("panelControlColor: ").append(theme.getPanelControlColor()).append(";");
		css.append("accentColor: ").append(theme.getAccentColor()).append(";");
		css.append("backgroundColor: ").append(theme.getBackgroundColor()).append(";");
		css.append("textColor: ").append(theme.getTextColor()).append(";");
		css.append("textColorSecondary: ").append(theme.getTextColorSecondary()).append(";");
		css.append("borderColor: ").append(theme.getBorderColor()).append(";");
		css.append("hoverColor: ").append(theme.getHoverColor()).append(";");
		css.append("selectionColor: ").append(theme.getAccentColor()).append(";");
		css.append("-fx-base: ").append(theme.getPanelControlColor()).append(";");
		css.append("-fx-background: ").append(theme.getBackgroundColor()).append(";");
		css.append("-fx-control-inner-background: ").append(theme.getPanelControlColor()).append(";");
		css.append("-fx-accent: ").append(theme.getAccentColor()).append(";");
		css.append("-fx-focus-color: ").append(theme.getAccentColor()).append(";");
		css.append("-fx-faint-focus-color: transparent;");
		return css.toString();
	}

	/**
	 * The colours of one UI theme, as CSS hex text.
	 */
	public static class AppTheme {

		public static final AppTheme DARK = new AppTheme("#1E1E1E", "#282828", "#3A3A3A", "#2D8CD8",
				"#FFFFFF", "#A6ACAF", "#444444", "#4A4A4A", "#00000099");

		private final String backgroundColor;
		private final String panelColor;
		private final String panelControlColor;
		private final String accentColor;
		private final String textColor;
		private final String textColorSecondary;
		private final String borderColor;
		private final String hoverColor;
		private final String shadowColor;

		public AppTheme(String backgroundColor, String panelColor, String panelControlColor, String accentColor,
				String textColor, String textColorSecondary, String borderColor, String hoverColor, String shadowColor) {
			this.backgroundColor = backgroundColor;
			this.panelColor = panelColor;
			this.panelControlColor = panelControlColor;
			this.accentColor = accentColor;
			this.textColor = textColor;
			this.textColorSecondary = textColorSecondary;
			this.borderColor = borderColor;
			this.hoverColor = hoverColor;
			this.shadowColor = shadowColor;
		}

		public String getBackgroundColor() {
			return backgroundColor;
		}

		public String getPanelColor() {
			return panelColor;
		}

		public String getPanelControlColor() {
			return panelControlColor;
		}

		public String getAccentColor() {
			return accentColor;
		}

		public String getTextColor() {
			return textColor;
		}

		public String getTextColorSecondary() {
			return textColorSecondary;
		}

		public String getBorderColor() {
			return borderColor;
		}

		public String getHoverColor() {
			return hoverColor;
		}

		public String getShadowColor() {
			return shadowColor;
		}
	}
}
