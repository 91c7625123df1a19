/*
 * Static string helpers that split display names, shorten text for display and extract phone
 * numbers.
 */
package com.pelvitec.Z7.common.contact;

public class PingStrings
{
  public static String[] splitNameAndAddress( String displayName)
  {
    String[] result = new String[2];
    if(displayName != null)
    {
      int indexOfLAngle = displayName.lastIndexOf("<");
      int indexOfRAngle = displayName.lastIndexOf(">");
      
      if(indexOfLAngle > -1 && indexOfRAngle > indexOfLAngle)
      {
        result[0] = displayName.substring(0, indexOfLAngle);
        result[1] = displayName.substring(indexOfLAngle + 1, indexOfRAngle);
      }
      else
      {
        result[0] = displayName;
        if(displayName.contains("@"))
        {
          result[1] = displayName;
        }
      }
    }
    return result;
  }
  
  
  public static String sanitizeForDisplay(String a_source)
  {
    if(a_source == null || a_source.trim().length() == 0)
      return "";

    String source = a_source;
    // Text is cut to its first 50 characters before line breaks become spaces.
    if(a_source.length() > 50)
      source = a_source.substring(0, 50);

    source = source.replace('\r', ' ');
    source = source.replace('\n', ' ');

    return source;
  }
  
  public static String extractPhoneNumber(String input)
  {
    String result = new String();
    for(int i = 0; i < input.length(); i++)
    {
      char c = input.charAt(i);
      // Keeps digits and only a leading plus sign, so "+1 (555) 010" gives "+1555010". Null input
      // throws NullPointerException.
      if((c >= '0' && c <= '9') || (i == 0 && c == '+'))
        result += c;
    }
    return result;
  }
}
