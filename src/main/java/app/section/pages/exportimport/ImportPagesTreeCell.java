/*
 * Draws one row of the import tree from an ImportObject. A TYPE_COLLECTION_PARENT item becomes a
 * shaded header showing its upper-cased name and child count. Any other item shows its name in
 * white. Pages, flows and values that are not unique also get a combo box, and the user's choice
 * is written straight into the item's optionSelected, so it survives the cell being redrawn or
 * reused.
 */
package app.section.pages.exportimport;

import app.core.objects.IntStringPair;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

class ImportPagesTreeCell extends TreeCell<ImportObject> {

    final ImportPagesWizardStage stage;

    ImportPagesTreeCell(ImportPagesWizardStage stage) {
        super();
        this.stage = stage;
    }

    @Override
    public void updateItem(ImportObject item, boolean empty) {
        super.updateItem(item, empty);

        // These are reset on every call, including empty ones, because cells are reused and each
        // branch below sets only what it needs.
        setStyle("");
        setText("");
        setGraphic(null);

        if (item != null) {
            /* For collection parent - we just display a group name */
            if (item.getType() == ImportObject.TYPE_COLLECTION_PARENT) {
                int cnt = 0;
                try {
                    // Any failure here, such as obj being null or not an Integer, is swallowed and
                    // leaves cnt at 0.
                    cnt = (int)item.getObj();
                } catch (Exception e) { }

                // A count of zero or less is shown as "?". For example, name "pages" with obj 4
                // gives "PAGES  ( 4 )".
                String cntString = cnt > 0 ? ("" + cnt) : "?";

                Label lbl = new Label(item.getName().toUpperCase() + "  ( " + cntString + " )");
                lbl.setStyle("-fx-font-family: 'Oswald';" +
                        "-fx-font-size: 16px;" +
                        "-fx-text-fill:white;");

                setStyle("-fx-background-color: linear-gradient(from 0px 0px to 500px 0px, #708090, #1a1a1a);");
                setGraphic(lbl);
                setText("");

            } else {
                BorderPane lineContainer = new BorderPane();
                lineContainer.setPadding(new Insets(0, 20, 4, 0));
                HBox leftContainer = new HBox();

                // Only a default branch exists, so every non-header type gets the same layout.
                switch (item.getType()) {
                    default: {
                        Label title = new Label(item.getName());
                        title.setStyle("-fx-text-fill: white;" +
                                " -fx-font-size: 14px;");
                        HBox.setMargin(title, new Insets(3, 0, 0, 0));
                        leftContainer.getChildren().add(title);
                        lineContainer.setLeft(leftContainer);

                        if ((item.getType() == ImportObject.TYPE_OBJECT_FLOW
                                || item.getType() == ImportObject.TYPE_OBJECT_PAGE
                                || item.getType() == ImportObject.TYPE_OBJECT_VALUE)
                                && item.isUnique() == false) {

                            ComboBox<IntStringPair> options = new ComboBox<>();
                            options.getStyleClass().add("SettingsComboBox");
                            // The handler writes the chosen key back into the item, so the choice
                            // persists in the model rather than in this throwaway cell.
                            options.setOnAction((event) -> {
                                if (options.getValue() != null) {
                                    item.setOptionSelected(options.getValue().getKey());
                                }
                            });

                            // A page named "(main)", in any letter case, is offered optionsForMain
                            // instead.
                            if (item.getType() == ImportObject.TYPE_OBJECT_PAGE && item.getName().equalsIgnoreCase("(main)")) {
                                options.getItems().addAll(ImportPagesWizardStage.optionsForMain);
                            } else {
                                options.getItems().addAll(item.isUnique() ? ImportPagesWizardStage.optionsUnique : ImportPagesWizardStage.optionsFull);
                            }

                            // Preselects the item's stored option, looked up by key in
                            // optionsFull, so a redraw shows the earlier choice.
                            options.setValue(IntStringPair.getFromIntValue(item.getOptionSelected(), ImportPagesWizardStage.optionsFull));
                            options.setMinWidth(180);

                            lineContainer.setRight(options);
                        }

                        setGraphic(lineContainer);

                        break;
                    }

                }
            }
        }
    }

}
