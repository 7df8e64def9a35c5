/*
 * Pairs a BaseAction with a nesting level, an error code, a stick-to-top flag and a list of level
 * type numbers. isValid and getInvalidMessage check the item's own error code first and only then
 * defer to the action's own checks.
 */
package app.core.objects;

import app.core.api.actions.BaseAction;

import java.util.ArrayList;

public class ActionListItem
{
  private BaseAction action; 
  private int level;
  /**
   * Zero by default. Only a positive code marks the item itself as invalid, so zero and negative
   * codes leave the verdict to the action.
   */
  private int errorCode = 0;
  private boolean stickToTop = false;
  private ArrayList<Integer> levelTypes = new ArrayList<Integer>();
  
  public ActionListItem(BaseAction action, int level)
  {
    this.action = action;
    this.level = level;
  }
  
  public ActionListItem(BaseAction action, int level, boolean stickToTop, ArrayList<Integer> levelTypes)
  {
    this.action = action;
    this.level = level;
    this.stickToTop = stickToTop;
    // Stores the caller's list itself, so later changes on either side show up in both.
    this.levelTypes = levelTypes;
  }

  public BaseAction getAction()
  {
    return action;
  }

  public void setAction(BaseAction action)
  {
    this.action = action;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public int getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(int errorCode)
  {
    this.errorCode = errorCode;
  }

  public boolean isStickToTop()
  {
    return stickToTop;
  }

  public void setStickToTop(boolean stickToTop)
  {
    this.stickToTop = stickToTop;
  }
  
  public boolean isValid()
  {
    if(errorCode > 0)
      return false;
    
    return action.isValid();
  }
  
  public String getInvalidMessage()
  {
    // Code 1 gives an empty message; every other code, including 0, returns the action's message.
    switch(errorCode)
    {
      case 1:
        return "";
        
      default:
        return action.getInvalidMessage();
    }    
  }
  
  public ArrayList<Integer> getLevelTypes()
  {
    return levelTypes;
  }
}
