/*
 * Carries the same level, error code, stick-to-top flag and level types as an action list item,
 * but with no action attached. Its level-type list is owned here and only refilled, never
 * replaced.
 */
package app.core.objects;

import java.util.ArrayList;

public class ActionListItemInfo
{
  private int level = 0;
  private int errorCode = 0;
  private boolean stickToTop = false;
  private ArrayList<Integer> levelTypes = new ArrayList<Integer>();
  
  public ActionListItemInfo()
  {
    
  }
  
  public ActionListItemInfo(int level, int errorCode, boolean stickToTop)
  {
    this.level = level;
    this.errorCode = errorCode;
    this.stickToTop = stickToTop;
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
  
  /**
   * Clears the existing list and adds each value, so a list obtained earlier from getLevelTypes
   * sees the new contents. A null argument throws only after the list has already been emptied.
   */
  public void copyLevelTypes(ArrayList<Integer> newTypes)
  {
    this.levelTypes.clear();
    for(Integer val : newTypes)
    {
      levelTypes.add(val);
    }    
  }
  
  public ArrayList<Integer> getLevelTypes()
  {
    return levelTypes;
  }
}
