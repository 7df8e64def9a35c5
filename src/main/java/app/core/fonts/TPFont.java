/*
 * Describes one bundled font by its short name, family name and file name. It also measures the
 * vertical gap that family leaves between lines at a given size, and only the family name feeds
 * that measurement.
 */
package app.core.fonts;

import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

public class TPFont {

    private String simpleName;
    private String fullName;
    private String fileName;
    double lineHeightFactor = 1;

    double lineHeightExtraSpacing = 0;

    public TPFont (String simpleName, String fullName, String fileName) {
        this.fileName = fileName;
        this.fullName = fullName;
        this.simpleName = simpleName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // Get the extra spacing between lines for the font + size, measured with visual bounds
    public double getLineExtraSpacing(double fontSize) {

        double lineheight = 0;
        // A new Font and new Text nodes are built on every call; nothing is cached between calls.
        Font font = new Font(fullName, fontSize);

        Text textOneLine = new Text("One gline");
        textOneLine.setFont(font);

        // Measure the visual bounds of the glyphs rather than the logical text bounds.
        textOneLine.setBoundsType(TextBoundsType.VISUAL);


        // Uses the same sample line twice, so the only extra height over the single line is one
        // more line and its gap.
        Text texTwoLines = new Text("One gline\nOne gline");
        texTwoLines.setFont(font);

        // Measure the visual bounds of the glyphs rather than the logical text bounds.
        texTwoLines.setBoundsType(TextBoundsType.VISUAL);

        // Two-line height minus one-line height leaves one line plus the gap. Subtracting the
        // one-line height again leaves only the gap, e.g. 46 - 20 = 26, then 26 - 20 = 6.
        double oneLineWithLineHeight = texTwoLines.getLayoutBounds().getHeight() - textOneLine.getLayoutBounds().getHeight();
        lineheight = oneLineWithLineHeight - textOneLine.getLayoutBounds().getHeight();

        return lineheight;
    }
}
