/*
 * Describes one firewall rule by its profile, protocol and on/off state, either set directly or
 * parsed from a block of rule text. parse pulls four values out of the text, and the action line
 * can override the enabled flag. toString renders the state as words.
 */
package app.core.objects;

public class FirewallState {
  
  public static final int PROTOCOL_UNKNOWN = 0;
  public static final int PROTOCOL_TCP     = 1;
  public static final int PROTOCOL_UDP     = 2;
  
  public static final int PROFILE_UNKNOWN  = 0;
  public static final int PROFILE_PRIVATE  = 1;
  public static final int PROFILE_PUBLIC   = 2;
  
  /**
   * Stays false for a rule whose action is block, even if the text says the rule is enabled.
   */
  private boolean enabled = false;
  private int protocolType = PROTOCOL_UNKNOWN;
  private int profile      = PROFILE_UNKNOWN;
  
  public FirewallState(int profile, int protocol, boolean state) {
    this.enabled = state;
    this.profile = profile;
    this.protocolType = protocol;
  }

  public FirewallState() {
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getProtocolType() {
    return protocolType;
  }

  public void setProtocolType(int protocolType) {
    this.protocolType = protocolType;
  }

  public int getProfile() {
    return profile;
  }

  public void setProfile(int profile) {
    this.profile = profile;
  }
  
  // Reads the value 10 characters after each key, up to the end of its \r\n-terminated line
  public static FirewallState parse(String sub) {
    // Each key is found by its first case-sensitive occurrence and must be followed by a \r\n line
    // end, or substring throws. For "profiles: public\r\n" the key starts at 0 and the value
    // starts at 10, so it reads "public". Values are compared case-insensitively after trimming.
    FirewallState newState = new FirewallState();
    int locationEnabled = sub.indexOf("enabled");
    int locationEndOfline = sub.indexOf("\r\n", locationEnabled);
    String value = sub.substring( locationEnabled + 10,  locationEndOfline);
    if (value.trim().equalsIgnoreCase("yes")) 
      newState.setEnabled(true);
    
    int locationprofiles = sub.indexOf("profiles");
    locationEndOfline = sub.indexOf("\r\n", locationprofiles);
    value = sub.substring( locationprofiles + 10,  locationEndOfline);
    if (value.trim().equalsIgnoreCase("public")) 
      newState.setProfile(PROFILE_PUBLIC);
    else
    if (value.trim().equalsIgnoreCase("private")) 
      newState.setProfile(PROFILE_PRIVATE);
    else
       newState.setProfile(PROFILE_UNKNOWN);
    
    int locationprotocol = sub.indexOf("protocol");
    locationEndOfline = sub.indexOf("\r\n", locationprotocol);
    value = sub.substring( locationprotocol + 10,  locationEndOfline);
    if (value.trim().equalsIgnoreCase("udp")) 
      newState.setProtocolType(PROTOCOL_UDP);
    else
    if (value.trim().equalsIgnoreCase("tcp")) 
      newState.setProtocolType(PROTOCOL_TCP);
    else
      newState.setProtocolType(PROTOCOL_UNKNOWN);
    
    // Runs after the enabled check, so a block action wins; here the value begins four characters
    // after the six-letter key.
    int locationaction = sub.indexOf("action");
    locationEndOfline = sub.indexOf("\r\n", locationaction);
    value = sub.substring( locationaction + 10,  locationEndOfline);
    if (value.trim().equalsIgnoreCase("block")) 
      newState.setEnabled(false);
    
    return newState;
  }
  
  @Override
  public String toString() {
    // Appends the profile, the protocol and the state in that order, so a public UDP rule that is
    // on reads "Public UDP is Enabled".
    String retVal = "";
    if (this.profile == PROFILE_PRIVATE)
      retVal += "Private ";
    
    if (this.profile == PROFILE_PUBLIC)
      retVal += "Public ";
    
    if (this.profile == PROFILE_UNKNOWN)
      retVal += "Unkown profile ";
    
    if (this.protocolType == PROTOCOL_TCP)
      retVal += "TCP ";
    
    if (this.protocolType == PROTOCOL_UDP)
      retVal += "UDP ";
    
    if (this.protocolType == PROTOCOL_UNKNOWN)
      retVal += "Unkown protocol ";
    
    if (this.enabled)
      retVal += "is Enabled";
    else
      retVal += "is DISABLED ";
    
    return retVal;
  }
  
}
