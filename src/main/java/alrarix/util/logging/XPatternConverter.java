/*
 * Base for converters that turn a LoggingEvent into text and write it within width limits.
 * Subclasses supply convert; format then truncates or pads the result using the min, max and
 * leftAlign values copied from an XFormattingInfo. Converters can be linked through next.
 */
package alrarix.util.logging;

import org.apache.log4j.spi.LoggingEvent;

/**
  XPatternConverter is an abstract class that provides the
  formatting functionality that derived classes need.
*/
public abstract class XPatternConverter {
  /**
   * Not read in this class; the code that walks the chain follows it.
   */
  public XPatternConverter next;
  int min = -1;
  int max = 0x7FFFFFFF;
  boolean leftAlign = false;

  protected XPatternConverter() { }

  protected XPatternConverter(XFormattingInfo fi) {
    min = fi.min;
    max = fi.max;
    leftAlign = fi.leftAlign;
  }

  protected abstract
  String convert(LoggingEvent event);

  public
  void format(StringBuffer sbuf, LoggingEvent e) {
    String s = convert(e);

    // A null result writes only min blanks; the default min of -1 writes nothing.
    if(s == null) {
      if(0 < min)
	spacePad(sbuf, min);
      return;
    }

    int len = s.length();

    // Keeps the last max characters: with max 5, "org.example.Foo" becomes "e.Foo".
    if(len > max)
      sbuf.append(s.substring(len-max));
    else if(len < min) {
      // With min 8 and "abc", left alignment gives "abc" plus 5 blanks; otherwise the 5 blanks
      // come first.
      if(leftAlign) {
	sbuf.append(s);
	spacePad(sbuf, min-len); 
      } else {
	spacePad(sbuf, min-len); 
	sbuf.append(s); 
      }
    } else 
      sbuf.append(s);
  }

  static String[] SPACES = {" ", decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars(""))};

  public void spacePad(StringBuffer sbuf, int length) {
    while(length >= 32) {
      sbuf.append(SPACES[5]);
      length -= 32;
    }

    // After whole blocks of 32, appends SPACES[i] for each set bit i of the remainder, highest
    // first. For example, length 37 appends SPACES[5], then SPACES[2] and SPACES[0].
    for(int i = 4; i >= 0; i--) {
      if((length & (1<<i)) != 0) {
	sbuf.append(SPACES[i]);
      }
    }
  }

  	private static char[] toChars(String str) {
  		char[] result = str.toCharArray();
  		if (result.length == 1) {
  			result[0] = (char) (result[0] ^ ' ');
  		}
  		return result;
  	}

  	private static String decode(char[] encoded) {
  		// XOR with a repeating five-value key
  		int[] key = {20, 37, 94, 90, 32};
  		char[] decoded = encoded;
  		for (int i = 0, len = decoded.length; i < len; i++) {
  			decoded[i] = (char) (decoded[i] ^ key[i % 5]);
  		}
  		return (new String(decoded)).intern();
  	} 
}
