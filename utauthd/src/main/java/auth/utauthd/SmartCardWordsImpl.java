package auth.utauthd;

import auth.sdk.Log;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Runs config words against a stack of strings. Booleans are "true"/"false". The stack and the
 * debug flags belong to one instance.
 */
public class SmartCardWordsImpl
{
// the words of the smartcard config files, run on a stack of strings

	private static final String[] WORDS = {
		"dup", "drop", "swap", "=", "not", "sub", "Hash_Bitmask", "Xchange_APDU",
		"Send_APDU", "TokenID", "Next_Config", "Display_Message", "Log_Message",
		"Debug_Set", "Jump_Label", "Jump_If", "Catch_Label" };

	private SmartCardID	scid;

	private Stack		stack = new Stack();

	private Hashtable	debug = new Hashtable();	// debug.<name> flags set by Debug_Set

	// only to fill the table of word names for the tokenizer
	public SmartCardWordsImpl(Hashtable words)
	{
		for ( int i = 0; i < WORDS.length; i++ )
			words.put( WORDS[i], WORDS[i] );
	}

	public SmartCardWordsImpl(SmartCardID scid)
	{
		this.scid = scid;
	}

	public void clear()
	{
		// Clears the debug flags as well, so a Debug_Set does not outlive one run.
		stack.removeAllElements();
		debug.clear();
	}

	// booleans are the strings "true" and "false"
	public void push(boolean b)
	{
		stack.push( String.valueOf(b) );
	}

	public void push(String str)
	{
		stack.push( str );
	}

	public void pushHex(String str)
	{
		// getHexFromString throws before the push, so bad input leaves the stack unchanged.
		stack.push( getHexFromString(str) );
	}

	// upper case hex digits; white space and ':' are dropped
	public String getHexFromString(String str)
	{
		StringBuffer bff = new StringBuffer();
		for ( int i = 0; i < str.length(); i++ )
		{
			char c = str.charAt(i);
			// Example: "3b:9f 0a" gives "3B9F0A".
			if ( Character.digit(c, 16) >= 0 )
				bff.append( Character.toUpperCase(c) );
			else if ( c != ':' && !Character.isWhitespace(c) )
				throw new NumberFormatException( "not hex: [" + str + "]" );
		}
		return bff.toString();
	}

	private String pop()
	{
		// An empty stack throws EmptyStackException, which is unchecked and not a
		// SmartCardWordException.
		return (String) stack.pop();
	}

	private int hexNumber()
	{
		// The popped string is read as hex, so "10" gives 16. Non-hex text throws
		// NumberFormatException.
		return Integer.parseInt( pop(), 16 );
	}

	// runs one tagged token, returns the code for SmartCardID.processMsg
	public int wordImpl(String tok, Hashtable msg) throws SmartCardWordException
	{
		if ( debug.containsKey(SmartCardID.DEBUG_words) )
			Log.notice( "SmartCardWordsImpl: " + tok + " on " + stack );
		if ( debug.containsKey(SmartCardID.DEBUG_msg) )
			Log.notice( "SmartCardWordsImpl: msg " + msg );

		// Drops the two-character tag: "W:dup" gives "dup". A token shorter than two characters
		// gives "".
		String w = tok.substring( Math.min(2, tok.length()) );

		if ( tok.startsWith("S:") || tok.startsWith("H:") )
		{
			// S: and H: text is pushed as is, without getHexFromString.
			push( w );
			return 0;
		}
		if ( tok.startsWith("A:") )
		{
			String v = scid.ATRprops.getProperty( w );
			if ( v == null )
				throw new SmartCardWordException( "SmartCardWordsImpl: no ATR property: [" + w + "]" );
			push( v );
			return 0;
		}
		// Untagged tokens get w = null, so no word matches and they reach the unknown-token throw.
		if ( !tok.startsWith("W:") )
			w = null;

		String a, b;
		if ( "dup".equals(w) )
			push( (String) stack.peek() );
		else if ( "drop".equals(w) )
			pop();
		else if ( "swap".equals(w) )
		{
			a = pop();
			b = pop();
			push( a );
			push( b );
		}
		else if ( "=".equals(w) )
			push( pop().equals(pop()) );
		else if ( "not".equals(w) )
			push( !"true".equals(pop()) );
		else if ( "sub".equals(w) )
		{
			// ( hex off len -- hex ), off and len in bytes
			int len = hexNumber();
			int off = hexNumber();
			a = pop();
			if ( off < 0 || len < 0 || 2*(off+len) > a.length() )
				throw new SmartCardWordException( "SmartCardWordsImpl: sub out of range: [" + a + "] " + off + " " + len );
			// Offsets double because each byte is two hex digits. Example: "A0B1C2D3", off "1",
			// len "2" gives "B1C2".
			push( a.substring( 2*off, 2*(off+len) ) );
		}
		else if ( "Hash_Bitmask".equals(w) )
			msg.put( SmartCardID.Xchange_APDU_bitmask, pop() );
		else if ( "Xchange_APDU".equals(w) )
		{
			// rlen is on top, so the config pushes the APDU first and its length second.
			msg.put( SmartCardID.Xchange_APDU_rlen, pop() );
			msg.put( SmartCardID.Xchange_APDU, pop() );
			return 11;
		}
		else if ( "Send_APDU".equals(w) )
		{
			msg.put( SmartCardID.Xchange_APDU, pop() );
			// Keeps an rlen left from an earlier Xchange_APDU out of this message.
			msg.remove( SmartCardID.Xchange_APDU_rlen );
			return 10;
		}
		else if ( "TokenID".equals(w) )
		{
			// The ID is on top and the type is below it.
			msg.put( SmartCardID.TokenID, pop() );
			msg.put( SmartCardID.TokenType, pop() );
			return 20;
		}
		else if ( "Next_Config".equals(w) )
			return 21;
		else if ( "Display_Message".equals(w) || "Log_Message".equals(w) )
		{
			msg.put( SmartCardID.Display_Message, pop() );
			// Display_Message returns 30, Log_Message returns 31.
			return w.startsWith("D") ? 30 : 31;
		}
		else if ( "Debug_Set".equals(w) )
		{
			a = pop();
			// The flag stays set until clear().
			debug.put( SmartCardID.DEBUG_prop_prefix + a, a );
			msg.put( SmartCardID.Debug_Set, a );
			return 32;
		}
		else if ( "Jump_Label".equals(w) || "Catch_Label".equals(w) )
		{
			msg.put( SmartCardID.Jump_Label, pop() );
			// Jump_Label returns 40, Catch_Label returns 50.
			return w.startsWith("J") ? 40 : 50;
		}
		else if ( "Jump_If".equals(w) )
		{
			a = pop();
			// The label is on top and the condition is below it. Both are consumed even when there
			// is no jump.
			if ( !"true".equals(pop()) )
				return 0;
			msg.put( SmartCardID.Jump_Label, a );
			return 40;
		}
		else
			throw new SmartCardWordException( "SmartCardWordsImpl: unknown token: [" + tok + "]" );

		// Stack words and Hash_Bitmask return 0, so processing goes on.
		return 0;
	}
}
