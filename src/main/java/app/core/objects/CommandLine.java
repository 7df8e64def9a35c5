package app.core.objects;

import app.core.logging.Logger;

import java.util.ArrayList;

/**
 * Splits a command string into parts at spaces, keeping quoted, braced and parenthesised runs
 * together and stripping double quotes. Separately added prefix commands are then joined in front
 * of those parts. parse appends to parts without clearing it, so each call adds to what earlier
 * calls found. Prefixes can be added before or after parsing, and both getFullExecutionString and
 * getFullCommandsArray put prefixes first.
 */
public class CommandLine
{
  private static final String TAG = "Command Line Parser";
  
  private ArrayList<String> parts = new ArrayList<String>();
  private ArrayList<String> prefixes = new ArrayList<String>();
  
 /**
  * Returns whichever of space, double quote, opening brace or opening parenthesis occurs first in
  * text, or an empty string when none occurs. 99999999 only serves as a start value larger than
  * any index found.
  */
 final private String getFirstSplitter(String text)
  {
    String firstSplitter = "";
    int first = 99999999;
    
    int firstSpace = text.indexOf(" ");
    if(firstSpace > -1)
    {
      firstSplitter = " ";
      first = firstSpace;
    }
    
    int firstQuote = text.indexOf("\"");
    if((firstQuote > -1) && (firstQuote < first))
    {
      firstSplitter = "\"";
      first = firstQuote;
    }
      
    int firstBracket = text.indexOf("{");
    if((firstBracket > -1) && (firstBracket < first))
    {
      firstSplitter = "{";
      first = firstBracket; 
    }
    
    int firstHaakje = text.indexOf("(");
    if((firstHaakje > -1) && (firstHaakje < first))
    {
      firstSplitter = "(";
      first = firstHaakje; 
    }
    
    return firstSplitter;
  }
  
  public void parse(String origin)
  {
    // The leading space makes the scan start on a splitter. Example: run "a b" becomes the parts
    // run and a b. The first cut ends at the space after run. The quote before a pushes the second
    // cut past the closing quote. The lone closing quote left over is blank once quotes are
    // removed.
    String leftOver = " " + origin.trim();
    
    String currentSplitter = getFirstSplitter(leftOver);
    while(!currentSplitter.isEmpty())
    {
      int start = leftOver.indexOf(currentSplitter);
      int next = leftOver.indexOf(currentSplitter, start+1);
      boolean requireSmartCheck = true;
      int offset = 0;
      // Each pass finds the earliest opening brace, parenthesis or quote at or after offset. If it
      // opens before the tentative end, the end moves to the next splitter after its closer and
      // scanning resumes past the closer. The loop stops when no opener lies before the end, when
      // the opener has no closer, or when no splitter follows the closer; in that last case the
      // cut ends at the closer, or just after it for braces and parentheses.
      while(requireSmartCheck)
      {
        int nextBracket = leftOver.indexOf("{", offset);
        int nextHaakje = leftOver.indexOf("(", offset);
        int nextQoute = leftOver.indexOf("\"", offset);
        
        if((nextBracket == -1) && (nextHaakje == -1) && (nextQoute == -1))
        {
          requireSmartCheck = false;
          continue;
        }
        
        if(isLowest(nextBracket, nextHaakje, nextQoute))
        {
          if((nextBracket > -1) && (nextBracket < next))
          {
            int secondBracket = leftOver.indexOf("}", nextBracket+1);
            if(secondBracket > -1)
            {
              next = leftOver.indexOf(currentSplitter, secondBracket);
              if(next < 0)
              {
                requireSmartCheck = false;
                next = secondBracket + 1;
              }
              else
              {
                offset = secondBracket+1;
                requireSmartCheck = true;
              }
            }
            else
            {
              requireSmartCheck = false;
            }
          }
          else
          {
            requireSmartCheck = false;
          }
        }
        
        if(isLowest(nextHaakje, nextQoute, nextBracket))
        {
          if((nextHaakje > -1) && (nextHaakje < next))
          {
            int secondHaakje = leftOver.indexOf(")", nextHaakje+1);
            if(secondHaakje > -1)
            {
              next = leftOver.indexOf(currentSplitter, secondHaakje);
              if(next < 0)
              {
                requireSmartCheck = false;
                next = secondHaakje + 1;
              }
              else
              {
                offset = secondHaakje+1;
                requireSmartCheck = true;
              }
            }
            else
            {
              requireSmartCheck = false;
            }
          }
          else
          {
            requireSmartCheck = false;
          }
        }
        
        if(isLowest(nextQoute, nextHaakje, nextBracket))
        {
          if(nextQoute < next)
          {
            int secondQoute = leftOver.indexOf("\"", nextQoute+1);
            if(secondQoute > -1)
            {
              next = leftOver.indexOf(currentSplitter, secondQoute);
              if(next < 0)
              {
                requireSmartCheck = false;
                next = secondQoute;
              }
              else
              {
                offset = secondQoute+1;
                requireSmartCheck = true;
              }
            }
            else
            {
              requireSmartCheck = false;
            }
          }
          else
          {
            requireSmartCheck = false;
          }
        }
      }
      
      if(next > start)
      {
        // Quotes are stripped from every part, so they only group text, and parts that are blank
        // after trimming are dropped.
        String part = leftOver.substring(start, next).trim().replace("\"", "");
        if(!part.isBlank())
          parts.add(part);
        leftOver = leftOver.substring(next);
        currentSplitter = getFirstSplitter(leftOver); 
      }
      else
      {
        // No later splitter: stop cutting and let the remainder become the final part below.
        currentSplitter = "";
      }
    }
    
    if(!leftOver.isBlank())
    {
      String part = leftOver.trim().replace("\"", "");
      if(!part.isBlank())
        parts.add(part);
    }
    
  }
  
  /**
   * True when value is a found index and neither other index is smaller; an index of 0 in the
   * other two is not treated as smaller.
   */
  private boolean isLowest(int value, int other, int third)
  {
    if(value < 0)
      return false;
    
    if((other > 0) && (other < value))
      return false;
    
    if((third > 0) && (third < value))
      return false;
    
    return true;
  }
  
  public void debugOutput()
  {
    Logger.get().log("CommandLine", "*** DEBUG OUTPUT COMMANDLINE ");
    Logger.get().log("CommandLine", "Prefixes: ");
    for(String part : prefixes)
    {
      Logger.get().log("CommandLine", part);
    }
    
    Logger.get().log("CommandLine", "Command line:");
    for(String part : parts)
    {
      Logger.get().log("CommandLine", part);
    }
    
  }
  
  /**
   * Each part is trimmed and joined with single spaces, so a part like a b, unquoted by parse,
   * comes out without its quotes.
   */
  public String getFullExecutionString()
  {
    String output = "";
    
    for(String part : prefixes)
    {
      output += " " + part.trim();
    }
    
    for(String part : parts)
    {
      output += " " + part.trim();
    }
    
    return output.trim();
  }
    
  public void addPrefixCommands(String... vals)
  {
    for(String val : vals)
    {
      prefixes.add(val);
    }    
  }
  
  public String[] getFullCommandsArray()
  {
    ArrayList<String> result = new ArrayList<String>();
    result.addAll(prefixes);
    result.addAll(parts);
    
    int size = result.size();
    String[] resultArray = new String[size];
    int counter = 0;
    for(String val : result)
    {
      resultArray[counter] = val;
      counter = counter + 1;
    }
    
    return resultArray;
  }
}
