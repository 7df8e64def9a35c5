/*
 * Builds the JavaFX nodes for the classic look of an action list: the coloured indentation columns
 * for nesting levels, the styled row for one action, a state column beside extended if actions, an
 * optional toolbox, and the closing bar under an event. renderAction is the main entry; it asks
 * getActionLine to restyle the action's own views in place through processLine, applyControl,
 * applyLabel, applyTextField and applyCombobox. It then swaps in createDisabledLine when the
 * action is disabled. Styling works by writing or appending inline CSS strings to nodes, and no
 * state is shared between calls except the fixed size constants.
 */
package app.core.api.actions.renderer;

import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.visuals.CommentAction;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.EndEventAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.objects.GridLocation;
import app.core.pages.PageManager;
import app.core.themes.ThemeUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.sdk.Plugin;
import app.sdk.PluginAction;
import app.sdk.Sdk;
import app.utils.ColorUtil;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ActionRendererClassic extends ActionRendererInfo {

  /**
   * Width of one indentation column; each entry in an item's level types adds one column of this
   * width.
   */
  private final int			SETTING_SIZE_INDENT			= 22;
  private final int			SETTING_SIZE_INDICATOR		= 50;
  /**
   * Width of the coloured strip inside a column; with its 2px right margin it fills the 22px
   * column exactly. It also serves as the extra height per line in applyCombobox.
   */
  private final int			SETTING_SIZE_LINE			= 20;
  /**
   * Right margin kept after each label, control or custom node in a row, so neighbouring elements
   * never touch.
   */
  private final int			SETTING_ELEMENT_SPACING		= 12;
  private final int			RADIUS						= 8;

  @Override
  public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
    HBox result = new HBox();

    // EMPTY LEVEL INFO - DO NOTHING!
    if (levels != null && levels.size() > 0) {

      String color = "";
      String color2 = "";
      int cnt = 0;
      // GET CURRENT INFO
      ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();
      // RENDER ALL SIBLINGS
      for (int type : levelTypes) {

        cnt++;

        // CREATE INDENTATION & ADD IT AS CHILD
        StackPane part = new StackPane();

        // DEFINE COLOR
        if (type == -1) {
          // A type of -1 gets a neutral grey strip instead of a theme colour.
          color = "#454545";
        } else {
          // Any other type is passed to the current theme as a colour key, so the strip matches
          // the colour of the enclosing block.
          color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
          color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));
        }

        // PLACE INDICATOR
        part.setPrefWidth(SETTING_SIZE_INDENT);
        part.setMaxWidth(SETTING_SIZE_INDENT);
        part.setMinWidth(SETTING_SIZE_INDENT);
        result.getChildren().add(part);

        // BUILD LINE
        HBox downline = new HBox();
        part.getChildren().add(downline);

        String lineStyle = "-fx-background-color: " + color + ";";

        downline.setStyle(lineStyle);
        downline.setPrefWidth(SETTING_SIZE_LINE);
        downline.setMaxWidth(SETTING_SIZE_LINE);
        downline.setMinWidth(SETTING_SIZE_LINE);
        StackPane.setMargin(downline, new Insets(0, 2, 0, 0));

        // Binding min, max and pref height to the cell makes each column follow the cell's height
        // as it grows or shrinks, for example when a multiline action makes the row taller.
        part.minHeightProperty().bind(cell.heightProperty());
        part.maxHeightProperty().bind(cell.heightProperty());
        part.prefHeightProperty().bind(cell.heightProperty());
      }
      // LEVEL HBOX TO ITEM
      return result;

    } else {
      return result;
    }
  }

  @Override
  public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView parent, ActionListVariant currentListVariant) {
    // PREPARE NEW CONTAINER
    HBox container = new HBox();
    HBox.setMargin(container, new Insets(0, 0, 0, 0));

    // CREATE ACTION LINE IMAGE
    Node actionLine = getActionLine(action, colorLight, colorDark, currentListVariant);
    // A disabled action shows a grey bar with a text summary instead of its editable controls; the
    // summary is still derived from the built action line.
    if (action.isDisabled()) {
      container.getChildren().add(createDisabledLine(actionLine, action));
    } else {
      container.getChildren().add(actionLine);
    }

    // RENDER HELP LINE FOR CONDITIONS
    if (action instanceof LogicExtendedIfAction) {
      container.getChildren().add(getCurrentStateLine(action, parent));
    }

    // ADD PLUGINS TOOLBOX?
    Node toolbox = action.getToolBoxCore();

    // CHECK FOR TOOLBOX INFORMATION
    if (toolbox != null) {
      // The wrapper is stored on the action and hidden right away, so the action itself decides
      // later when the toolbox is shown.
      Node toolboxWrapper = getToolbox(action, toolbox, colorLight, colorDark);
      action.setToolboxWrapper(toolboxWrapper);
      container.getChildren().add(toolboxWrapper);
      HBox.setMargin(toolboxWrapper, new Insets(2, 0, 2, 10));
      action.hideToolboxWrapper();
    }

    // DONE
    return container;
  }

  /**
   * The corner radii follow the order top-left, top-right, bottom-right, bottom-left. A level
   * start leaves bottom-left square, a mid row keeps the left side square and a level end leaves
   * top-left square, so the bar joins the indentation column on its left.
   */
  private Node createDisabledLine(Node actionLine, BaseAction action) {
    HBox result = new HBox();
    String css = "-fx-background-color: #454545;-fx-min-height: 36px;";
    if (BaseAction.isLevelStart(action)) {
      css += "-fx-background-radius: 5 5 5 0;";
    } else if (BaseAction.isLevelMid(action)) {
      css += "-fx-background-radius: 0 5 5 0;";
    } else if (BaseAction.isLevelEnd(action)) {
      css += "-fx-background-radius: 0 5 5 5;";
    } else {
      css += "-fx-background-radius: 5 5 5 5;";
    }
    result.setStyle(css);

    String output = "[ DISABLED ] -" + ActionApi.getStringRepresentationOfActionNode(actionLine, action);
    // Plugin actions replace the generic summary with the plugin's name and the action name; if
    // the plugin id no longer resolves, a generic plugin label is used instead.
    if (action instanceof PluginAction) {
      Plugin plugin = Sdk.get().getPluginById(((PluginAction) action).getPluginId());
      if (plugin != null) {
        output = "[ DISABLED ] - " + plugin.getName() + " - " + ((PluginAction) action).getName();
      } else {
        output = "[ DISABLED ] - Plugin Action - " + ((PluginAction) action).getName();
      }
    }
    Label lbl = new Label(output);
    lbl.setStyle("-fx-text-fill: #ffffff;");
    HBox.setMargin(lbl, new Insets(12, 10, 0, 10));
    result.getChildren().add(lbl);
    return result;
  }

  /**
   * Builds one 36px state line per condition line model, the same minimum height as an action row,
   * so each state sits level with its condition. The cast assumes the caller has already checked
   * for LogicExtendedIfAction.
   */
  private Node getCurrentStateLine(BaseAction action, ActionsTableView parent) {
    // GET DATA
    LogicExtendedIfAction logicAction = (LogicExtendedIfAction) action;
    VBox result = new VBox();

    // ITERATE
    for (IfActionLineModel line : logicAction.getLineModels()) {
      HBox stateLine = new HBox();
      stateLine.setStyle("-fx-min-height: 36px;-fx-text-fill: #ffffff;-fx-padding: 0px 0px 0px 20px;");
      if (line.getDynamicVar() != null) {
        // The window that hosts the table decides how the state is looked up: a button editor
        // supplies a page and location, a flow editor supplies none, and any other window only
        // shows the no-state message.
        Window window = parent.getScene().getWindow();
        if (window instanceof TouchButtonStage) {
          String pageId = ((TouchButtonStage) window).getEditPageId();
          GridLocation loc = ((TouchButtonStage) window).getEditButtonLocation();
          boolean initial = false;
          // The initial boolean state comes from the touch object being edited; it stays false
          // when the page or the object at that location cannot be found.
          if (PageManager.get().getPage(pageId) != null && PageManager.get().getPage(pageId).getTouchObject(loc) != null) {
            initial = PageManager.get().getPage(pageId).getTouchObject(loc).isInitialBooleanState();
          }
          String currentState = "No state found...";
          Object currentStateObj = line.getDynamicVar().getCurrentState(pageId, loc, initial, null);
          // Any result that is not a String keeps the sentinel text, so it ends up in the no-state
          // branch below.
          if (currentStateObj instanceof String) {
            currentState = (String) currentStateObj;
          }

          // The sentinel is compared ignoring case, so a variable that itself returns this text
          // also shows the localized no-state message.
          if (currentState.equalsIgnoreCase("No state found...")) {
            Label lbl = new Label(Messages.getString("General.no_state_information"));
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
            stateLine.getChildren().add(lbl);
          } else {
            Label lbl = new Label(Messages.getString("General.current") + ": " + currentState);
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
            stateLine.getChildren().add(lbl);
          }
        } else if (window instanceof FlowEditorStage) {

          boolean initial = false;
          String currentState = "No state found...";
          // In the flow editor there is no page or location, so nulls and a false initial state
          // are passed.
          Object currentStateObj = line.getDynamicVar().getCurrentState(null, null, initial, null);
          if (currentStateObj instanceof String) {
            currentState = (String) currentStateObj;
          }

          if (currentState.equalsIgnoreCase("No state found...")) {
            Label lbl = new Label(Messages.getString("General.no_state_information"));
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
            stateLine.getChildren().add(lbl);
          } else {
            Label lbl = new Label(Messages.getString("General.current") + ": " + currentState);
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
            stateLine.getChildren().add(lbl);
          }

        } else {
          Label lbl = new Label(Messages.getString("General.no_state_information"));
          lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
          stateLine.getChildren().add(lbl);
        }
      } else {
        Label lbl = new Label(Messages.getString("General.no_state_information"));
        lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
        stateLine.getChildren().add(lbl);
      }
      // ADD STATE LINE TO GENERAL CONTAINER
      result.getChildren().add(stateLine);
    }

    // RETURN FINAL HELP TEXT NODE
    return result;
  }

  // Composition of the current ActionLine.
  private Node getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {
    // The action supplies its own views for the current list variant; they are restyled in place
    // below and then re-parented into the row background.
    ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);
    HBox baseBackground = new HBox();

    // BUILD BASE ROW BACKGROUND IMAGE
    String css = "";
    // Comment actions get a faint translucent background and grey text instead of the block
    // colour.
    if (action instanceof CommentAction) {
      css = "-fx-background-color: rgba(255, 255, 255, .05);" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 10 10 10 10;"
          + "-fx-text-fill: #aaaaaa;";
    } else {
      css = "-fx-background-color: " + colorLight + ";" + "-fx-min-height: 36px;";
    }

    // ATTACH TO EXISTING WRAPPER
    if (BaseAction.isLevelStart(action)) {
      css += "-fx-background-radius: 5 5 5 0;";
      HBox.setMargin(baseBackground, new Insets(2, 0, 0, 0));
    } else if (BaseAction.isLevelMid(action)) {
      css += "-fx-background-radius: 0 5 5 0;";
      HBox.setMargin(baseBackground, new Insets(0, 0, 0, 0));
    } else if (BaseAction.isLevelEnd(action)) {
      css += "-fx-background-radius: 0 5 5 5;";
      HBox.setMargin(baseBackground, new Insets(0, 0, 2, 0));
    } else if (action instanceof CommentAction) {
      // BIG TOP MARGIN!
      css += "-fx-background-radius: 5 5 5 5;";
      // A 20px top margin separates a comment from the row above.
      HBox.setMargin(baseBackground, new Insets(20, 0, 2, 0));

    } else if (action instanceof EndEventAction) {
      // An end event is drawn as a fixed 100 by 18 pixel tab rounded at the bottom; when disabled,
      // the grey colour is appended after the light colour and takes its place.
      css += "-fx-background-radius: 0 0 10 10;-fx-pref-height: 18px;-fx-min-height: 18px;-fx-max-height: 18px;-fx-pref-width: 100px;-fx-max-width: 100px;-fx-min-width: 100px;";
      if (((EndEventAction) action).isDisabled()) {
        css += "-fx-background-color: #454545;";
      }
      HBox.setMargin(baseBackground, new Insets(0, 0, 2, 0));
    } else {
      css += "-fx-background-radius: 5 5 5 5;";
      HBox.setMargin(baseBackground, new Insets(2, 0, 2, 0));
    }

    // SET IMAGE & OUTER MARGIN
    baseBackground.setStyle(css);
    baseBackground.setPadding(new Insets(0, 10, 0, 10));

    // FOR COMMENT ACTIONS THERE IS NO SPACING FOR THE TEXT!
    if (action instanceof CommentAction) {
      // For comments only VBox blocks are added to the row; blocks of any other type are left out.
      for (Node n : blocks) {
        if (n instanceof VBox) {
          n.setStyle("");
          // SET DEFAULT CSS
          for (Node childNode : ((VBox) n).getChildren()) {
            if (childNode instanceof Label) {
              String currentStyle = childNode.getStyle();
              childNode.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
              VBox.setMargin(childNode, new Insets(0, 0, 0, 0));
            }
          }
          baseBackground.getChildren().add(n);
        }
      }
      return baseBackground;

    } else {
      //
      // BUILD ALL LINE EXTENSIONS
      //
      for (Node n : blocks) {
        // Every appended label style forces white 13px text and at least 36px height, so labels
        // line up vertically with the row.
        if (n instanceof Label) {
          // STYLE A LABEL AS IT IS
          String currentStyle = n.getStyle();
          n.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
          HBox.setMargin(n, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
        } else if (n instanceof VBox) {
          // REQUIRES BEING TREATED AS MULTILINE
          ArrayList<Node> childs = new ArrayList<Node>();
          // A VBox holds several sub-lines: plain labels are styled without indentation, and HBox
          // lines are passed on to processLine for their controls.
          for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
            Node child = ((Pane) n).getChildren().get(i);
            childs.add(child);
            // SUBLINE ENTRY
            if (child instanceof Label) {
              applyLabel(child, action, false);
            } else if (child instanceof HBox) {
              processLine(child, colorLight, colorDark, action);
            }
          }
        } else {
          // CUSTOM UI - NEEDS POSTPROCESS
          n.setStyle("");
          HBox.setMargin(n, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
        }
        // ADD TO RESULTING UI
        baseBackground.getChildren().add(n);
      }

    }

    // DONE
    return baseBackground;
  }

  /**
   * Walks the direct children of one sub-line: StackPanes are treated as wrapped controls and
   * labels get the action's indentation. Any other child is left as it is.
   */
  private void processLine(Node node, String colorLight, String colorDark, BaseAction action) {
    if (node instanceof HBox) {
      // PREPARE LINE ELEMENTS
      ArrayList<Node> childs = new ArrayList<Node>();

      // COLLECT SUBNODES
      for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
        Node child = ((Pane) node).getChildren().get(i);
        if (child instanceof StackPane) {
          applyControl(child, colorLight, colorDark);
          // TOP LEVEL LABEL
        } else if (child instanceof Label) {
          applyLabel(child, action, true);
        }
      }
    }
  }

  /** Apply visuals to control elements. */
  private void applyControl(Node node, String colorLight, String colorDark) {
    if (node instanceof StackPane) {
      String currentStyle = node.getStyle();
      node.setStyle(currentStyle + "-fx-background-color: transparent;" + "-fx-padding: 0px;");

      // JUST HIGHLIGHT THE FIRST CONTROL/OPERATION - NO MORE EVALUATION NEEDED
      if (((StackPane) node).getChildren().size() > 0) {
        // Only the first child of the StackPane is styled, so anything stacked above it keeps its
        // own style.
        Node child = ((StackPane) node).getChildren().get(0);
        if (child instanceof TextField) {
          applyTextField(child, colorLight, colorDark);
        } else if (child instanceof ComboBox) {
          applyCombobox(child, colorLight, colorDark);
        } else if (child instanceof Label) {
          // A null action means the label is never indented, even for plugin actions.
          applyLabel(child, null, false);
        }
      }

      // ADD MARGIN TO KEEP A DISTANCE BETWEEN TWO NUMERIC FIELDS
      HBox.setMargin(node, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
    }
  }

  private void applyCombobox(Node node, String colorLight, String colorDark) {
    int lines = 1;
    // With lines fixed at 1 the height is 26 + 0 × 20 = 26px, the same as a text field; two lines
    // would give 46px.
    int lineHeight = 26 + (lines - 1) * SETTING_SIZE_LINE;
    ((ComboBox<?>) node).setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: " + colorDark + ";"
        + "-fx-background-radius: 10 10 10 10;" + "\t-fx-pref-height: " + lineHeight + "px;"
        + "\t-fx-min-height: " + lineHeight + "px;" + "\t-fx-max-height: " + lineHeight + "px;" + "-fx-min-width: 40px;"
        + "-fx-font-size: 13px;");

    // FOR MULTIPLE LINES EXTRA PADDING FOR THE MARGIN!
    if (lines > 1) {
      HBox.setMargin(node, new Insets(0, SETTING_ELEMENT_SPACING, SETTING_SIZE_LINE, 0));
    } else {
      HBox.setMargin(node, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
    }
  }

  /** Apply simple Textfield styling. */
  private void applyTextField(Node node, String colorLight, String colorDark) {
    ((TextField) node).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + colorDark
        + ";-fx-background-radius: 10 10 10 10;-fx-min-width: 40px;-fx-pref-height: 26px;-fx-min-height: 26px;-fx-max-height: 26px;-fx-font-size: 13px;");
  }

  /**
   * Appends the shared label style to whatever style the node already has. The left padding comes
   * from the plugin action's suggested indentation only when indentation is requested.
   */
  private void applyLabel(Node node, BaseAction action, boolean shouldApplyIndentation) {
    String currentStyle = node.getStyle();

    // CHECK FOR INDENTATION REQUIRES
    String padding = "0px;";
    if (shouldApplyIndentation && action != null) {
      if (action instanceof PluginAction) {
        PluginAction pluginAction = (PluginAction) action;
        // Any value above -1 becomes the left padding in pixels; for example 15 gives
        // "-fx-padding: 0px 0px 0px 15px;". A value of -1 or lower leaves the padding at 0px.
        if (pluginAction.getSuggestionLineIndentation() > -1) {
          padding = pluginAction.getSuggestionLineIndentation() + "px;";
        }
      }
    }

    node.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-background-color: transparent;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px 0px 0px " + padding);
    HBox.setMargin(node, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
  }

  /**
   * Wraps the toolbox in a fully rounded box in the row's light colour, capped at 36px height so
   * it never grows taller than an action row.
   */
  private Node getToolbox(BaseAction action, Node toolbox, String colorLight, String colorDark) {
    HBox container = new HBox();

    String css = "";
    css = "-fx-background-color: " + colorLight + ";-fx-min-height: 36px;-fx-max-height: 36px;";

    css += "-fx-background-radius: 5 5 5 5;";

    HBox.setMargin(container, new Insets(2, 0, 2, 0));
    container.setStyle(css);
    container.setPadding(new Insets(0, 10, 0, 10));
    container.getChildren().add(toolbox);
    return container;

  }

  @Override
  public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {
    String color = colorLight;
    if (isDisabled) {
      color = "#454545";
    }
    HBox ender = new HBox();
    ender.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 10 10; "
        + "-fx-pref-height: 18px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;-fx-pref-width: 100px;-fx-min-width: 100px;-fx-max-width: 100px;");
    VBox.setMargin(ender, new Insets(0, 0, 40, 0));
    return ender;
  }
}
