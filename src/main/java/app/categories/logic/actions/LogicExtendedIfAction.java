/*
 * Defines an "If Statement" action made of an ordered list of condition lines. Each line holds a
 * dynamic variable, a comparator id, a value to compare against and a connector id that joins it
 * to the next line. The action stores the lines as JSON and builds an inline editor in which the
 * pickers edit the shared line models directly. After each change the editor rebuilds itself and
 * posts a redraw message. At run time evaluate folds the per-line booleans from left to right
 * through the connectors, stopping at the first line whose connector is 0.
 */
package app.categories.logic.actions;

import app.categories.logic.actions.models.IfActionLineModel;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.api.actions.msg.RedrawActionsLists;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.photoshop.PhotoshopTool;
import app.sdk.Sdk;
import app.section.values.model.Value;
import app.utils.PubSub;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogicExtendedIfAction extends BaseAction {

	/**
	 * Fixed serialization id for the class, which extends BaseAction.
	 */
	private static final long serialVersionUID = -3805037935388898611L;
	public static final String TYPE = "EXTENDED_IF_STATEMENT";
	/**
	 * Public mutable set filled once by the static block below; this class itself never reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * JSON key under which toJson writes the array of line objects and from which fromJsonString
	 * reads it back.
	 */
	private static final String KEY_LINES = "kL";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);

		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);

		IS_ALLOWED_IN.add(5);

		IS_ALLOWED_IN.add(4);
	}

	/**
	 * The order matters: evaluate pairs line i's connector with the result of line i+1. The editor
	 * lambdas mutate these same model objects, and getLineModels hands out this live list.
	 */
	private ArrayList<IfActionLineModel> lines = new ArrayList<>();

	// values for list selectors
	private ArrayList<IntStringPair> comparatorsFull = new ArrayList<>();
	/**
	 * The comparator lists below share one id space, so a line stores a single compare id no
	 * matter which list showed it. getPairFromId maps an id back to a label in whichever list fits
	 * the variable type.
	 */
	private ArrayList<IntStringPair> comparatorsChoice = new ArrayList<>();
	private ArrayList<IntStringPair> comparatorsNumbers = new ArrayList<>();
	private ArrayList<IntStringPair> comparatorsTimes = new ArrayList<>();
	/**
	 * Connector ids chosen per line: id 0 (empty label) ends the chain, and ids 1 to 6 combine the
	 * running result with the next line's result.
	 */
	private ArrayList<IntStringPair> lineConnectors = new ArrayList<>();
	private ArrayList<IntStringPair> comparatorsCollection = new ArrayList<>();

	/**
	 * Set by getActionLayout; reCreateLines and updateCurrentEditButtonInformation dereference it,
	 * so getActionLayout must run before either.
	 */
	private VBox actionContainer;

	private DropDownMultiLevel stateChooser;

	/**
	 * Stay at "" and (-1, -1) until updateCurrentEditButtonInformation finds the editor window;
	 * evaluate receives its own pageId and location as parameters instead.
	 */
	private String pageId = "";
	private GridLocation loc = new GridLocation(-1, -1);

	public LogicExtendedIfAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "If Statement");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_logic_if"));
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "logic_if_extended");
		setInfo("orderNr", 2);

		// setup comparators
		comparatorsChoice.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsChoice.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));

		// Starts from the two choice comparators, so ids 0 and 1 carry the same labels in both
		// lists before the wider operators are appended.
		comparatorsFull.addAll(comparatorsChoice);
		comparatorsFull.add(new IntStringPair(2, Messages.getString("Compare.is_greater_than")));
		comparatorsFull.add(new IntStringPair(3, Messages.getString("Compare.is_less_than")));
		comparatorsFull.add(new IntStringPair(4, Messages.getString("Compare.contains")));
		comparatorsFull.add(new IntStringPair(5, Messages.getString("Compare.does_not_contain")));
		comparatorsFull.add(new IntStringPair(6, Messages.getString("Compare.begins_with")));
		comparatorsFull.add(new IntStringPair(7, Messages.getString("Compare.ends_with")));

		comparatorsFull.add(new IntStringPair(8, Messages.getString("Compare.size_is")));
		comparatorsFull.add(new IntStringPair(9, Messages.getString("Compare.size_is_not")));
		comparatorsFull.add(new IntStringPair(10, Messages.getString("Compare.size_less_than")));
		comparatorsFull.add(new IntStringPair(11, Messages.getString("Compare.size_greater_than")));

		comparatorsFull.add(new IntStringPair(12, Messages.getString("Compare.is_equal_case_sensitive")));
		comparatorsFull.add(new IntStringPair(13, Messages.getString("Compare.is_not_equal_case_sensitive")));

		comparatorsNumbers.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsNumbers.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
		comparatorsNumbers.add(new IntStringPair(2, Messages.getString("Compare.is_greater_than")));
		comparatorsNumbers.add(new IntStringPair(3, Messages.getString("Compare.is_less_than")));
		comparatorsNumbers.add(new IntStringPair(4, Messages.getString("Compare.contains")));
		comparatorsNumbers.add(new IntStringPair(5, Messages.getString("Compare.does_not_contain")));
		comparatorsNumbers.add(new IntStringPair(6, Messages.getString("Compare.begins_with")));
		comparatorsNumbers.add(new IntStringPair(7, Messages.getString("Compare.ends_with")));

		comparatorsTimes.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsTimes.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
		comparatorsTimes.add(new IntStringPair(2, Messages.getString("Compare.is_later_than")));
		comparatorsTimes.add(new IntStringPair(3, Messages.getString("Compare.is_earlier_than")));
		// The time-specific operators use ids 30 to 39 and appear only in this list, so a line
		// using them falls back to the first label when it is described against another list.
		comparatorsTimes.add(new IntStringPair(30, Messages.getString("Compare.is_equal_to_hour")));
		comparatorsTimes.add(new IntStringPair(31, Messages.getString("Compare.is_equal_to_minute")));
		comparatorsTimes.add(new IntStringPair(32, Messages.getString("Compare.is_equal_to_second")));
		comparatorsTimes.add(new IntStringPair(33, Messages.getString("Compare.is_not_equal_to_hour")));
		comparatorsTimes.add(new IntStringPair(34, Messages.getString("Compare.is_not_equal_to_minute")));
		comparatorsTimes.add(new IntStringPair(35, Messages.getString("Compare.is_not_equal_to_second")));
		comparatorsTimes.add(new IntStringPair(36, Messages.getString("Compare.is_later_than_minute")));
		comparatorsTimes.add(new IntStringPair(37, Messages.getString("Compare.is_later_than_second")));
		comparatorsTimes.add(new IntStringPair(38, Messages.getString("Compare.is_earlier_than_minute")));
		comparatorsTimes.add(new IntStringPair(39, Messages.getString("Compare.is_earlier_than_second")));

		// Collections offer only id 4, which handleSelectedDynamicVar forces when a type 6
		// variable is picked.
		comparatorsCollection.add(new IntStringPair(4, Messages.getString("Compare.contains")));

		lineConnectors.add(new IntStringPair(0, ""));
		lineConnectors.add(new IntStringPair(1, "AND"));
		lineConnectors.add(new IntStringPair(2, "OR"));
		lineConnectors.add(new IntStringPair(3, "XOR"));
		lineConnectors.add(new IntStringPair(4, "NAND"));
		lineConnectors.add(new IntStringPair(5, "NOR"));
		lineConnectors.add(new IntStringPair(6, "XNOR"));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// The lines are serialized through each model's own toJson, and the enabled flag goes
		// alongside them.
		obj.put("KEY_TYPE", TYPE);

		JSONArray linesArray = new JSONArray();
		for (IfActionLineModel lineModel : lines) {
			JSONObject lineObj = lineModel.toJson();
			linesArray.put(lineObj);
		}
		obj.put(KEY_LINES, linesArray);
		obj.put("kIEn", isEnabled());

		return obj;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Parsed lines are appended to the existing list rather than replacing it, so this expects
		// a freshly built instance whose list is empty.
		JSONObject obj = new JSONObject(jsonString);

		// The has check comes first because org.json's getJSONArray throws when the key is absent.
		if (obj.has(KEY_LINES)) {
			JSONArray linesArray = obj.getJSONArray(KEY_LINES);
			if (linesArray != null) {
				for (int i = 0; i < linesArray.length(); i++) {
					IfActionLineModel line = new IfActionLineModel();
					line.fromJson(linesArray.getJSONObject(i));
					lines.add(line);
				}
			}
		}


		// When the flag is missing, setEnabled is not called, so the action keeps whatever enabled
		// state it already had.
		if (obj.has("kIEn"))
			setEnabled(obj.optBoolean("kIEn", true));
	}

	@Override
	public String getDescription(int type) {
		// Builds a multi-row summary: one padded row per line with variable name, comparator label
		// and value, plus an extra row for any non-zero connector.
		String title = "[" + (String) getInfo("kName") + "]";

		if (lines != null && lines.size() > 0) {
			for (IfActionLineModel lineModel : lines) {
				title = title + "\n                                                         ";
				if (lineModel.getDynamicVar() != null) {
					title = title + lineModel.getDynamicVar().getName() + " ";
					// comparator
					switch (lineModel.getDynamicVar().getType()) {
						// The label comes from the list matching the variable type, and an unknown
						// id shows that list's first label. For example, id 12 on a number
						// variable reads "is equal".
						case 1:
							title = title + getPairFromId(comparatorsNumbers, lineModel.getCompareId()).getValue()
									+ " ";
						break;
						case 3:
							title = title + getPairFromId(comparatorsTimes, lineModel.getCompareId()).getValue() + " ";
							break;
						// Types 2 and 6 also land here, so they are described with the full
						// comparator list even though the editor offers them narrower lists.
						default:
							title = title + getPairFromId(comparatorsFull, lineModel.getCompareId()).getValue() + " ";
							break;
					}

					title = title + lineModel.getValue();
					// line connector
					if (lineModel.getLineConnectorId() > 0) {
						title = title + "\n                                                         ";
						title = title + getPairFromId(lineConnectors, lineModel.getLineConnectorId()).getValue() + " ";
					}
				} else {
					title = title + "[Invalid If Statement Line]";
				}
			}
		} else {
			title = title + "- No statements to compare, extended IF is empty";
		}

		return title;
	}

	// no action needed
	@Override
	public void doAction(LocalStates localStates) {

	}

	/**
	 * Every line is evaluated first, so results has the same size as lines. For example, results
	 * true, false, true with connectors OR, AND, 0 give true||false = true, then true&&true =
	 * true, then connector 0 returns true. No operator precedence applies; combination is strictly
	 * left to right.
	 */
	public boolean evaluate(GridLocation buttonLocation, String pageId, boolean buttonDefaultState,
			LocalStates localStates) {
		// for all lines, evaluate each to have a bool for each line
		ArrayList<Boolean> lineStatementResults = new ArrayList<>();
		for (IfActionLineModel line : lines) {
			lineStatementResults.add(line.evaluate(pageId, buttonLocation, buttonDefaultState, localStates));
		}

		// no valid statements to compare - no action to run!
		if (lineStatementResults.size() < 1)
			return false;

		// there is only 1 statement - return the boolean
		if (lineStatementResults.size() == 1)
			return lineStatementResults.get(0);

		// 2 or more statements, we need to evaluate the conditions so that all bools are reduced to 1 using the connectors
		boolean currentEvaluation = lineStatementResults.get(0);

		// Line i's connector joins the running value with result i+1, so a line with a non-zero
		// connector needs a following line to read from.
		for (int i = 0; i < lines.size(); i++) {
			IfActionLineModel line = lines.get(i);

			// we can safely skip null, although this should never happen..
			if (line == null)
				continue;

			switch (line.getLineConnectorId()) {
				// Connector 0 marks the end of the chain, and any lines after it are ignored.
				case 0:
					return currentEvaluation;
				case 1:
					currentEvaluation = currentEvaluation && lineStatementResults.get(i + 1);
				break;
				case 2:
					currentEvaluation = currentEvaluation || lineStatementResults.get(i + 1);
				break;
				case 3:
					currentEvaluation = currentEvaluation ^ lineStatementResults.get(i + 1);
				break;
				case 4:
					// NAND and NOR negate the combined pair, and the negated value then carries
					// into the next step.
					currentEvaluation = !(currentEvaluation && lineStatementResults.get(i + 1));
				break;
				case 5:
					currentEvaluation = !(currentEvaluation || lineStatementResults.get(i + 1));
				break;
				case 6:
					// XNOR is implemented as equality of the two booleans.
					currentEvaluation = currentEvaluation == lineStatementResults.get(i + 1);
				break;
			}

		}

		// if we reached end of the for loop, there must be an error
		return false;
	}

	/**
	 * The actual rows live in actionContainer, which is rebuilt in place by reCreateLines whenever
	 * a selection changes.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		HBox mainContainer = new HBox();
		actionContainer = new VBox();

		mainContainer.getChildren().add(actionContainer);

		reCreateLines();

		return mainContainer;
	}

	/**
	 * Clears and re-renders all visible rows from the models, first refreshing the page and button
	 * location from the hosting window.
	 */
	private void reCreateLines() {
		// lines are inline action containers
		updateCurrentEditButtonInformation();

		actionContainer.getChildren().clear();

		// make sure we have at least 1 line
		if (lines.size() == 0) {
			// Guarantees that an empty action still shows one editable row, and this adds the line
			// to the model itself.
			lines.add(new IfActionLineModel());
		}

		int size = lines.size() - 1;
		int count;
		int earlyStop = 0;

		// are there any lines where the connector is set to end? then let's early stop on that item.
		for (IfActionLineModel line : lines) {
			if (line.getLineConnectorId() == 0) {
				size = earlyStop;
				break;
			}

			earlyStop++;
		}

		count = 0;
		for (IfActionLineModel line : lines) {
			boolean isFirst = count == 0;
			// A single row is both first and last, and renderLine then treats it as first.
			boolean isLast = count == size;

			actionContainer.getChildren().add(renderLine(count, line, isFirst, isLast));

			if (count == size)
				break;

			count++;
		}
	}

	private void updateCurrentEditButtonInformation() {
		// When the container is not yet in a scene, or sits in another kind of window, pageId and
		// loc keep their previous values.
		if (actionContainer.getScene() != null) {
			Window w = actionContainer.getScene().getWindow();
			if (w instanceof TouchButtonStage) {
				pageId = ((TouchButtonStage) w).getEditPageId();
				loc = ((TouchButtonStage) w).getEditButtonLocation();
			}
		}
	}

	private InlineActionContainer renderLine(int index, final IfActionLineModel lineModel, boolean isFirst,
			boolean isLast) {
		// Row style code: 1 for the first row, 2 for the last of several, 3 for a middle row. The
		// three checks together always overwrite the initial 0.
		int type = 0;
		if (isFirst) {
			type = 1;
		}

		if (!isFirst && isLast) {
			type = 2;
		}

		if (!isFirst && !isLast) {
			type = 3;
		}

		InlineActionContainer line = new InlineActionContainer(this, type, isLast);

		// Only the first row gets the IF label; later rows get a spacer of the same slot so their
		// columns line up.
		if (isFirst) {
			line.addLabel(InlineActionContainer.SECTION_START, "IF", true);
		} else {
			line.addSpace(InlineActionContainer.SECTION_START, 30);
		}

		line.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE,
				lineModel != null && lineModel.getDynamicVar() != null ? lineModel.getDynamicVar().getName() : "",
				(view) -> {
					showComparablesList(view, lineModel);
				});

		// The comparator picker offers only the operators suited to the variable type, and a
		// variable with no type match, or no variable at all, gets the full list. A stored id
		// missing from the chosen list is displayed as its first entry, but the model keeps the
		// old id until the user picks again.
		if (lineModel.getDynamicVar() != null && lineModel.getDynamicVar().getType() == DynamicVar.TYPE_CHOICE) { // Choice Type
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsChoice, lineModel.getCompareId()), comparatorsChoice, (newValue) -> {
				lineModel.setCompareId(((IntStringPair) newValue).getKey());
			});
		}
		else if (lineModel.getDynamicVar() != null && lineModel.getDynamicVar().getType() == DynamicVar.TYPE_NUMBER) { // Number Type
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsNumbers, lineModel.getCompareId()), comparatorsNumbers, (newValue) -> {
				lineModel.setCompareId(((IntStringPair) newValue).getKey());
			});
		}
		else if (lineModel.getDynamicVar() != null && lineModel.getDynamicVar().getType() == DynamicVar.TYPE_TIME) { // Date Time Type
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsTimes, lineModel.getCompareId()), comparatorsTimes, (newValue) -> {
				lineModel.setCompareId(((IntStringPair) newValue).getKey());
			});
		}
		else if (lineModel.getDynamicVar() != null && lineModel.getDynamicVar().getType() == DynamicVar.TYPE_COLLECTION) { // Collection Type
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsCollection, lineModel.getCompareId()), comparatorsCollection, (newValue) -> {
				lineModel.setCompareId(((IntStringPair) newValue).getKey());
			});
		}
		else {
			line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsFull, lineModel.getCompareId()), comparatorsFull, (newValue) -> {
				lineModel.setCompareId(((IntStringPair) newValue).getKey());
			});
		}

		// Choice variables (type 2) get a picker and every other type gets free text. When no
		// variable is chosen, no value editor is shown.
		if (lineModel.getDynamicVar() != null) {
			switch (lineModel.getDynamicVar().getType())
			{
				case 1:
					addText(line, lineModel);
					break;
				case 2:
					// list of possible options
					addChoice(line, lineModel);
					break;
				default:
					addText(line, lineModel);
					break;
			}
		}

		// Changing a connector reshapes the line list: on a middle row it trims lines, and on the
		// last row a connector other than 0 appends a blank line. Either way the editor is then
		// rebuilt.
		line.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId(lineConnectors, lineModel.getLineConnectorId()), lineConnectors, (newValue) -> {
			int key = ((IntStringPair) newValue).getKey();

			// set connector value
			lineModel.setLineConnectorId(key);

			// adding new, or removing
			if (index != lines.size() - 1) {
				// if not last item, we remove all entries after the first line that ends the statement
				boolean shouldRemoveNext = false;
				Iterator<IfActionLineModel> it = lines.iterator();
				while (it.hasNext()) {
					if (shouldRemoveNext) {
						it.next();
						it.remove();
						continue;
					}

					IfActionLineModel model1 = it.next();
					if (model1.getLineConnectorId() == 0) {
						shouldRemoveNext = true;
					}
				}
			} else if (key != 0) {
				// The last row gets a fresh blank line when a connector other than 0 is chosen,
				// since 0 ends the statement.
				lines.add(new IfActionLineModel());
			}

			// refresh lines
			reCreateLines();

			// update other instances of this action, if any
			PubSub.get().post(new RedrawActionsLists());
		});

		return line;
	}

	/**
	 * Adds a single line text field
	 */
	private void addText(InlineActionContainer line, IfActionLineModel lineModel) {
		// Writes straight into the model on every change and, unlike the pickers, does not rebuild
		// the rows.
		line.addText(InlineActionContainer.SECTION_MIDDLE, lineModel.getValue(), (newVal) -> {
			lineModel.setValue((String) newVal);
		});
	}

	/**
	 * Add a positional selector with known object as item
	 */
	@SuppressWarnings("unchecked")
	private void addChoice(InlineActionContainer line, IfActionLineModel lineModel) {

		// The value is stored as text in all three branches: the tool's toString, an IntStringPair
		// key as a decimal string, or the choice's toString.
		if (lineModel.getDynamicVar().getChoicesClass() == PhotoshopTool.class) {
			line.addList(InlineActionContainer.SECTION_MIDDLE, PhotoshopTool.class, PhotoshopTool.getToolByName(lineModel.getValue()),
					PhotoshopTool.toolsList, (newValue) -> {
						lineModel.setValue(newValue.toString());
						// refresh us, time to see updated labels
						reCreateLines();
						// update other locations
						PubSub.get().post(new RedrawActionsLists());
					});
		} else {
			if (lineModel.getDynamicVar().getChoicesClass() == IntStringPair.class) {
				ArrayList<IntStringPair> list = new ArrayList<>();

				for (Object obj : lineModel.getDynamicVar().getChoices())
					list.add((IntStringPair) obj);

				// A missing or non-numeric stored value leaves v at 0, which is the key used to
				// preselect an entry.
				int v = 0;

				try {
					v = Integer.parseInt(lineModel.getValue());
				} catch (Exception e) {

				}

				line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(v, list), list, (newValue) -> {
					lineModel.setValue("" + ((IntStringPair) newValue).getKey());

					// refresh us, time to see updated labels
					reCreateLines();

					// update other locations
					PubSub.get().post(new RedrawActionsLists());
				});

			} else {

				// fallback to plain string handling
				ArrayList<String> list = (ArrayList<String>) lineModel.getDynamicVar().getChoices().stream()
						.map(Object::toString).collect(Collectors.toList());

				line.addList(InlineActionContainer.SECTION_MIDDLE, String.class, lineModel.getValue(), list, (newValue) -> {
					lineModel.setValue(newValue.toString());
					// refresh us, time to see updated labels
					reCreateLines();

					// update other locations
					PubSub.get().post(new RedrawActionsLists());
				});
			}
		}

	}

	/**
	 * Returns the pair with the matching key, or the list's first entry when none matches. Every
	 * list built in the constructor is non-empty, so that fallback always has an entry.
	 */
	private IntStringPair getPairFromId(ArrayList<IntStringPair> list, int id) {
		for (IntStringPair pair : list) {
			if (pair.getKey() == id)
				return pair;
		}

		// return the first entry
		return list.get(0);
	}

	private void showComparablesList(DropDownMultiLevel chooser, IfActionLineModel lineModel) {

		// make sure dynamic vars are up to date
		if (Sdk.get().hasDirtyPlugin())
			Sdk.get().updateDynamicVars();

		// The menu itself never edits the line; the listener routes a click to
		// handleSelectedDynamicVar with this row's model and chooser.
		DynamicVar.TagOptionListener listener = new DynamicVar.TagOptionListener() {

			@Override
			public void onClickedOption(DynamicVar value) {
				handleSelectedDynamicVar(value, lineModel, chooser);
			}
		};

		LogicIfContextMenu menu = new LogicIfContextMenu();
		menu.setMaxHeight(500);

		menu.addMainHeader("IF");

		menu.addSubTitle(Messages.getString("VariableMenu.title_internal_states"));
		menu.addSingleItem(DynamicVar.ButtonStateVar, listener);
		menu.addCategory("audio", Messages.getString("Category.audio"), listener, new DynamicVarCriteria(2));
		menu.addCategory("button", Messages.getString("General.button"), listener, new DynamicVarCriteria(2));
		menu.addCategory("datetime", Messages.getString("DateTime.cat_main"), listener, new DynamicVarCriteria(2));
		menu.addCategory("fileflow", Messages.getString("LocalState.menu_item_fileflow"), listener, new DynamicVarCriteria(2));
		menu.addCategory("nav", Messages.getString("ActionCat.nav"), listener, new DynamicVarCriteria(2));
		menu.addCategory("system", Messages.getString("System.cat_main"), listener, new DynamicVarCriteria(2));
		menu.addCategory("utility", Messages.getString("ActionCat.utility"), listener, new DynamicVarCriteria(2));
		menu.addCategory("values", Messages.getString("MainStage.title_global_states"), listener, new DynamicVarCriteria(2));

		menu.addSubTitle(Messages.getString("VariableMenu.title_integrated_services"));
		menu.addCategory("lightroom", Messages.getString("Settings.option.lightroom"), listener, new DynamicVarCriteria(2));
		menu.addCategory("photoshop", Messages.getString("ActionCat.photoshop"), listener, new DynamicVarCriteria(2));
		menu.addCategory("http", Messages.getString("ActionCat.http"), listener, new DynamicVarCriteria(2));
		menu.addCategory("obs", Messages.getString("ActionCat.obs"), listener, new DynamicVarCriteria(2));
		menu.addCategory("hue", Messages.getString("ActionCat.philips_hue"), listener, new DynamicVarCriteria(2));
		menu.addCategory("script", Messages.getString("LocalState.menu_item_scripts"), listener, new DynamicVarCriteria(2));
		menu.addCategory("slobs", Messages.getString("ActionCat.slobs"), listener, new DynamicVarCriteria(2));
		menu.addCategory("timer", Messages.getString("ActionCat.timers"), listener, new DynamicVarCriteria(2));
		menu.addCategory("twitch", Messages.getString("ActionCat.twitch"), listener, new DynamicVarCriteria(2));
		menu.addCategory("xsplit", Messages.getString("ActionCat.xsplit"), listener, new DynamicVarCriteria(2));

		menu.addSubTitle(Messages.getString("VariableMenu.title_plugin_states"));
		menu.addPlugins(listener, new DynamicVarCriteria(2));

		// Places the menu at the mouse pointer, shifted left by the width of the chooser's text
		// field.
		menu.show(chooser.getScene().getWindow(),
				MouseInfo.getPointerInfo().getLocation().x - chooser.getTextFieldPart().getWidth(),
				MouseInfo.getPointerInfo().getLocation().y);
	}

	/**
	 * handles selection from dynamic var chooser
	 */
	private void handleSelectedDynamicVar(DynamicVar value, IfActionLineModel lineModel, DropDownMultiLevel chooser) {
		// Only the variable changes, and the old compare id and value are kept. They may then
		// display as the first comparator label if the id is absent from the new type's list.
		lineModel.setDynamicVar(value);

		// collections only support "contains"
		if (value.getType() == DynamicVar.TYPE_COLLECTION)
			lineModel.setCompareId(4);

		// refresh us, time to see updated labels
		reCreateLines();

		// update other locations
		PubSub.get().post(new RedrawActionsLists());
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers affect serialization,
	 * evaluation and the editor.
	 */
	public ArrayList<IfActionLineModel> getLineModels() {
		return lines;
	}


	public String getPageId() {
		return this.pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public GridLocation getLoc() {
		return this.loc;
	}

	public void setLoc(GridLocation loc) {
		this.loc = loc;
	}

	@Override
	public Node getToolBoxCore() {

		// The toolbox for this action holds only the visibility toggle and, when present, the docs
		// link.
		HBox toolbox = new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();

		return toolbox;
	}

	public boolean changeValueReference(String oldValueName, String newValueName) {
		boolean result = false;

		return result;
	}

	/**
	 * Reports true as soon as any line's model references the value, and false for an empty
	 * action.
	 */
	public boolean hasValueReference(Value value) {
		for(IfActionLineModel m : lines) {
			if(m.hasValueReference(value))
				return true;
		}

		return false;
	}
}
