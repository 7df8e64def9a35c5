/*
 * Names a link target by a type code and an id, optionally with a grid location; without one,
 * location stays at the placeholder GridLocation(-1, -1).
 */
package app.core.objects;

public class DeepLink
{
  /**
   * TYPE_INVALID is the field default, but both constructors overwrite type with their argument.
   */
  public static final int TYPE_INVALID = 0;
  public static final int TYPE_PAGE = 1001;
  public static final int TYPE_BUTTON = 1002;
  public static final int TYPE_EVENT = 1003;
  public static final int TYPE_FLOW = 1004;
  
  private String id = "";
  private int type = TYPE_INVALID;
  private GridLocation location = new GridLocation(-1, -1);
  
  public DeepLink(int type, String id)
  {
    this.type = type;
    this.id = id;
  }
    
  public DeepLink(int type, String id, GridLocation location)
  {
    this.type = type;
    this.id = id;
    this.location = location;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public GridLocation getLocation()
  {
    return location;
  }

  public void setLocation(GridLocation location)
  {
    this.location = location;
  }
}
