/*
 * A single-row JavaFX editor for a string that mixes plain text with $-prefixed tags. Each tag is
 * shown as its own view between editable text fields, and a "+" button opens a menu that inserts a
 * new tag. setValue stores the string, and recreateControls parses it with getSegments into
 * alternating text and tag segments, adding one child of line per segment. Edits flow the other
 * way: getTextFromControls joins field text and tag codes back into text, which is passed to the
 * OnChangeListener, and tag edits or removals also rebuild the controls. Shared fields track the
 * last focused field, its caret, and the caret-at-edge counters that drive arrow-key moves between
 * fields.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.TextFieldTagTypeItem;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.Tools;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class TextFieldWithVisualTagsSingleRow extends HBox{

	/**
	 * Holds one child per parsed segment, in text order, so a child's index equals the segment
	 * index captured as currentControlIndex.
	 */
	private HBox line = new HBox();
	private Button btn = new Button("+");
	/**
	 * The full value; getTextFromControls rebuilds it from line after every edit.
	 */
	private String text = "";
    private String color = "";
    private String colorSecond = "";
    /**
     * Darker shade of colorSecond, set by setColor and only read when tag views are built, so
     * setColor should come before setValue for tags to pick it up.
     */
    private String colorTags = "";
    /**
     * Shared by all text fields in the row: it counts how often the caret has been seen at the end
     * of a field, and RIGHT only jumps to the next field once it exceeds 1.
     */
    private int isLastCaretPositionCounter = 0;
    private int isFirstCaretPositionCounter = 0;
    /**
     * Set whenever a field gains or loses focus, so it still names the field the user was in after
     * focus moves to the "+" button; handleTag inserts relative to it.
     */
    private TextField currentTextField = null;
    private int currentPositionInCurrentTextField = 0;
   
	private OnChangeListener listener = null;
	
    public TextFieldWithVisualTagsSingleRow(OnChangeListener listener) {
    	this.listener = listener;
    	
    	// Consuming drag detection in the capture phase means no child ever sees DRAG_DETECTED, so
    	// the selection is driven only by the dragged handler below.
    	line.addEventFilter(MouseEvent.DRAG_DETECTED, e -> e.consume());
         
    	line.setOnMouseDragged(
    			event -> {
    				    setIsDragging(true);
				        // Finds the text field under the pointer and selects from the drag start
				        // to the pointer within that one field; a drag never selects across fields
				        // or tags.
				        for (Node child : line.getChildren()) {
			            if (child instanceof TextField) {
			                TextField textField = (TextField) child;
			                Point2D localPoint = textField.sceneToLocal(event.getSceneX(), event.getSceneY());
			                if (textField.contains(localPoint)) {
			                	textField.requestFocus();
			                    // dragStart is in scene coordinates, recorded by the pressed
			                    // handler, so it is converted into this field's local space before
			                    // estimating its caret.
			                    Point2D dragStartLocal = textField.sceneToLocal(dragStart);
			                    int dragStartCaret = calculateCaretPosition(textField, dragStartLocal.getX());
			                    int currentCaret = calculateCaretPosition(textField, localPoint.getX());
			                    textField.selectRange(dragStartCaret, currentCaret);
			                    break;
			                }
			            }
			        }
			        event.consume();
			    }
			);
    	
    	line.setOnMousePressed(
    			event -> {
		        	dragStart = new Point2D(event.getSceneX(), event.getSceneY());
		        	setIsDragging(false);
    			}
    		);
    	line.setOnMouseEntered(
    			event -> {
    				line.setCursor(Cursor.TEXT);
    			}
    		);
    	line.setOnMouseExited(
    			event -> {
    				line.setCursor(Cursor.DEFAULT);
    			}
    		);
    	line.setOnMouseReleased(
    			event -> {
    				// A plain click on the row, not a drag, puts the caret at the end of the last
    				// text field, which getSegments guarantees exists.
    				if (!isDragging) {
    					for(int i = line.getChildren().size() -1; i >= 0; i--) {
    						if(line.getChildren().get(i) instanceof TextField) {
    							final int indx = i;
        						// drag is not performed => we can set focus
        						Platform.runLater(()->{
        							TextField lastTextField = (TextField)line.getChildren().get(indx);
            						lastTextField.requestFocus();
            						lastTextField.positionCaret(lastTextField.getText().length());
        						});
        						break;
    						}
    					}
        				
    				}
    				setIsDragging(false);
    				event.consume();
    			}
    		);
    	line.setMinWidth(50);
    	getChildren().add(line);	           
    	btn.setOnAction(
    			event ->{
    				handleTag();
    			}
    		);
    	getChildren().add(btn);
        
        JavaFXUtils.setNodeExactHeight(this, 27);
    }
    
    /**
     * Set on every drag event and cleared on press and release, so it only tells the release
     * handler whether this gesture moved.
     */
    private boolean isDragging = false;
    private Point2D dragStart = null;
    
    private void setIsDragging(boolean isDragging) {
    	this.isDragging = isDragging;
    }
    
    /**
     * Estimates the caret by assuming evenly wide characters: for width 100, 10 characters and x
     * 35 it gives (35/100)*10 = 3.5, truncated to 3, clamped to 0..length.
     */
    private int calculateCaretPosition(TextField textField, double localX) {
        int textLength = textField.getText().length();
        return Math.max(0, Math.min(textLength, (int) ((localX / textField.getWidth()) * textLength)));
    }

    /**
     * Replaces the whole value and rebuilds every control; the listener is not called here.
     */
    public void setValue(String newValue) {
   		text = newValue;
   		recreateControls();
    }
     
    private int currentCursorPosition = -1;
    
    /**
     * Rebuilds line from text, discarding all existing children, so any focus or selection in old
     * fields is lost.
     */
    private void recreateControls() {
    	line.getChildren().clear();
    	currentTextField = null;
    	currentPositionInCurrentTextField = 0;
    	if(text == null){
    		text = "";
    	}
    	int characterCount = 0;
    	ArrayList<TextFieldTagTypeItem> rawElements = getSegments();
		int cnt = 0;
		
		
		for(TextFieldTagTypeItem item : rawElements){
			// Index of this segment, which equals the child index in line because each segment
			// adds exactly one child.
			final int currentControlIndex = cnt;
			characterCount  = characterCount + item.getText().length();
			
			switch(item.getType()){
				case TYPE_TAG_WITH_JSON_SELECTOR:
					DynamicVarTagWithJsonSelectorView tagWithJsonSelector = new DynamicVarTagWithJsonSelectorView(item, 0, new DynamicVarTagWithJsonSelectorView.Listener(){
					
					@Override
					public void onValueChanged(DynamicVarTagWithJsonSelectorView tagView, Object newValue) {
						// Text and controls are rebuilt together after a tag's value changes, so
						// the new tag code is parsed again into fresh views.
						currentCursorPosition = getTagStartInTextLocation(null, null, tagView);
						text = getTextFromControls();
	            		if(listener != null){
	            			listener.onValueChanged(text);
	            		}
	            		recreateControls();
					}
					
					

					@Override
					public void onRemoveClicked(DynamicVarTagWithJsonSelectorView tagView) {
						// The removal is deferred so it runs after the tag view's own click
						// handling. The view is taken out of line before getTextFromControls so
						// its code is dropped from text.
						Platform.runLater(()->{
							currentCursorPosition = getTagStartInTextLocation(null, null, tagView);
	    					line.getChildren().remove(tagView);
	    					text = getTextFromControls();
	    	        		if(listener != null){
	    	        			listener.onValueChanged(text);
	    	        		}
	    	        		recreateControls();
	    				});                				
					}
				}, colorTags, color, line);
					line.getChildren().add(tagWithJsonSelector);
				break;
				case TYPE_TAG_WITH_CONTROLS:
					DynamicVarTagWithControlsView tagWithControls = new DynamicVarTagWithControlsView(item, 0, new DynamicVarTagWithControlsView.Listener(){						
						@Override
						public void onValueChanged(DynamicVarTagWithControlsView tagView, Object newValue) {
							currentCursorPosition = getTagStartInTextLocation(null, tagView, null);
							text = getTextFromControls();
		            		if(listener != null){
		            			listener.onValueChanged(text);
		            		}
		            		recreateControls();
						}

						@Override
						public void onRemoveClicked(DynamicVarTagWithControlsView tagView) {
							Platform.runLater(()->{
								currentCursorPosition = getTagStartInTextLocation(null, tagView, null);
		    					line.getChildren().remove(tagView);
		    					text = getTextFromControls();
		    	        		if(listener != null){
		    	        			listener.onValueChanged(text);
		    	        		}
		    	        		recreateControls();
		    				});                				
						}
					}, colorTags);
	    			line.getChildren().add(tagWithControls);
				break;
				case TYPE_TAG:
	    			DynamicVarTagView part = new DynamicVarTagView(item.getText(), 0, tagView->{
    					Platform.runLater(()->{
    						currentCursorPosition = getTagStartInTextLocation(tagView, null, null);
        					line.getChildren().remove(tagView);
        					text = getTextFromControls();
        	        		if(listener != null){
        	        			listener.onValueChanged(text);
        	        		}
        	        		recreateControls();
        				});                				
                	}, colorTags);
	    			line.getChildren().add(part);
	    		break;
		    	case TYPE_TEXT:
		    		final TextField tf = new TextField();
		    		
	        		tf.setFont(new Font("Roboto", 13));
	    	        tf.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
	    	        tf.setPadding(new Insets(3, 0, 0, 0));
	    	        tf.setText(item.getText());	    	        
	    	        // Fires on both focus gain and loss. When the "+" button takes focus, this
	    	        // records the field being left and its caret, which handleTag later uses as
	    	        // the insertion point.
	    	        tf.focusedProperty().addListener((obs, oldVal, newVal)->{
	    	        	currentTextField = tf;
	    	        	currentPositionInCurrentTextField = tf.getCaretPosition();
	    	        });
	    	        tf.textProperty().addListener((obs, oldVal, newVal)->{
	    	        	System.out.println("Textfield changed");
	    	        	// A change that differs only in letter case is passed on too. Typed text
	    	        	// is not re-parsed here, so a typed tag stays plain text until the
	    	        	// controls are rebuilt.
	    	        	if(oldVal == null || !oldVal.equals(newVal)){
		    	        	text = getTextFromControls();
		    	        	// Resizes the field to its new content so the row grows or shrinks as
		    	        	// the user types.
		    	        	fit(tf, 5);
		            		if(listener != null){
		            			listener.onValueChanged(text);
		            		}
		            		if(newVal.contains("$")) {
		    	            	
		    	            }
	    	        	}
	    	        });
	    	        tf.setOnKeyPressed(event -> {
	    	            if (event.getCode() == KeyCode.RIGHT) {
	    	            	// With the caret at the end, the first RIGHT press only raises the
	    	            	// counter to 2 and a further press moves to the next field, so the
	    	            	// caret must rest at the edge before jumping.
	    	            	if(isLastCaretPositionCounter > 1) {
		    	            	focusNextTextField(currentControlIndex);
	    	            	}
	    	            	else if(isLastCaretPositionCounter > 0) {
	    	            		isLastCaretPositionCounter = isLastCaretPositionCounter + 1;
	    	            	}
	    	            	
	    	            } else if (event.getCode() == KeyCode.LEFT) {
	    	            	if(isFirstCaretPositionCounter > 1) {
		    	            	focusPreviousTextField(currentControlIndex);
	    	            	}
	    	            	else if(isFirstCaretPositionCounter > 0) {
	    	            		isFirstCaretPositionCounter = isFirstCaretPositionCounter + 1;
	    	            	}
	    	            } else if (event.getCode() == KeyCode.ENTER) {	    	            	
	    	            	// Consumed so ENTER does not reach handlers further up.
	    	            	event.consume();
	    	            }
	    	        });
	    	        tf.setOnMouseClicked(event -> {
        	        	System.out.println("Clicked textfield");
	    	        	if(tf.getCaretPosition() == tf.getText().length()) {
	    	        		isLastCaretPositionCounter++;
	    	        	}
	    	        	if(tf.getCaretPosition() == 0) {
	    	        		isFirstCaretPositionCounter++;
	    	        	}
	    	        });
	    	        // Keeps the edge counters in step with caret moves: reaching the end or start
	    	        // increments them, and any other position resets them to 0.
	    	        tf.caretPositionProperty().addListener((obs, oldPosition, newPosition) -> {
	    	        	if(tf.getCaretPosition() == tf.getText().length()) {
	    	        		isLastCaretPositionCounter++;
	    	        	}
	    	        	else {
	    	        		isLastCaretPositionCounter = 0;
	    	        	}
	    	        	if(tf.getCaretPosition() == 0) {
	    	        		isFirstCaretPositionCounter++;
	    	        	}
	    	        	else {
	    	        		isFirstCaretPositionCounter = 0;
	    	        	}
	    	        });
	    	        fit(tf, 5);
	    	        line.getChildren().add(tf);    	        
		    	break;
			}
	    	
			cnt++;
		}
	}

    /**
     * Returns the character offset in the joined text where the given tag's code begins, summing
     * field lengths and earlier tag codes. Callers pass exactly one non-null view; if it is not in
     * line, the full text length is returned.
     */
    private int getTagStartInTextLocation(DynamicVarTagView tagView, DynamicVarTagWithControlsView tagViewControls, DynamicVarTagWithJsonSelectorView tagViewJsonSelector) {
		int result = 0;
		for (Node n : line.getChildren()) {
			if(n instanceof TextField) {
				result = result + ((TextField)n).getText().length();
			}
			else if(n instanceof DynamicVarTagWithControlsView) {
				if(tagViewControls != null && n.equals(tagViewControls)) {
					return result;
				}
				result = result + ((DynamicVarTagWithControlsView)n).getCode().length();
			}
			else if(n instanceof DynamicVarTagWithJsonSelectorView) {
				if(tagViewJsonSelector != null && n.equals(tagViewJsonSelector)) {
					return result;
				}
				result = result + ((DynamicVarTagWithJsonSelectorView)n).getCode().length();
			}
			else if(n instanceof DynamicVarTagView) {
				if(tagView != null && n.equals(tagView)) {
					return result;
				}
				result = result + ((DynamicVarTagView)n).getCode().length();
			}
		}
		return result;
	}

	/**
	 * Concatenates field text and tag codes in child order. This is the inverse of getSegments, so
	 * it reproduces text as long as tag codes match the parsed substrings.
	 */
	private String getTextFromControls() {
		String output = "";
		for (Node n : line.getChildren()) {
			if(n instanceof TextField) {
				output = output + ((TextField)n).getText();
			}
			else if(n instanceof DynamicVarTagView) {
				output = output + ((DynamicVarTagView)n).getCode();
			}
			else if(n instanceof DynamicVarTagWithControlsView) {
				output = output + ((DynamicVarTagWithControlsView)n).getCode();
			}
			else if(n instanceof DynamicVarTagWithJsonSelectorView) {
				output = output + ((DynamicVarTagWithJsonSelectorView)n).getCode();
			}
		}
		return output;
	}

	/**
	 * Scans down from the end for the nearest text field before index, focuses it with the caret
	 * at its end and bumps the end counter.
	 */
	private void focusPreviousTextField(int index) {
		for(int i = line.getChildren().size(); i >= 0; i--) {
			if(i < index) {
				Node n = line.getChildren().get(i);
				if(n instanceof TextField) {
					Platform.runLater(()->{
						((TextField)n).requestFocus();
						((TextField)n).positionCaret(((TextField)n).getLength());
						isLastCaretPositionCounter++;
					});
					break;
				}
			}
		}
	}

	/**
	 * Focuses the first text field after index with the caret at 0; both the focus and the counter
	 * update are deferred until the current key event is done.
	 */
	private void focusNextTextField(int index) {
		int cnt = 0;
		for (Node n : line.getChildren()) {
			if(cnt > index && n instanceof TextField) {
				Platform.runLater(()->{
					((TextField)n).requestFocus();
					((TextField)n).positionCaret(0);
					isFirstCaretPositionCounter++;
				});
				break;
			}
			cnt++;
		}
	}

	private TextField getLastTextField() {
		TextField result = null;
		for (Node n : line.getChildren()) {
			if(n instanceof TextField) {
				result = (TextField)n;
			}
		}
		return result;
	}

	/**
	 * Opens the tag menu at the pointer. On selection it splices the chosen code into the joined
	 * text at the recorded caret, rebuilds the controls and reports the new value.
	 */
	private void handleTag(){
    	@SuppressWarnings("unchecked")
		ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
		
    	ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, value->{
			Platform.runLater(()->{
				// We need to know where to insert the new tag...				
				String currentText = getTextFromControls();				
				// Start of the current field plus its saved caret. For "Hi ", tag "$local{x}" and
				// field " there" with caret 3 in the last field, this is 3 + 9 + 3 = 15.
				int position = getCurrentCursorPosition() + currentPositionInCurrentTextField;
				
				
				text = currentText.substring(0, position) + value.getCode() + currentText.substring(position);
				// Reset because the recorded field is discarded by the rebuild, and an old caret
				// must not offset the next insertion.
				currentPositionInCurrentTextField = 0;
				recreateControls();
				// Re-read from the rebuilt controls so text matches what getSegments produced from
				// the spliced string.
				text = getTextFromControls();
        		if(listener != null){
        			listener.onValueChanged(text);
        		}
			});
		}, true);
      
		popup.show(btn.getScene().getWindow(), MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
   }
    
   /**
    * Returns the offset where the focused text field starts, or the last recorded one. If neither
    * is in line, it returns the full length, so an insertion goes at the end.
    */
   private int getCurrentCursorPosition() {
   		int position = 0;
   		for(Node n : line.getChildren()) {
   			if(n instanceof TextField) {
   				if(((TextField)n).isFocused() || currentTextField == (TextField)n) {
   					return position;
   				}
   				position = position + ((TextField)n).getLength(); 
   			}
   			else if(n instanceof DynamicVarTagView) {
   				position = position + ((DynamicVarTagView)n).getCode().length();
   			}
   			else if(n instanceof DynamicVarTagWithControlsView) {
   				position = position + ((DynamicVarTagWithControlsView)n).getCode().length();
   			}
   			else if(n instanceof DynamicVarTagWithJsonSelectorView) {
   				position = position + ((DynamicVarTagWithJsonSelectorView)n).getCode().length();
   			}
   		}
   		return position;
   }
   
   /**
    * Returns the index of the earliest recognised tag start in tmpText, or -1 if there is none.
    * 99999999 stands for "not found".
    */
   private static int getNextValidTag(String tmpText) {
	   // Tag can be local, local2, ${...}, AudioOutVolume, AudioOutMute, AudioInVolume, AudioInMute, DateTimeCustom or a dynamic var
	   int closestTagDistance = 99999999;
	   
	   if(tmpText.indexOf("$local{") > -1 && tmpText.indexOf("$local{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$local{");
	   }
	   if(tmpText.indexOf("$local2{") > -1 && tmpText.indexOf("}}", tmpText.indexOf("$local2{")) > -1 && tmpText.indexOf("$local2{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$local2{");
	   }
	   if(tmpText.indexOf("${") > -1 && tmpText.indexOf("${") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("${");
	   }
	   if(tmpText.indexOf("$AudioOutVolume{") > -1 && tmpText.indexOf("$AudioOutVolume{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$AudioOutVolume{");
	   }
	   if(tmpText.indexOf("$AudioOutMute{") > -1 && tmpText.indexOf("$AudioOutMute{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$AudioOutMute{");
	   }
	   if(tmpText.indexOf("$AudioInVolume{") > -1 && tmpText.indexOf("$AudioInVolume{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$AudioInVolume{");
	   }
	   if(tmpText.indexOf("$AudioInMute{") > -1 && tmpText.indexOf("$AudioInMute{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$AudioInMute{");
	   }
	   if(tmpText.indexOf("$DateTimeCustom{") > -1 && tmpText.indexOf("$DateTimeCustom{") < closestTagDistance) {
		   closestTagDistance = tmpText.indexOf("$DateTimeCustom{");
	   }
	   // A bare $ counts only if it is earlier than every prefixed tag found, and only the first $
	   // in the text is checked.
	   if(tmpText.indexOf("$") > -1 && tmpText.indexOf("$") < closestTagDistance) {
		   // In order to check if we really got a valid var, we look for the first space that comes after the $ and 
		   // check with the dynamic var manager if the part in between (or a shorter prefix of it) is a known var
		   int start = tmpText.indexOf("$");
		   if(start != -1) {
			   int eind = tmpText.indexOf(" ", start);
			   if(eind == -1) {
				   // If there's no space following, then take the end of the text
				   eind = tmpText.length();
			   }
			   if(eind > start) {
				   String value = tmpText.substring(start, eind);
				   DynamicVar var = DynamicVarManager.get().getDynamicVarByCode(value.trim());
				   if(var == null) {
					   String sub = value;
						// Drops one trailing character at a time and looks the rest up again. The
						// last lookup is on three characters, e.g. "$Tem" and then "$Te", before
						// giving up.
						while(var == null ){
							sub = sub.substring(0, sub.length() - 1);
							var = DynamicVarManager.get().getDynamicVarByCode(sub.trim());
							if(sub.length() < 4){
								break;
							}
						}
						if(var != null) {
							closestTagDistance = tmpText.indexOf("$");
						}
				   }
				   else {
					   closestTagDistance = tmpText.indexOf("$");
				   }
			   }
		   }		   
	   }	   
		   
	   
	   if(closestTagDistance > 99999998) {
		   return -1;
	   }
	   return closestTagDistance;
   }
   
   /**
    * Splits text into typed segments. Each tag is preceded by a text segment, which may be empty,
    * and the list always ends with a text segment. So text fields and tags alternate, with a field
    * at each end. "Hi $local{x} there" gives TEXT "Hi ", TAG "$local{x}", TEXT " there".
    */
   private ArrayList<TextFieldTagTypeItem> getSegments(){
	   return getSegments(text);
   }

   /**
    * The same split for any text; the multi-row field splits each of its lines with it.
    */
   static ArrayList<TextFieldTagTypeItem> getSegments(String text){
	   ArrayList<TextFieldTagTypeItem> result = new ArrayList<>();
	   String tmpText = text;
	   
		int locNextSpace = -1;
		int locTagStart2 = 0;
		boolean isLastPart = false;
		int offset = 0;
		
		// Every branch shortens tmpText or empties it, so the loop ends once no $ is left. offset
		// is always 0.
		while((locTagStart2 = tmpText.indexOf("$", offset)) > -1){
			int startLoc = getNextValidTag(tmpText);
			// The remaining $ signs start no known tag, so the rest becomes one text segment and
			// emptying tmpText ends the loop.
			if(startLoc == -1) {
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, tmpText));
				locTagStart2 = 0;
				tmpText = "";
				continue;
			}
			if(startLoc > 0) {
				// The text before the tag is plain text
				String normalText = tmpText.substring(0, startLoc);
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, normalText));
				
				tmpText = tmpText.substring(startLoc);
				
			}
			else {
				// Keeps an empty text field between a tag and a tag that follows it directly, so
				// the caret has somewhere to go between them.
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, ""));
			}
			String value = "";
			// $local{ is tested before ${ and $local2{. The check order matters only where one
			// prefix starts another, and "$local2{" does not start with "$local{".
			if(tmpText.startsWith("$local{")) {
				value = getTagFromStart(tmpText, "$local{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("${")) {
				value = getTagFromStart(tmpText, "${", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$AudioOutVolume{")) {
				value = getTagFromStart(tmpText, "$AudioOutVolume{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$AudioOutMute{")) {
				value = getTagFromStart(tmpText, "$AudioOutMute{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$AudioInVolume{")) {
				value = getTagFromStart(tmpText, "$AudioInVolume{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$AudioInMute{")) {
				value = getTagFromStart(tmpText, "$AudioInMute{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG,value));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$local2{") && tmpText.indexOf("}}") > -1) {
				// getTagFromStart keeps only the first brace of "}}", so one brace is added back.
				// For "$local2{a{b}}" it returns "$local2{a{b}", which becomes "$local2{a{b}}".
				value = getTagFromStart(tmpText, "$local2{", "}}") + "}";
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG_WITH_JSON_SELECTOR, value, TextFieldTagTypeItem.TextFieldTagControlType.TYPE_TEXT_FIELD));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else if(tmpText.startsWith("$DateTimeCustom{")) {
				value = getTagFromStart(tmpText, "$DateTimeCustom{", "}");
				result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG_WITH_CONTROLS, value, "$DateTimeCustom{", "}", TextFieldTagTypeItem.TextFieldTagControlType.TYPE_TEXT_FIELD));
				offset = 0;
				tmpText = tmpText.substring(value.length());
			}	
			else {
				// Normal var in form $<Normal var code>
				// Take the part from the $ up to and including the next space or $
				
				value = getTagFromStart(tmpText, "$", " ", "$");
				
				// No space or $ after the code means the value runs to the end of tmpText.
				if(value.length() == tmpText.length()) {
					isLastPart = true;
				}
				
				DynamicVar var = DynamicVarManager.get().getDynamicVarByCode(value.trim());				
				if(var != null){
					result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, value.trim()));	
					if(isLastPart) {
						tmpText = "";
						isLastPart = false;
					}
					else {
						// value includes its terminating space or $, so one character less is
						// consumed. For "$Foo bar" the tag is "$Foo" and " bar" remains.
						tmpText = tmpText.substring(value.length() - 1);
					}
				}
				else {
					// Shorten the value until it matches a known var
					String sub = value;
					// The same shortening as in getNextValidTag, used to split codes that run
					// straight into other characters.
					while(var == null ){
						sub = sub.substring(0, sub.length() - 1);
						var = DynamicVarManager.get().getDynamicVarByCode(sub.trim());
						if(var != null) {
							isLastPart = false;
						}
						if(sub.length() < 4){
							break;
						}
					}
					
					if(var != null) {
						result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TAG, sub.trim()));	
						if(isLastPart) {
							tmpText = "";
							isLastPart = false;
						}
						else {
							tmpText = tmpText.substring(sub.length());
						}
					}
					else {
						// No prefix matched a known var, so parsing moves past this $.
						tmpText = tmpText.substring(1);
					}
				}
				offset = 0;		
			}
		}
		// Guarantees the row starts with an editable field even if the first segment is a tag.
		if(result.size() > 0) {
			if(result.get(0).getType() != TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT) {
				result.add(0, new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, ""));
			}
		}
		// Adds whatever follows the last tag, possibly empty, as the final text segment.
		result.add(new TextFieldTagTypeItem(TextFieldTagTypeItem.TextFieldTagType.TYPE_TEXT, tmpText));
	   return result;
   }
   
	/**
	 * Returns text up to and including the first character of the nearest postfix. The search
	 * starts at index 1 so a "$" postfix never matches the tag's own leading $. If no postfix is
	 * found, the whole text is returned.
	 */
	private static String getTagFromStart(String text, String prefix, String... postfix) {
		int locTagEnd = 9999999;
		for(String postfixToken : postfix) {
			int tempEnd = text.indexOf(postfixToken, 1);
			if(tempEnd < locTagEnd && tempEnd > 0) {
				locTagEnd = tempEnd; 
			}	
		}
		if(locTagEnd < 0 || locTagEnd > 9999998) {
			// NO ending tag found => everything until the end is the value...
			return text;
		}
		return text.substring(0, locTagEnd + 1);
	}
	
	
	/**
	 * Pins the field to its content width: the measured text width plus left and right padding
	 * plus 1, but at least minimumWidth. An empty field gets max(1, 5) = 5 when minimumWidth is 5.
	 */
	public void fit(TextField textfield, int minimumWidth) {
		Text text = new Text(textfield.getText());
		text.setFont(textfield.getFont()); // Set the same font, so the size is the same
		double width = text.getLayoutBounds().getWidth() // This big is the Text in the TextField
		    + textfield.getPadding().getLeft() + textfield.getPadding().getRight(); // Add the padding of the TextField
		width = width + 1;
		width = Math.max(width, minimumWidth); // Set a minimum width
		
		textfield.setPrefWidth(width); // Set the width
		textfield.setMinWidth(width); // Set the width
		textfield.setMaxWidth(width); // Set the width
		
		
		textfield.positionCaret(textfield.getCaretPosition());
	}

	public static interface OnChangeListener{
		public void onValueChanged(String value);
	}
	
	/**
	 * colorSecond must be a string Color.web accepts. Tag colours reach only tag views built after
	 * this call.
	 */
	public void setColor(String colorSecond, String color) {
		this.colorSecond = colorSecond;
        this.color = color;	
        this.colorTags = ColorUtil.JfxColorToHex(Color.web(colorSecond).darker());
        updateStyle();
        
	}

	private void updateStyle() {
		this.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 5px; ");
        this.setPadding(new Insets(0, 0, 0, 8));
        line.setPadding(new Insets(3, 8, 3, 0));
        btn.setStyle(  "-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +

                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 5 5 0;" +
                "-fx-text-fill: #ffffff;");

	}

	public String getText(){
		return text;
	}

	/**
	 * Restyles like updateStyle but with a caller-given button height.
	 */
	public void update(int textHeight, int buttonHeight) {
		this.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 5px; ");
        this.setPadding(new Insets(0, 0, 0, 8));
        line.setPadding(new Insets(3, 8, 3, 0));

        btn.setStyle(  "-fx-background-color: " + colorSecond + ";" +
                "\t-fx-pref-height: " + buttonHeight + "px;" +
                "\t-fx-min-height: " + buttonHeight + "px;" +
                "\t-fx-max-height: " + buttonHeight + "px;" +
                "\t-fx-pref-width: 26px;" +
                "\t-fx-min-width: 26px;" +
                "-fx-font-size: 16;" +
                "-fx-padding: 0 0 0 0;" +

                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white " + color + ";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 5 5 0;" +
                "-fx-text-fill: #ffffff;");
	}
   
   
}
