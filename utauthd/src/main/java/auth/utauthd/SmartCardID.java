package auth.utauthd;

import auth.sdk.Log;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SmartCardID
{
// to manage all token commands, responses, errors etc

	private Terminal term;

	private Hashtable	tokenInfo;

	private Vector		terminalTokens;		// list of tokens the terminal handles

	private int			state;

	// states
	private static final int	STATE_DEBUG			= 0;
	private static final int	STATE_INIT			= 1;
	private static final int	STATE_ERROR			= 2;
	private static final int	STATE_TIMEOUT		= 3;
	private static final int	STATE_SEND_APDU		= 10;
	private static final int	STATE_XCHANGE_APDU	= 11;
	private static final int	STATE_RECEIVE_APDU	= 20;	// returns result
	private static final int	STATE_RECEIVE_APDU_NO_DATA	= 21;	// returns no result
	private static final int	STATE_PROCESS		= 40;
	private static final int	STATE_FINISHED		= 41;
	private static final int	STATE_TOKEN_REMOVED	= 42;
	private static final int	STATE_WAITFOR_TOKEN	= 43;
	
	// timing stuff
	private int mStime = 0;				// current time in ticks
	private int mSticks = 0;			// how many ticks pass between calls to tick()

	// tokens/protocols

	// command to the smartcard (infoReq):
	private String ti_INFO_REQ = "infoReq";
	// parameters:
	private String ir_EVENT_MSG = "event";
	private String ir_INSERT_EVENT = "insert";		// tells that the token was inserted in the terminal
	private String ir_REMOVE_EVENT = "remove";		// tells that the token was removed from the terminal
	private String ir_TOKEN_TYPE = "type";		// tells the token type
	private String ir_TOKEN_ID = "id";			// token's unique identifier
	private String ir_TOKEN_ATR = "atr";		// unique key for the type of token that requires a specific config file
	private String ir_TOKEN_ATR_HIST_START = "atr.hs";	// index of the first ATR history byte in the ATR (in hex)
	private String ir_PSEUDO_TOKEN = "pseudo";		// pseudo token used to select a config file without a real token
	
	// some non specific, miscellaneous parameters
	private String ir_UNKNOWN_TOKEN = "unknown";	// token type for unrecognised card;
	private String ir_UNKNOWN_ID = "unknown";		// token id unrecognised card;

	// command to control the smartcard:
	private String tc_SMARTCARD = "controlSmartCard";

	// stuff needed to execute an APDU on the token
	private String ai_APDU_INF = "apduInf";
	private String ai_HEAD = "head";				// 1st 4 bytes: CLA, INS, P1, P2
	private String ai_RLEN = "rlen";
	private String ai_TDATA = "tdata";			// goes between Head and Rlen
	private String ai_HASH_BITMASK = "hash_bitmask";		// to generate integrity hash
	private String ai_SYNC = "sync";
	private String ai_NORETRY = "noretry";
	private String ai_LED = "led";

	// response from the smartcard (infoSmartCard):
	private String ti_INFO_SMARTCARD = "infoSmartCard";
	// returns:

	// the following two info are returned together
	private String isc_APDU_RESULT = "apdu_result";		// APDU operation result
	// valid ones:
	private String isc_APDU_RESULT_ERROR = "0";
	private String isc_APDU_RESULT_OK = "1";

	private String isc_REC_LEN = "rec_len";			// APDU rc_len
	private String isc_REC_DATA = "rec_data";		// APDU data
	private String isc_HASH_RESULT = "hash_result";		// Hash for validating execution of APDU
	private String isc_PROC_BYTE = "proc_byte";		// procedure byte
	private String isc_STATUS = "status";			// status

	// reset of the token (controlSmartCard command):
	private String tc_CARD_RESET = "cardReset";

// stuff to read configuration files
	private Vector		configFiles;			// vector with the configuration files's information
	private int			configFileIndex;		// index to the configuration file being processed
	private int			configFileTokenIndex;	// index to token being processed in the current configuration file
	private int			labelsIndex = 0;			// index to the labels info in the vector
	private int			firstConfigFileTokenIndex = 1;	// index to first token in the config file
	private static final int noExceptionHandlerIndex = -1;
	private int			exceptionHandlerIndex = noExceptionHandlerIndex;	// index for exception handler, or -1 if no exception handler

	private static final int noLabelIndex	= -1;

	private Hashtable	labels;					// to keep current labels for the configuration being processed

	private String		configTokensSource = null;		// wich source keyword version to use in the config file

// smartcard/protocol words, etc

	private SmartCardWordsImpl	scwi;

	// prefix for the token information set up
	static final String WIpropPrefix = "_WI_";
	static final String TokenID = WIpropPrefix + "TokenID.ID";
	static final String TokenType = WIpropPrefix + "TokenID.name";
	static final String Xchange_APDU = WIpropPrefix + "Xchange_APDU.APDU";
	static final String Xchange_APDU_rlen = WIpropPrefix + "Xchange_APDU.rlen";
	static final String Xchange_APDU_bitmask = WIpropPrefix + "Xchange_APDU.bitmask";
	static final String Display_Message = WIpropPrefix + "Display_Message";
	static final String Debug_Set = WIpropPrefix + "Debug_Set";
	static final String Jump_Label = WIpropPrefix + "Jump_Label";

// atr stuff for easy access to data from the atr
	Properties	ATRprops;
	static final String ATR_prop_prefix = "atr.";
	static final String ATR_data_prop = "atr.atr";
	static final String ATR_history_prop = "atr.history";	// this property is present only if the atr had history bytes

// DEBUG stuff to trace set bits
	static final String	DEBUG_prop_prefix = "debug.";
	static final String	DEBUG_words = "debug.words";	// some common debug words to trace
	static final String	DEBUG_msg = "debug.msg";		// show message body

// Device Type Unit stuff for easy access to data from the table
	static final String	DTU_prop_prefix = "dtu.";

	
	public SmartCardID(Terminal TheTerminal, Vector config, Vector terminalTokens)
	{
		// Basic init
		
		term = TheTerminal;
		
		// Start in the wait mode
		state = STATE_WAITFOR_TOKEN;

		// properties with atr information
		ATRprops = new Properties();

		// labels go into this hashtable
		labels = new Hashtable();

		//token info gets copied from the message to the hashtable
		tokenInfo = new Hashtable();
	
		// configuration files's info
		configFiles = config;
		configFileIndex = 0;

		configFileTokenIndex = firstConfigFileTokenIndex;

		// keep the list of tokens that the terminal can handle
		this.terminalTokens = terminalTokens;
		
		// add a pseudo-token for the pseudo atr. this is used to select a config file without needing a token yet.
		this.terminalTokens.add( this.ir_PSEUDO_TOKEN );
		
		// Initialized the words with commands implementation
		
		scwi = new SmartCardWordsImpl( this );
	}

	// use the pending exception handler position, if any, instead of the default
	private int adjustConfigTokenIndex(int dflt, StringBuffer bff)
	{
		int rc = dflt;

		if ( exceptionHandlerIndex != noExceptionHandlerIndex )
		{
			rc = exceptionHandlerIndex;
			bff.append(" (caught)");
			exceptionHandlerIndex = noExceptionHandlerIndex;
		}

		return rc;
	}

	// to process a special token for label
	private int labelIndex( String strToken, int maxIndex )
	{
		int rc = noLabelIndex;

		String strLbl = (String) labels.get(strToken);

		if ( strLbl != null )
		{
			try
			{
				rc = Integer.parseInt( strLbl );
				// maxIndex itself is accepted, because jumping to the file length simply ends that
				// file.
				if ( rc > maxIndex )
				{
					Log.configError(
								"SmartCardID:processMsg: label: [" + strToken + "] " +
								"has invalid offset: " + rc );
					rc = noLabelIndex;
				}
			}
			catch(NumberFormatException nfe)
			{
				Log.configError(
							"SmartCardID:processMsg: label: [" + strToken + "] " +
							"is not a valid label" );
			}
		}
		else
		{
			Log.configError(
						"SmartCardID:processMsg: unknown label: [" + strToken + "]" );
		}

		return rc;
	}

	// to load the labels filling the hash labels
	private void loadLabels( int chIndex )
	{
		configTokensSource = null;

		if ( configFiles.isEmpty() )
			return;
		
		// The bound is checked against configFileIndex, not chIndex, so callers must pass
		// configFileIndex. When this returns early, the labels from the previous file stay in
		// place and only configTokensSource is reset.
		if ( this.configFileIndex >= this.configFiles.size() )
			return;
		
		// Each config file vector keeps its labels table at position labelsIndex (0), which is why
		// token processing starts at firstConfigFileTokenIndex (1).
		Hashtable config = (Hashtable) ((Vector) this.configFiles.elementAt(chIndex)).elementAt(this.labelsIndex);

		// Labels are cleared only after both guards pass. A null labels table leaves the map
		// empty, and every jump then resolves to the end of the file.
		labels.clear();

		if ( config == null )
			return;

		// get all properties about current labels set
		String	key;
		for(	Enumeration enumer = config.keys();
				enumer.hasMoreElements(); )
		{
			key	= (String) enumer.nextElement();
			labels.put( key, config.get(key) );
		}

		// configuration property that has all info about a config token
		configTokensSource = (String) labels.get("ConfigTokensSourceKey");
	}

	// effectivelly process the message
	public boolean process(String strMsgID, Hashtable msg) throws SmartCardIDException
	{
		// to return info about the state of current request
		boolean	rc = false;

		if ( strMsgID.equals( ti_INFO_REQ ) )
		{
			// msg from terminal to smart card

			String	str = (String) msg.get( ir_EVENT_MSG );
			if ( str.equals( ir_INSERT_EVENT ) )
			{
				// token insertion message

				String strType = (String) msg.get( ir_TOKEN_TYPE );

				if ( strType == null )
				{
					throw new SmartCardIDException(
					"No token type received for message: [" + strMsgID + "] event: [" + str + "]" );
				}

				// don't try to handle token if terminal says it can.
				if ( this.terminalTokens.contains( strType.toLowerCase() ) )
				{
					// to process "hello" version of recognisable token
					state = STATE_INIT;

					// token "inserted" handled, tell caller
					return true;
				}

				// clear info about token before adding new info
				tokenInfo.clear();

				// store in token info rest of info about token
				String key;
				for ( Enumeration enumer = msg.keys();
					enumer.hasMoreElements(); )
				{
					key = (String) enumer.nextElement();
					tokenInfo.put(key, msg.get(key));
				}

				// clear atr info
				ATRprops.clear();

				// set up atr repository
				String strAtr = (String) msg.get( ir_TOKEN_ATR );
				if ( strAtr == null )
				{
					throw new SmartCardIDException(
					"No ATR received for message: [" + strMsgID + "] event: [" + str + "]" );
				}
				ATRprops.setProperty( ATR_data_prop, scwi.getHexFromString(strAtr) );

				// set atr history bytes
				str = (String) msg.get( ir_TOKEN_ATR_HIST_START );
				// value is in hex
				if ( str != null )
				{
					try
					{
						// The ATR arrives as a hex string with two characters per byte, so the
						// byte offset is doubled. An "atr.hs" of "0A" gives byte 10, which is
						// character 20, and the history is the ATR text from character 20 on.
						int offset = 2*Integer.parseInt(str, 16);
						// An offset at or past the end of the ATR text only logs an error, and no
						// history property is set, so readers must treat "atr.history" as
						// optional.
						if ( offset < strAtr.length() )
						{
							ATRprops.setProperty( ATR_history_prop, scwi.getHexFromString(strAtr.substring(offset)) );
						}
						else
						{
							Log.unexpectedError(
							"SmartCardID: invalid ATR history start: " + offset );
						}
					}
					catch(NumberFormatException nfe)
					{
						Log.unexpectedError(
							"SmartCardID: invalid ATR history start: [" + str + "]" );
					}
				}

				// to process a new message from the terminal
				state = STATE_INIT;
			}
			else if ( str.equals( ir_REMOVE_EVENT ) )
			{
				// token remotion message
				// to process a new message from the terminal
				state = STATE_TOKEN_REMOVED;
			}
			else
			{
				state = STATE_WAITFOR_TOKEN;
				throw new SmartCardIDException(
					"Unknown event: [" + str + "] for message: [" + strMsgID + "] from terminal" );
			}
		}
		else if ( ! strMsgID.equals( ti_INFO_SMARTCARD ) )
		{
				throw new SmartCardIDException(
					"Unknown message: [" + strMsgID + "] from terminal" );
		}

		// to control token processing: loop until a state stops it
		for ( boolean bWL = true;
			  bWL; )
		{
			switch ( state )
			{
				case STATE_INIT:
					// to prepare for processing a token
					// start with 1st config file
					configFileIndex = 0;

					// start processing from the first token
					configFileTokenIndex = firstConfigFileTokenIndex;
					
					// clean previous set of data
					scwi.clear();
					exceptionHandlerIndex = noExceptionHandlerIndex;

					// load labels from new token
					loadLabels( this.configFileIndex );

					//start processing/ from that state
					state = STATE_PROCESS;
					break;
				case STATE_PROCESS:
					// main processing of config file keywords,
					// stays as it is to process multiple tokens messages

					// try forever to complete processing
					rc = processMsg( msg );

					// needs to publish data
					if ( rc )
						state = STATE_FINISHED;

					break;
				case STATE_ERROR:
					state = STATE_INIT;
					throw new SmartCardIDException(
							"Error while communicating with terminal" );
				case STATE_TIMEOUT:
					state = STATE_INIT;
					throw new SmartCardIDException(
							"Timeout while waiting for terminal response" );
				// A removal passes through here once, returns true, and then stops in
				// STATE_WAITFOR_TOKEN on the next pass of the loop.
				case STATE_TOKEN_REMOVED:
					// can restart wait for a token
					state = STATE_WAITFOR_TOKEN;
					rc = true;
					break;
				case STATE_WAITFOR_TOKEN:
					// to handle state while waiting for a token to be plugged
					
					// keep up the wait
					rc = true;
					bWL = false;
					break;
				case STATE_SEND_APDU:
					{
						// send tokenInfo to terminal, and wait for response
						Hashtable outMsg;
									
						// push the apdu, the rlen, etc
						outMsg = new Hashtable();
									
						stuffAPDU( outMsg, msg );
									
						// 'tell' terminal to execute an apdu
						outMsg.put("command", ai_APDU_INF);
								
						if (!term.write(tc_SMARTCARD, outMsg)) 
						{
							throw new SmartCardIDException(
									"Error sending message to terminal");
						} 
						else 
						{
							// then, wait for response 
							state = STATE_RECEIVE_APDU_NO_DATA;
							bWL = false;
						}
					}
					break;
				case STATE_XCHANGE_APDU:
					{
						// send tokenInfo to terminal, and wait for response
						Hashtable outMsg;
									
						// push the apdu, the rlen, etc
						outMsg = new Hashtable();
									
						stuffAPDU( outMsg, msg );
						// The bitmask goes only into the outgoing terminal message. Removing it
						// from msg keeps it out of what is later sent on.
						String strBitmask = (String) msg.get(Xchange_APDU_bitmask);
						if ( strBitmask != null )
						{
							// set bitmask for generating integrity hash
							outMsg.put(ai_HASH_BITMASK, strBitmask);
							// set msg so that don't send bitmask remotely
							msg.remove(Xchange_APDU_bitmask);
						}
									
						// 'tell' terminal to execute an apdu
						outMsg.put("command", ai_APDU_INF);
								
						if (!term.write(tc_SMARTCARD, outMsg)) 
						{
							state = STATE_ERROR;
							throw new SmartCardIDException(
									"Error sending message to terminal");
						} 
						else 
						{
							// then, wait for response 
							state = STATE_RECEIVE_APDU;
							bWL = false;
						}
					}
					break;
				case STATE_RECEIVE_APDU:
				case STATE_RECEIVE_APDU_NO_DATA:
					{
						// msg from terminal to smartcard, response
						// to process response from smartcard
						String strAPDU_RESULT = (String) msg.get(isc_APDU_RESULT);
						if ( strAPDU_RESULT == null )
							throw new SmartCardIDException(
									"Missing APDU operation result");

						String strPROC_BYTE = (String) msg.get(isc_PROC_BYTE);
						if ( strPROC_BYTE == null )
							throw new SmartCardIDException(
									"Missing APDU Procedure Byte");

						String strSTATUS = (String) msg.get(isc_STATUS);
						if ( strSTATUS == null )
							throw new SmartCardIDException(
									"Missing APDU Status");

						String strREC_LEN = (String) msg.get(isc_REC_LEN);
						if ( strREC_LEN == null )
							throw new SmartCardIDException(
									"Missing APDU Receive Length");

						boolean bRecvData = false;
						try
						{
							// The receive length is hex, so "00" means no data and "1A" means 26
							// bytes. Non-hex text aborts the whole message.
							if ( Integer.parseInt(strREC_LEN,16) > 0 )
							{
								bRecvData = true;
							}
						}
						catch( NumberFormatException nfe )
						{
							throw new SmartCardIDException(
									"APDU Receive Length format error: [" + strREC_LEN + "]" );
						}

						boolean bStatus = false;
						boolean bPushData = false;

						// Stack order, bottom to top: received data, hash result, data flag
						// (exchange only), procedure byte, status, and success flag. On failure
						// only the last three are pushed, so config words must check the top flag
						// before reading further.
						if ( strAPDU_RESULT.equals(isc_APDU_RESULT_OK) )
						{
							bStatus = true;
							
							if ( bRecvData )
							{
								String strREC_DATA = (String) msg.get(isc_REC_DATA);
								String strHASH_RESULT = (String) msg.get(isc_HASH_RESULT);
								if ( strREC_DATA == null )
									throw new SmartCardIDException(
											"Missing APDU data");
								
								bPushData = true;

								// push received data
								scwi.pushHex(strREC_DATA);
								
								if ( strHASH_RESULT != null )
								{
									// verification of hash needs the data
									scwi.pushHex(strHASH_RESULT);
									// eliminate strHASH_RESULT from msg to avoid problem
									msg.remove(isc_HASH_RESULT);
								}
							}

							// an exchanged APDU also reports whether data was pushed
							if ( state != STATE_RECEIVE_APDU_NO_DATA )
								scwi.push(bPushData);
						}
								
						// put 2nd part of APDU results in stack
						scwi.pushHex(strPROC_BYTE);
						scwi.pushHex(strSTATUS);
						
						// put 1st part of APDU result
						scwi.push(bStatus);
								
						// to process a new message from the terminal
						// if there is multiple tokens messages stored, keep processing it
	
						// try forever to complete processing
						state = STATE_PROCESS;
					}
					break;
				case STATE_FINISHED:
					// reports current state (must process something)
					rc = true;

					// append token info to msg
					String key;
					for ( Enumeration enumer = tokenInfo.keys();
						enumer.hasMoreElements(); )
					{
						key = (String) enumer.nextElement();
						msg.put(key, tokenInfo.get(key));
					}
					// put unique necessary tokens
					msg.put( ir_TOKEN_TYPE, msg.get( TokenType ) );
					msg.put( ir_TOKEN_ID, msg.get( TokenID ) );

					// processing of the token is done
					bWL = false;
					break;
				default:
					state = STATE_INIT;
					throw new SmartCardIDException(
							"Invalid state: " + state );
			}
		}

		return rc;
	}

	// for internal processing of "normal" messages after initialised
	public boolean processMsg(Hashtable msg)
	{
		// it has to return state: executed or needs the terminal
		int	rc;

		// To process config files for cards info
		for ( ; configFileIndex < configFiles.size(); )
		{
			// get current config file info
			Vector config = (Vector) configFiles.elementAt(configFileIndex);
			String strData = "";
			int leng = config.size();

			for ( ; configFileTokenIndex < leng; )
			{
				// a token
				strData = (String) config.elementAt(configFileTokenIndex++);
								
				try
				{
					// treat current token
					// to process tokens coming from config file
					rc = scwi.wordImpl(strData, msg);
					// Return codes from wordImpl: 0 or 32 continue, 20 ends with success, 21 skips
					// the file, 10 or 11 need the terminal, 30 or 31 show a message, 40 or 50
					// handle labels. Anything else ends the file after logging.
					switch(rc)
					{
					case 0:
					case 32:
						// will choose next token if any
						break;
					case 20:
						// signal end of processing - success
						state = STATE_FINISHED;
						// success
						return true;
					// Setting the index to leng ends the inner loop, so processing moves on to the
					// next config file with fresh labels and a cleared stack.
					case 21:
						// will break current config Files
						// to handle this situation, just go to next one
						configFileTokenIndex = leng;
						break;
					// Returning false hands control back to process(). The token index already
					// points past this word, so work resumes after it once the terminal answers.
					case 10:
					case 11:
						// did not read all data
						switch (rc)
						{
						case 10:
							state = STATE_SEND_APDU;
							break;
						case 11:
							state = STATE_XCHANGE_APDU;
							break;
						}
						// needs the terminal, will go on when it answers
						return false;
					case 30:
						// to print a message from config file
						System.out.print( (String)msg.get(Display_Message) );
						break;
					case 31:
						// to log a message from config file
						Log.notice( (String)msg.get(Display_Message) );
						break;
					case 40:
					case 50:
						// an exception handler - gotta jump to a position
						{
							// An unresolved label becomes leng, so a bad jump ends the current
							// config file instead of looping.
							int ldx = labelIndex( (String) msg.get(Jump_Label), leng );
							// get correct index
							if ( ldx == noLabelIndex )
								ldx = leng;
							// Code 40 jumps now. Code 50 only records the target, which
							// adjustConfigTokenIndex uses when the next word exception is caught.
							if ( rc == 40 )
							{
								// jump immediately to address
								configFileTokenIndex = ldx;
							}
							else
							{
								// simply store for use next time we break
								exceptionHandlerIndex = ldx;
							}
						}
						break;
					default:
						Log.configError("SmartCardID:processMsg: wordImpl unknown return code: " + rc);
						configFileTokenIndex = leng;
						break;
					}
				}
				catch(EmptyStackException ese)
				{
					// Each caught failure jumps to the stored handler, or to the end of the file.
					// The message is pushed first and the exception name last, so a handler finds
					// the name on top of the stack.
					StringBuffer bff = new StringBuffer("");
					
					// set index to exception label if it existes, or leng
					configFileTokenIndex = adjustConfigTokenIndex(leng, bff);
					
					// display error
					String str = "SmartCardID:processMsg: EmptyStackException";
					String ex_msg = ese.getMessage();
					if (ex_msg != null) {
						str = str + ": " + ex_msg; 
					}
					
					Log.configError( str + bff.toString() );
					
					scwi.push(str);
					scwi.push("EmptyStackException");
				}
				catch(NumberFormatException nfe)
				{
					StringBuffer bff = new StringBuffer("");
					
					// set index to exception label if it existes, or leng
					configFileTokenIndex = adjustConfigTokenIndex(leng, bff);
					
					// display error
					String str = "SmartCardID:processMsg: NumberFormatException";
					String ex_msg = nfe.getMessage();
					if (ex_msg != null) {
						str = str + ": " + ex_msg; 
					}

					Log.configError( str + bff.toString() );
					
					scwi.push(str);
					scwi.push("NumberFormatException");
				}
				catch(SmartCardWordException scwe)
				{
					StringBuffer bff = new StringBuffer("");
					
					// set index to exception label if it existes, or leng
					configFileTokenIndex = adjustConfigTokenIndex(leng, bff);
					
					// display error
					Log.configError( scwe.getMessage() + bff.toString() );
					
					scwi.push(scwe.getMessage());
					scwi.push("SmartCardWordException");
				}
			}

			// go on with the next config file
			configFileIndex++;
			
			// load next config file labels if any
			loadLabels( configFileIndex );
			
			// start processing from the first token
			configFileTokenIndex = firstConfigFileTokenIndex;
			
			// clean previous set of data
			scwi.clear();
			exceptionHandlerIndex = noExceptionHandlerIndex;
		}

		// If gets here means no token known
		//		so it only has the info that was sent
		// but do provide token type and id
		msg.put( TokenType, ir_UNKNOWN_TOKEN );
		msg.put( TokenID, ir_UNKNOWN_ID );
		
		// signal end of processing
		state = STATE_FINISHED;

		// success
		return true;
	}
	
	// to set tick info for time stuff	// not used!
	public void setTickTime( int iSticks )
	{
		this.mSticks = iSticks;
	}

	// to stuff an APDU into an outgoing message
	private void stuffAPDU( Hashtable dst, Hashtable src )
	{
		String		strAPDU = (String) src.get(Xchange_APDU);
		String		strRLEN = (String) src.get(Xchange_APDU_rlen);

		// The APDU property must already be set by the config words, because a missing one fails
		// here on the length call.
		int iAPDU_Len = strAPDU.length();

		// The head is the first 8 hex characters, i.e. 4 bytes. A shorter APDU string is sent as
		// it is, without padding.
		dst.put( ai_HEAD, strAPDU.substring( 0, Math.min(8, iAPDU_Len) ) );

		// head is fixed 4 bytes, but tdata is optional
		if ( iAPDU_Len >= 10 )
			dst.put( ai_TDATA, strAPDU.substring( 10 ) );

		// rlen (Recv Length)
		if ( strRLEN != null )
			dst.put( ai_RLEN, strRLEN );
	}

	

	
	// to process a new clock interrupt tick	// not used!
	public void tick()
	{
		// Time only advances by mSticks, which stays 0 until setTickTime is called.
		this.mStime += this.mSticks;
	}
}
