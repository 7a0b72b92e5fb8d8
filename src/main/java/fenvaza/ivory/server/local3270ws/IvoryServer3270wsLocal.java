package fenvaza.ivory.server.local3270ws;

import Ivory.XPlainContainer;
import Ivory.XPlainField;
import Ivory.XPlainInitParams;
import Ivory.XPlainPosition;
import Ivory.XPlainScreen;
import Ivory.XPlainSize;
import Ivory.XPlainVerify;
import Ivory.XPlainVerifyItem;
import Ivory.XPlainVerifyStatus;
import Ivory.XPlainVerifyStatusItem;

import fenvaza.server.gt3270wsdirect.GT3270wsDirect;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Wraps one GT3270wsDirect session. All parameters travel in a single XPlainContainer that the
 * direct layer hands back on initialize, process and destroy, so the plainContainer reference is
 * replaced on each of those calls. Instances keep per-session state and reused buffers and are not
 * synchronized.
 */
public class IvoryServer3270wsLocal {
	private GT3270wsDirect wsDirect = null;
	private XPlainContainer plainContainer = null;
	/**
	 * Verify items are gathered here by addVerifyItem() and become an array only in
	 * buildVerifyItemArray(); null means none were added, and the four built-in screen sizes are
	 * used instead.
	 */
	private Vector pendingVerifyItems = null;
	
	// internal structure for reconstructed screen fields;
	// used in collecting and joining field text
	private class RCLField {
		public String text;
		public int offset;
		public int length;
	}
	// if defined, this array is populated only during collecting of
	// multiple-field text sequences for joined return
	private RCLField[] rclFields = null;
	// if defined, this buffer is used to construct text sequences in response
	// to field requests
	private StringBuffer fieldTextBuffer = null;
	
	// xml format trace data 
	private Document initTraceDoc = null;
	private Document requestTraceDoc = null;
	private Document responseTraceDoc = null;
	private String traceXml = null;
	private int traceXmlLength = 0;
	/**
	 * Once an exchange has run, getTraceXml() reports the request trace rather than the init
	 * trace. Nothing clears it again.
	 */
	private boolean exchanging = false;
	
	/**
	 * Constructor.
	 * <p>
	 * Constructs an instance of the class.
	 */
	public IvoryServer3270wsLocal() {
		super();
		
		// instantiate the actual emulator access object
		wsDirect = new GT3270wsDirect();
		
		// instantiate the internal parms container
		plainContainer = new XPlainContainer();
		
		// allocate reused stuff to start things going
		reset();
	}
	
	/**
	 * Defines initial host connection options.
	 * <p>
	 * These specify the parameters used in the connect/init function when
	 * a session is established. 
	 * 
	 * @param _host the host name/address
	 * @param _portString the port number
	 * @param _modelString the terminal/printer model
	 * @param _codepage the host codepage override
	 * @param _luName the LU-name override
	 * @param _secured the SSL/TLS wrap-on indicator
	 */
	public void setEmulatorOptions(
							String _host, 
							String _portString, 
							String _modelString, 
							String _codepage, 
							String _luName,
							boolean _secured	) {
		
        // construct a default XPlainInitParams instance
        XPlainInitParams initParams = new XPlainInitParams();
        // populate the instance
        initParams.host = _host;
        // A missing or non-numeric value falls back to the default rather than failing, here port
        // 23. The same parse-or-default rule applies to every numeric option below.
        initParams.port = parseIntOrDefault(_portString, 23);
        initParams.model = _modelString;
        initParams.codePage = parseIntOrDefault(_codepage, 37);
        initParams.luName = _luName;
        initParams.secured = _secured;
        
        // set initParams instance creation flag
        initParams.instanceValid = true;
        
        // save it on the container
        plainContainer.initParams = initParams;
	}
	
	/**
	 * Defines the session timeout value.
	 * <p>
	 * Obtained from configuration, the value is integer minutes. 
	 * 
	 * @param _timeout
	 */
	public void setSessionTimeout(String _timeout) {
        int timeoutMins = parseIntOrDefault(_timeout, 5);
		// setEmulatorOptions() must run first, because initParams is only created there; otherwise
		// this line throws NullPointerException.
		plainContainer.initParams.timeoutMins = timeoutMins;
	}
	
	/**
	 * Defines the response timeout value.
	 * <p>
	 * Obtained from configuration, the value is integer seconds. 
	 * 
	 * @param _timeout
	 */
	public void setResponseTimeout(String _timeout) {
		
        // construct a default XPlainVerify instance
        XPlainVerify verifyParams = new XPlainVerify();

        // set timeout
        int timeoutSecs = parseIntOrDefault(_timeout, 5);
        // Replacing verifyParams drops any verify array already on the container, so call this
        // before items are built for a request.
        verifyParams.timeoutSecs = timeoutSecs;
        
        // save it on the container
        plainContainer.verifyParams = verifyParams;
	}
	
	/**
	 * Sets the "trace data" parameter on the container.
	 * 
	 * @param _ddTraceT
	 */
	public void setPrePostActionDelay(String _ddTraceT) {
		// Despite the method name, the string is stored as the container's traceData and only
		// shows up in trace output here.
		plainContainer.traceData = _ddTraceT;
	}
    	
	/**
	 * Removes all of the currently defined host verify parms.
	 * <p>
	 * Verify parms are configured via addVerifyItem() calls.
	 * <br>The parms array is rebuilt for each request.
	 */
	public void resetVerifyItems() {
		// Needs setResponseTimeout() to have created verifyParams. This clears both the built
		// array and the pending list, so the next build falls back to the defaults unless items
		// are added again.
		plainContainer.verifyParams.verifyItems = null;
		pendingVerifyItems = null;
	}
	
	/**
	 * Adds a verify-item to the list.
	 * <p>
	 * Used to insert the to-be-verified screen parameters into the internal
	 * XPlainVerifyItem array.
	 * <br>This array is used by the actual code as guide for its screen fingerprinting. 
	 * 
	 * @param _w width
	 * @param _h height
	 * @param _fieldCount the attribute number
	 * @param _sendNum the send number
	 * @param _attrOffsets list of attribute offsets found on the given screen
	 * @param _textList text found at the positions indicated above
	 * @param _mapName the screen's map name
	 */
	public void addVerifyItem(
			String _w,
			String _h,
			String _fieldCount,
			String _sendNum,
			String _attrOffsets,
			String _textList,
			String _mapName) {
		
		// alloc an XPlainVerifyItem instance
		XPlainVerifyItem verifyItem = new XPlainVerifyItem();

		// set its fields
		// screenSize
		XPlainSize screenSize = new XPlainSize();
		verifyItem.screenSize = screenSize;
		screenSize.width = parseIntOrDefault(_w, 80);
		screenSize.height = parseIntOrDefault(_h, 24);
		// other fields
		verifyItem.attributeNumber = parseIntOrDefault(_fieldCount, 0);
		verifyItem.sendNumber = parseIntOrDefault(_sendNum, 1);
		verifyItem.attributeOffsetsString = _attrOffsets;
		verifyItem.textItemsString = _textList;
		verifyItem.mapName = _mapName;
		
		// set instance creation flag
		verifyItem.instanceValid = true;
		
		// now, add this to the temporary vector;
		// these items are collected (in Vector pendingVerifyItems) until
		// buildVerifyItemArray() builds the actual array from them
		if (pendingVerifyItems == null) {
			// Entries are stored in call order, and that order fixes their index in the verify
			// array and therefore the value returned by selectedItemIndex.
			pendingVerifyItems = new Vector<>();
		}
		pendingVerifyItems.add(verifyItem);
	}
	
	/**
	 * Move the collected XPlainVerifyItem instances into an array.
	 * <p>
	 * The array is placed on the plainContainer.verifyParams object prior 
	 * to the connect or exchange calls (call is made from each).
	 */
	public void buildVerifyItemArray() {
		
		// is there something?
		if (pendingVerifyItems != null) {
			// yes; alloc the array, and copy the collected items to it
			int limit = pendingVerifyItems.size();
			XPlainVerifyItem[] verifyItemArray = 
					new XPlainVerifyItem[limit];

			// put them in the array
			for (int index = 0; index < limit; index++) {
				verifyItemArray[index] = (XPlainVerifyItem)
					pendingVerifyItems.get(index);
			}
	
			// put the new array reference on the verifyParams instance
			plainContainer.verifyParams.verifyItems = verifyItemArray;
			
		} else {
			// use default verify items
			XPlainVerifyItem[] verifyItemArray = new XPlainVerifyItem[4];

			// four items, sizes as follow:
			//	height		width
			//	---------------
			//	24			80
			//	32			80
			//	43			80
			//	27			132
			verifyItemArray[0] = defaultVerifyItem(24, 80);
			// The defaults carry only a screen size and send number 0, so a screen is matched by
			// its dimensions alone.
			verifyItemArray[1] = defaultVerifyItem(32, 80);
			verifyItemArray[2] = defaultVerifyItem(43, 80);
			verifyItemArray[3] = defaultVerifyItem(27, 132);
			
			// put the array on the plainContainer
			plainContainer.verifyParams.verifyItems = verifyItemArray;
			
		}	// end-else, none found
			
	}	// end-buildVerifyItemArray()
	
	/**
	 * Create and return a default verify-item instance.
	 * <p>
	 * This instance is used if the client code has not specified its own. 
	 * 
	 * @param height
	 * @param width
	 * @return the new verify-item instance
	 */
	private XPlainVerifyItem defaultVerifyItem(int height, int width) {
		XPlainVerifyItem verifyItem = new XPlainVerifyItem();
		verifyItem.instanceValid = true;
		XPlainSize screenSize = new XPlainSize();
		verifyItem.screenSize = screenSize;
		verifyItem.sendNumber = 0;
		screenSize.height = height;
		screenSize.width = width;

		return verifyItem;
	}

	
	/**
	 * Starts a 3270 session.
	 * <p>
	 * Returns null on success, a suitable indicator string if failure occurs.
	 * <br/>
	 * All of the input parameters and options have been set on
	 * the plainContainer instance via the above-defined methods, and 
	 * they are submitted with this method.
	 * 
	 * @return <code>String</code> containing null on success or an appropriate
	 * 			message to be used to indicate session startup failure.
	 */
	public String connectSession() {
		
		String returnStatus = null;
		
		// get the verifyItems array set up
		buildVerifyItemArray();
		
		// reset the connected indicator
		plainContainer.connected = false;
		// Tracing is switched off before initialize; whatever the direct layer sets is reported
		// afterwards by addTraceEnabled().
		plainContainer.traceEnabled = false;
		
		// alloc the trace (request) XML
		if (initTraceDoc != null) {
			// The init trace must be built before initialize, since the container reference is
			// replaced by the result.
			buildTraceInitParamsXml();
		}
		
		// save the init params; used for the failure message
		XPlainInitParams saveInitParams = plainContainer.initParams;
		
		// host connect
		// Returns the update to the plainContainer instance.
		try {
			// An exception is swallowed. The connected flag cleared above then stays false, which
			// produces the failure message below. If initialize returned null, the connected check
			// would throw instead.
			plainContainer = wsDirect.initialize(plainContainer);
		} catch (Exception e) {
			; // no-op
		}
		
		// status?
		if (!plainContainer.connected) {
			// failure; construct message
			returnStatus = "Connection to TN3270 server failed, server = " + 
					saveInitParams.host + ", port = " +
					Integer.toString(saveInitParams.port);
		} else {
			// success; alloc the trace XML
			if (responseTraceDoc != null) {
				buildTraceXml(false);
			}
		}
		
		// reset reused items like the RCLField array
		reset();
		
		// null means success; a non-null string is a message the caller shows to the user.
		return returnStatus;
	}
	
	/**
	 * Exchanges with the host (sends/receives).
	 * <p>
	 * All input parameters have been set on the plainContainer instance.
	 * <p>
	 * The results are returned in the same instance, including the response
	 * screen and session-still-connected indicator.
	 */
	public void exchange() {
		
		// tell the trace alloc logic
		exchanging = true;
		
		// get the verifyItems array set up
		buildVerifyItemArray();
		
		// alloc the trace (request) XML
		if (requestTraceDoc != null) {
			buildTraceXml(true);
		}
		
		// exchange with host
		// Returns the update to the plainContainer instance.
		try {
			// On an exception the session is ended and the container is marked as no longer
			// connected.
			plainContainer = wsDirect.process(plainContainer);
		} catch (Exception e) {
			disconnectSession();
			plainContainer.connected = false;
		}
		
		// alloc the trace (response) XML
		if (responseTraceDoc != null) {
			buildTraceXml(false);
		}
		
		// reset reused items like the RCLField array
		reset();
		
		return;
		
	}	// end-exchange()
	
	/**
	 * Terminates a 3270 session.
	 * <p>
	 * Call can be omitted, but should be used if it is known that the session
	 * is being discarded and no further exchanges will take place.
	 */
	public void disconnectSession() {
		
		try {
			// check that there is something to disconnect
			if (plainContainer != null && plainContainer.connected) {
				plainContainer = wsDirect.destroy(plainContainer);
			} else {
				; // no-op
			}
		} catch (Exception e) {
			; // no-op
		}
		
		// reset reused items like the RCLField array
		reset();
		
	}	// end-disconnectSession()
	
	/**
	 * Sets cursor and AID key definitions on the container instance.
	 * <p>
	 * Called before the exchange() call, which then uses
	 * these definitions to cursor-action a 3270 "ENTER" or other
	 * specified key.
	 * 
	 * @param _row the cursor row (1 to n) 
	 * @param _column the cursor column (1 to n)
	 * @param _aidKey a short indicator-string containing the AID key 
	 * 			name the target screen expects as response, such as
	 * 			"ENTER" or "PF3".
	 * 			
	 */
	public void setCursorAid(String _row, String _column, String _aidKey) {
		
		// do we have cursorPosition object yet?
		XPlainPosition cursorPosition = plainContainer.cursorPosition;
		// An existing position object is reused and overwritten in place, so any earlier reference
		// to it sees the new values.
		if (cursorPosition == null) {
			// no; alloc one
			cursorPosition = new XPlainPosition();
		}
		
		cursorPosition.row = parseIntOrDefault(_row, 1);
		cursorPosition.column = parseIntOrDefault(_column, 1);
		
		// set these values on the container
		// done (even if no-ops) in case the object was just created
		plainContainer.cursorPosition = cursorPosition;
		plainContainer.aidKey = _aidKey;
		
	}	// end-setCursorAid()
	
	/**
	 * Gets the map name of the screen most recently matched against the
	 * submitted verification screen specs.
	 * 
	 * @return the screen's map name, or null if not available. 
	 */
	public String getCurrentScreenID(){
		String screenID = null;
		
		// grab the map name from the verifyStatus instance
		if (plainContainer != null && plainContainer.connected) {
			int index = plainContainer.verifyStatus.selectedItemIndex;
			if (index >= 0) {
				// Requires verifyStatus and its item array to be present while connected. Unlike
				// getVerifySelectedIndex(), verifyStatus is not null-checked here.
				screenID = plainContainer.verifyStatus.verifyStatusItems[index].mapName;
			} else {
				; // no-op; leave screenID null
			}
		}
		
		return screenID;
	}

	/**
	 * Gets the index of the currently most-recently matching screen 
	 * verification item.
	 * 
	 * @return the current or most recent verify array item index, or -999
	 * 			if not available. 
	 */
	public int getVerifySelectedIndex() {
		// -999 is the "not available" sentinel and cannot be mistaken for a negative index the
		// direct layer might report.
		int verifySelectedIndex = -999;
		// get the current or most recent matching field offset
		if (plainContainer != null && plainContainer.connected &&
				plainContainer.verifyStatus != null) {
			verifySelectedIndex = plainContainer.verifyStatus.selectedItemIndex;
		}
		return verifySelectedIndex;
	}

	/**
	 * Obtains and returns the status item specified.
	 * <p>
	 * Returns null if not available
	 * 
	 * @param index the status item index
	 * @return the status item at the given offset; or, null, if not present.  
	 */
	public XPlainVerifyStatusItem getVerifyStatusItem(int index) {
		XPlainVerifyStatusItem verifyStatusItem = null;
		// get the indexed field offset
		// do we have field offsets available?
		if (plainContainer != null && plainContainer.connected &&
				plainContainer.verifyStatus != null) {
			// yes; is there an array?
			if (plainContainer.verifyStatus.verifyStatusItems != null) {
				// yes; is our offset valid?
				if (plainContainer.verifyStatus.
						verifyStatusItems.length > index) {
					// yes; extract the offset
					verifyStatusItem = 
							plainContainer.verifyStatus.
							verifyStatusItems[index];
					// is the item valid?
					if (verifyStatusItem.mapName == null ||
					verifyStatusItem.mapName.length() == 0) {
						// An entry with an empty or null map name counts as unmatched and is
						// reported as null. A negative index is not rejected and would throw
						// ArrayIndexOutOfBoundsException.
						verifyStatusItem = null;	// no screen offset
					} else {
						; // no-op
					}
				}	// end-if, valid offset found
			}	// end-if,
		}	// end-if, -- no fld offset avail
		
		return verifyStatusItem;
	}
	
	
	/**
	 * Get screen field value based on row and column pos.
	 * <p>
	 * For single fields the return text is returned as-is; for a given
	 * length, the text of the spanned fields is joined and returned, or null
	 * if nothing was collected.
	 * 
	 * @param _rowString the field's correct left-position row, in the interface displayed screen
	 * @param _columnString the correct column
	 * @param _lenString the length to collect, or null for a single field
	 * @return the field value
	 */
	public String getScreenFieldValue(String _rowString, String _columnString, String _lenString) {
		
		// re-init
		String fieldValue = null;
		
		// handle case 1; -- a single field read request
		if (_lenString == null) {
		
            // check the screen itself
            XPlainField field = getXPlainField(_rowString, _columnString);
            // if we found the field, grab its text
            if (field != null && field.text != null) {
                fieldValue = field.text;
            } else {
                ; // no-op, stay null
            }
            
		} else if (plainContainer.connected) {
		// handle case 2; -- a length-greater-than-one, multiple-field read 
			// do we already have the reused stringbuffer?
			if (fieldTextBuffer != null) {
				// yes; clear to avoid garbage values
				fieldTextBuffer.setLength(0);
			} else {
				// no; alloc one
				fieldTextBuffer = new StringBuffer();
			}
			
			// call the separated multiple-field return code
			collectFieldText(_rowString, _columnString, _lenString);
			// did we collect anything?
            if (fieldTextBuffer.length() > 0) {
                // yes; take it
                fieldValue = fieldTextBuffer.toString();
            } else {
                ; // no-op, stay defaulted to null
            }
		}   // end-else, length-greater-than-one request
		
		return fieldValue;
		
	}   // end-getScreenFieldValue()
	
	/**
	 * Collects and joins (multiple) screen fields' field text into
	 * fieldTextBuffer. 
	 * 
	 * @param _fieldRow
	 * @param _fieldCol
	 * @param _fldLenStr
	 */
	private void collectFieldText(
			String _fieldRow, 
			String _fieldCol, 
			String _fldLenStr) {
		
		// re-init core fields
		int row = parseIntOrDefault(_fieldRow, 0);
		int column = parseIntOrDefault(_fieldCol, 0);
		int lenLimit = parseIntOrDefault(_fldLenStr, 0);
		
		// heightWidthBounds == current screen width*height
		int width = plainContainer.screen.size.width;
		int height = plainContainer.screen.size.height;
		int heightWidthBounds = width * height;
		
		// check for errors -- invalid field reference inputs
		if (width < 1 || height < 1) {
			; // no-op
		} else {
		
			// set up for main loop
			int fieldOffset = (row - 1) * width + column;

			// The span is rejected if it runs past the last screen position. Example on 24x80: row
			// 24, column 71, length 10 gives 23*80+70+10 = 1920, which is accepted; length 11 is
			// rejected.
			if ((row - 1) * width + (column - 1) + lenLimit > heightWidthBounds) {
				; // no-op
			} else {
			
				// do we have fields at all?
				int fieldsLen = plainContainer.screen.fields.length;
				if (fieldsLen == 0) {
					// rclFields is built once from the current screen and stays cached until
					// reset(), which runs after every connect, exchange and disconnect, so it
					// always matches the screen returned last.
					; // no-op, nothing will be populated
				} else {
		
					// have we constructed the rclFields yet?
					if (rclFields == null) {
						// no; alloc array
						rclFields = new RCLField[fieldsLen];
						// build it
						buildRclFields(width, height);
						
					} else {
						; // no-op
					}
					
					// hit special case, target before first field?
					int rclFirstOffset = rclFields[0].offset;
					boolean fieldNotFound = fieldOffset < rclFirstOffset;
					// re-init loop indexes
					int offset = 0;
					int startIndex = 0;
					// accumulator, for joined-field text
					int iComposedTextLen = 0;

					// A target before the first field's start lies in the last field's tail that
					// wrapped past the screen end. Its position inside that field is the distance
					// to the end of the screen plus fieldOffset.
					if (fieldNotFound) {
						// yes; the target lies in the part of the last
						// field that wraps around to the top of the screen
						RCLField rclField = rclFields[fieldsLen-1];
						iComposedTextLen = 
								appendFieldSegment(
										rclField,
										heightWidthBounds - 
											rclField.offset + fieldOffset,
										lenLimit,
										iComposedTextLen);
					} else {
						// no; find the first field that contains the
						// search start offset
						for (int i = 0; i < fieldsLen; i++) {
							RCLField rclField = rclFields[i];
							// This relies on the fields arriving in offset order, as
							// buildRclFields() requires. If no field contains the offset, the scan
							// starts at index 0 with offset 0.
							if (fieldOffset < rclField.offset + rclField.length) {
								startIndex = i;
								offset = fieldOffset - rclField.offset;
								break;
							}
						}	// end-for
					}	// end-else, start-offset < first-field-offset
					
					// iterate rclFields, starting with startIndex, in a
					// while loop bounded by field limit and length limit
					int i = startIndex;
					// Continuation fields start at offset 0, which makes appendFieldSegment() add
					// one space for the attribute byte that sits in front of each field.
					while (i < fieldsLen && iComposedTextLen < lenLimit) {
						// call the segment processor
						iComposedTextLen = 
								appendFieldSegment(
										rclFields[i],
										offset,
										lenLimit,
										iComposedTextLen);
						i++;
						// reset offset
						offset = 0;
					}	// end-while, field scan

				}	// end-else, have fields
			}	// top-else, not-> read-request reject cases
		}	// top-else, width-height bounds violation

		return;
		
	}	// end-collectFieldText()
	
	/**
	 * Appends the requested portion of the segment's field text to
	 * fieldTextBuffer, padded with spaces up to the segment length.
	 * 
	 * @param _rclField the field
	 * @param _offset the offset (one-based) within the field
	 * @param _fldLen the max length to be collected
	 * @param _iComposedTextLen current accumulated length
	 * @return the updated accumulated length
	 */
	private int appendFieldSegment(
									RCLField _rclField,
									int _offset,
									int _fldLen,
									int _iComposedTextLen) {
		
		// re-init
		int iComposedTextLen = _iComposedTextLen;
		
		// preset
		int origFieldTextLen = _rclField.text.length();
		// Offsets are one-based here. Offset 0 stands for the attribute position in front of the
		// text, and both 0 and 1 start at text index 0.
		int justLength = origFieldTextLen;
		// convert one-based offset to zero-based index
		int startIndex = _offset > 1 ? _offset - 1 : 0;
		
		// do we have room for contributions from this field?
		if (_fldLen <= iComposedTextLen) {
			; // no-op
		} else {
			// yes; is the start offset past the start of the contribution?
			if (_offset == 0) {
				// Y; append a leading space
				fieldTextBuffer.append(' ');
				// adjust current accumulated length
				iComposedTextLen++;
                // do we still have room to include contributions from this field?
                // (as we may have just consumed the last space)
			}
			
			if (_fldLen <= iComposedTextLen) {
                ; // no-op
            } else {
                // yes; determine how much of the field text is included
                int lengthAvailable = justLength - startIndex;
                if (lengthAvailable <= 0) {
                    ; // no-op, append nothing
                } else {
                    // some text left from current start index, do we have room in
                    // the accumulated length for this much?
                    if (lengthAvailable > _fldLen - iComposedTextLen) {
                        // no; revise length available
                        lengthAvailable = _fldLen - iComposedTextLen;
                    } else {
                        ; // no-op
                    }
                    // append relevant portion of preset text
                    String fieldText = _rclField.text;
                    if (startIndex > 0) {
                        fieldText = fieldText.substring(startIndex);
                    } else {
                        ; // no-op
                    }
                    // The field text can be shorter than the field; the slack is filled with
                    // spaces below.
                    fieldTextBuffer.append(fieldText.substring(0, lengthAvailable));
                    iComposedTextLen += lengthAvailable;
                }    // end-else, field text available
            }   // end-else, OK -- room available
		}	// end-else, OK -- room available
		
		// Append one-space characters to absorb any remaining room in the
		// input segment.
		int composedTextLenLeft = _fldLen - iComposedTextLen;

		if (composedTextLenLeft == 0) {
			; // no-op; just return the accumulated length
		} else {
			// The field length includes its attribute byte, so slack is length minus the later of
			// text end and start index, minus 1.
			// Example: length 11 with text "ABC" gives 7 padding spaces, capped at the room left.
			// A negative result matches no loop iteration, so nothing is added.
			int fieldPrtbTextLen = _rclField.length - (Math.max(origFieldTextLen, startIndex) + 1);
			if (fieldPrtbTextLen == 0) {
				; // no-op; just return the accumulated length
			} else {
				// the segment slack can be larger than the room left
				if (fieldPrtbTextLen > composedTextLenLeft) {
					fieldPrtbTextLen = composedTextLenLeft;
				} else {
					; // no-op
				}
				// make the append
				for (int i = 0; i < fieldPrtbTextLen; i++) {
					fieldTextBuffer.append(' ');
					iComposedTextLen++;
				}	// end-for, append spaces to absorb the slack
			}	// end-else, field-prtb-length > 0
		}	// end-else, composed text length matches input length limit
		
		return iComposedTextLen;
		
	}	// end-appendFieldSegment()
	
	/**
	 * Get screen field attributes based on row and column pos from the Screen.
	 * 
	 * @param _row the field's correct left-position row, in the interface displayed screen 
	 * @param _column the correct column
	 * @return the field attributes
	 */
	public String getScreenFieldAttrs(String _row, String _column)
	{
		String fieldAttr = null;

		XPlainField field = getXPlainField( _row, _column);
		if (field != null && field.attbBits != null)
		{
			fieldAttr = field.attbBits;
		}
 
		return fieldAttr;
	}

	/**
	 * Set the "text" value of an XPlain screen's field; also set its 
	 * attbModified flag.
	 * <p>
	 * Called by service code to populate the field's value prior to submitting
	 * the input screen for transmission to the host.
	 * 
	 * @param _rowString
	 * @param _columnString
	 * @param _value
	 * @return true if the field was found, false otherwise
	 */
	public boolean setScreenFieldValue(
			String _rowString, 
			String _columnString, 
			String _value) {
		
		// This writes into the last received screen, which is sent on the next exchange().
		// attbModified marks the field as changed input for that send.
		boolean fieldFound = true;
		
		// locate relevant field, if exists
		XPlainField field = getXPlainField(_rowString, _columnString);
		if (field != null) {
			// found it; set value and attrib-mod flag
			field.text = _value;
			field.attbModified = true;
		} else {
			// didn't find it; set return flag
			fieldFound = false;
		}
		
		return fieldFound;
	}
	
	/**
	 * Get screen field instance based on row and column pos from the Screen.
	 * 
	 * @param _rowString the field's correct left-position row, in the interface displayed screen
	 * @param _columnString the correct column
	 * @return the screen's <code>XPlainField</code> instance, or null.
	 */
	public XPlainField getXPlainField(
			String _rowString, 
			String _columnString) {
		
		XPlainField field = null;
		
		if (!plainContainer.connected) {
			; // no-op; just return null
		} else {
		
			// convert to binary integers
			int row = parseIntOrDefault(_rowString, 1);
			int column = parseIntOrDefault(_columnString, 1);
			
			// search the fields for one with matching row/column
			int nFields = plainContainer.screen.fields.length;
			field = null;
			for(int i = 0; i < nFields; i++) {
				XPlainField curField = plainContainer.screen.fields[i];
				// Only an exact match on the field's start row and column is found; a position
				// inside a field returns null.
				if (curField.position.row == row &&	curField.position.column == column) {
					field = curField;
					break;
				}
			}		
		}   // end-else, connected check OK
		
		return field;
	}	// end-getXPlainField()
	
	/**
	 * Creates rclFields array.
	 * <p>
	 * The code scans the fields found in the plainContainer.
	 * screen.fields array, and saves their text and (text-)offsets in its own internal array.
	 * <p>
	 * Called by collectFieldText() when more than one field' value is requested. 
	 * <p>
	 * Requires fields array to be sorted in offset order.
	 * 
	 * @param _width the screen width
	 * @param _height the screen height
	 */
	private void buildRclFields(int _width, int _height) {
		// preset
		int fieldOffset = 0;
		int wrapCharCount = 0;
		boolean isFirst = true;
		RCLField newRclField = null;
		RCLField lastRclField = null;
		
		// range for calculating wrapped-field length
		int width = _width;
		int height = _height;
		int heightWidthBounds = height * width;
		// iterate to get offset info
		int fieldsLen = plainContainer.screen.fields.length;
		
		// walk the XPlainFields saving each one's offset and text
		for(int i = 0; i < fieldsLen; i++) {
			XPlainField field = plainContainer.screen.fields[i];

            // The offset is one-based in row-major order. Example: row 2, column 5 on an 80-wide
            // screen gives 85, and row 1, column 1 gives 1.
            fieldOffset = (field.position.row-1) * width
                    + field.position.column;
			// note that, for the first field, we track its
			// offset; if not one, this is the wrapped-field length
			if (isFirst == true) {
				if (fieldOffset != 1) {
					// 1st field is not at top; thus, it
					// bounds a wrapped-content field
					wrapCharCount = fieldOffset - 1;
				} else {
					;	// no-op; first field starts at the top
				}
				isFirst = false;
			} else {
				;	// no-op
			}
			// save a segment
			// alloc the rclField
			newRclField = new RCLField();
			// save it in the array
			rclFields[i] = newRclField;
			// set field offset and text in this object
			newRclField.offset = fieldOffset;
			newRclField.text = field.text;
			// do we have a good last segment reference?
			if (lastRclField != null) {
				// yes, save this field's start offset in the 
				// prior segment length field 
				lastRclField.length = fieldOffset - 
						lastRclField.offset;
			} else {
				; // no-op, this is the first segment
			}
			// update the "last known" pointer variable
			lastRclField = newRclField;
		}	// end-for, field loop
		
		// finish-off the last field length in its rclField object,
		// including the part wrapped to the top of the screen
		if (lastRclField != null) {
			// Example on 24x80 with the last field at offset 1900 and the first at 11: 1920 + 1 -
			// 1900 + 10 = 31.
			lastRclField.length =
				heightWidthBounds + 1 -
				lastRclField.offset +
				wrapCharCount;
		}

		return;
		
	}	// end-buildRclFields()
			
	/**
	 * Parses an integer value from a string, or returns the default value.
	 * 
	 * @param _valString the string value, or null
	 * @param _default the default value
	 * @return the binary integer value.
	 */
	private int parseIntOrDefault(String _valString, int _default) {
		
		// preset
		int valInt = _default;
		
		try {
			if (_valString != null) {
				valInt = Integer.parseInt(_valString);
			} else {
				; // no-op; take default
			}
		} catch (NumberFormatException nfe) {
			; // no-op; take default
		}
		
		return valInt;
		
	}	// end-parseIntOrDefault()
	
	/**
	 * Local state reset.
	 */
	private void reset() {
		// free the current fields array
		rclFields = null;
		// reset the joined text buffer
		if (fieldTextBuffer != null) {
			// The buffer is kept and only emptied, so it is reused across requests instead of
			// being reallocated.
			fieldTextBuffer.setLength(0);
		} else {
			; // no-op
		}
	}	// end-reset()

	/** 
	 * Sets completeTracing trace data collection dimension (on).
	 */
	public void setCompleteTracingOn() {
		// Creating the documents is what turns on tracing for later connect and exchange calls;
		// there is no way to turn it off again.
		initTraceDoc = new Document();
		requestTraceDoc = new Document();
		responseTraceDoc = new Document();
	}
	
	/** 
	 * Gets trace xml for completeTracing dimension, called after send response. */
	public String getTraceXml() {
		
		// format for pretty print, omitting the declaration
		Format format = Format.getPrettyFormat();
		format.setOmitDeclaration(true);
		format.setTextMode(Format.TextMode.PRESERVE);
		XMLOutputter xmlOutputter = new XMLOutputter(format);
		
		StringWriter writer = new StringWriter();
		
		try {
			// Output is init trace plus response, or request plus response once an exchange has
			// run. If an output fails, traceXml keeps its previous value, which can be null.
			if (!exchanging) {
				// only initialize, do not exchange
				xmlOutputter.output(initTraceDoc, writer);
			} else {
				xmlOutputter.output(requestTraceDoc, writer);
			}
			xmlOutputter.output(responseTraceDoc, writer);
			traceXml = writer.toString();
		} catch (IOException e1) {
			;	// no-op
		}
		
		return traceXml;
		
	}	// end-getTraceXml()
	
	/**
	 * Gets local xml length. 
	 * 
	 * @return the trace xml length
	 */
	public int getTraceXmlLength() {
		// This only returns the value stored through setTraceXmlLength(); it is not computed from
		// traceXml.
		return traceXmlLength;
	}
	
	/**
	 * Sets trace xml length, called after send response for completeTracing
	 * dimension.
	 */
	public void setTraceXmlLength(int _length) {
		traceXmlLength = _length;
	}
	
	/**
	 * Build xml document for init parm trace dimension.  
	 */
	public void buildTraceInitParamsXml() {

		// get initParams from plainContainer
		XPlainInitParams initParams = plainContainer.initParams;
	
		// create top level elem
		Element root = new Element("local3270Connect", "urn:Ivory");
		// Setting the root replaces any earlier content, so each connect leaves only the newest
		// trace.
		initTraceDoc.setRootElement(root);
	
		// call add aidKey
		addAidKeyTrace(root);
		// call add trace data
		addTraceData(root);
		
		// add initParams child in xml
		Element initParamsElem = addElement(root, "initParams", null);
		if (initParams != null) {
			addElement(initParamsElem, "host", initParams.host);
			addElement(initParamsElem, "port", Integer.toString(initParams.port));
			addElement(initParamsElem, "secured", Boolean.toString(initParams.secured));
			addElement(initParamsElem, "model", initParams.model);
			addElement(initParamsElem, "codePage", Integer.toString(initParams.codePage));
			addElement(initParamsElem, "timeoutMins", Integer.toString(initParams.timeoutMins));
			addElement(initParamsElem, "unbindClear", Boolean.toString(initParams.unbindClear));
			addElement(initParamsElem, "instanceValid", Boolean.toString(initParams.instanceValid));
			addElement(initParamsElem, "luName", initParams.luName);
		}

		// call build verify params xml
		addVerifyParamsTrace(root);
		
	}	// end-buildTraceInitParamsXml
	
	
	/**
	 * Build xml document for completeTracing dimension.
	 * <p>
	 * Called twice, once to build request XML prior to connect/exchange, again to build 
	 * response XML after connect/exchange.
	 *   
	 * @param _isRequest <code>boolean</code>
	 */
	public void buildTraceXml(boolean _isRequest) {

		Element root = null;
		
		if (_isRequest) {
			// create top level elem
			root = new Element("local3270Request", "urn:Ivory");
			// Each call replaces the previous root, so only the latest request and response are
			// kept.
			requestTraceDoc.setRootElement(root);

			// call add screen trace
			addScreenTrace(root);

			//call add cursorPos trace
			addCursorTrace(root);

			// call build verify params xml
			addVerifyParamsTrace(root);

			// call add aidKey
			addAidKeyTrace(root);
			
			// call add trace data
			addTraceData(root);
			
		} else {
			// create top level elem
			root = new Element("local3270Response", "urn:Ivory");
			responseTraceDoc.setRootElement(root);
			
			// call build verify params xml
			addVerifyParamsTrace(root);

			// call add verif status xml
			addVerifyStatusTrace(root);
					
			// call add screen trace
			addScreenTrace(root);

			// call add cursor trace
			addCursorTrace(root);

			// call add aidKey
			addAidKeyTrace(root);
			
			// call add trace data
			addTraceData(root);
			
			// call add trace enabled
			addTraceEnabled(root);
			
		}
		return; 
	}	// end-buildTraceXml()
	
	/**
	 * Build screen trace xml fragment.
	 */
	private void addScreenTrace(Element _root) {
		
		// add screen child in xml
		XPlainScreen screen = plainContainer.screen;
		if (screen == null) return;

		Element screenElem = addElement(_root, "screen", null);
		// add size child in xml
		XPlainSize size =screen.size;
		if (size != null) {
			Element sizeElem = addElement(screenElem, "size", null);
			addElement(sizeElem, "width", Integer.toString(size.width));
			addElement(sizeElem, "height", Integer.toString(size.height));
		}
			
		// add fields child in xml
		for (int i = 0; i < screen.fields.length; i++) {
			Element XPlainFieldElem = addElement(screenElem, "XPlainField", null);
			// position
			XPlainPosition position = screen.fields[i].position;
			if (position != null) {
				Element positionElem = addElement(XPlainFieldElem, "position", null);
				addElement(positionElem, "row", Integer.toString(position.row));
				addElement(positionElem, "column", Integer.toString(position.column));
			}
			// attbProtected
			addElement(XPlainFieldElem, "attbProtected", Boolean.toString(screen.fields[i].attbProtected));
			// attbModified
			addElement(XPlainFieldElem, "attbModified", Boolean.toString(screen.fields[i].attbModified));
			//text
			addElement(XPlainFieldElem, "text", screen.fields[i].text);
			//attbBits
			addElement(XPlainFieldElem, "attbBits", screen.fields[i].attbBits);
		}
		
		// unformatted
		addElement(screenElem, "unformatted", Boolean.toString(screen.unformatted));
		// instanceValid
		addElement(screenElem, "instanceValid", Boolean.toString(screen.instanceValid));

	}	// end-addScreenTrace()
	
	/**
	 * Build cursor trace xml fragment.
	 */
	private void addCursorTrace(Element _root) {
		// add cursorPosition child in xml
		XPlainPosition cursorPosition = plainContainer.cursorPosition;
		if (cursorPosition != null) {
			Element cursorPositionElem = addElement(_root, "cursorPosition", null);
			addElement(cursorPositionElem, "row", Integer.toString(cursorPosition.row));
			addElement(cursorPositionElem, "column", Integer.toString(cursorPosition.column));
		}

	}	// end-addCursorTrace()
	/**
	 * Build aidKey trace xml fragment.
	 */
	private void addAidKeyTrace(Element _root) {
		// aidKey
		addElement(_root, "aidKey", plainContainer.aidKey);

	}	// end-addAidKeyTrace()
	
	/**
	 * Build trace enabled trace xml fragment.
	 */
	private void addTraceEnabled(Element _root) {
		// traceEnabled
		addElement(_root, "traceEnabled", Boolean.toString(plainContainer.traceEnabled));

	}	// end-addTraceEnabled()
	
	/**
	 * Build trace data xml fragment.
	 */
	private void addTraceData(Element _root) {
		addElement(_root, "traceData", plainContainer.traceData);

	}	// end-addTraceData()
	
	/**
	 * Build verify params trace xml fragment.
	 */
	private void addVerifyParamsTrace(Element _root) {
		
		// add verifyParams child in xml
		XPlainVerify verifyParams = plainContainer.verifyParams;
		if (verifyParams == null) return;

		Element verifyParamsElem = addElement(_root, "verifyParams", null);
		// timeoutSecs
		addElement(verifyParamsElem, "timeoutSecs", Integer.toString(verifyParams.timeoutSecs));
		// add items child in xml
		for (int i = 0; i < verifyParams.verifyItems.length; i++) {
			Element XPlainVerifyItemElem = addElement(verifyParamsElem, "XPlainVerifyItem", null);
			XPlainSize screenSize = verifyParams.verifyItems[i].screenSize;
			if (screenSize != null) {
				Element screenSizeElem = addElement(XPlainVerifyItemElem, "screenSize", null);
				addElement(screenSizeElem, "width", Integer.toString(screenSize.width));
				addElement(screenSizeElem, "height", Integer.toString(screenSize.height));
			}
			addElement(XPlainVerifyItemElem, "attributeNumber", Integer.toString(verifyParams.verifyItems[i].attributeNumber));
			addElement(XPlainVerifyItemElem, "sendNumber", Integer.toString(verifyParams.verifyItems[i].sendNumber));
			addElement(XPlainVerifyItemElem, "attributeOffsetsString", verifyParams.verifyItems[i].attributeOffsetsString);
			addElement(XPlainVerifyItemElem, "textItemsString", verifyParams.verifyItems[i].textItemsString);
			addElement(XPlainVerifyItemElem, "mapName", verifyParams.verifyItems[i].mapName);
			addElement(XPlainVerifyItemElem, "instanceValid", Boolean.toString(verifyParams.verifyItems[i].instanceValid));
		}
		
	}	// end-addVerifyParamsTrace()

	/**
	 * Build verify status trace xml fragment.
	 */
	private void addVerifyStatusTrace(Element _root) {
		
		// create verifyStatus child in xml
		XPlainVerifyStatus verifyStatus = plainContainer.verifyStatus;
		if (verifyStatus == null) return;

		Element verifyStatusElem = addElement(_root, "verifyStatus", null);
		// add selectedItemIndex
		addElement(verifyStatusElem, "selectedItemIndex", Integer.toString(verifyStatus.selectedItemIndex));
		
		// add verifyStatusItems of child xml
		for (int i = 0; i < verifyStatus.verifyStatusItems.length; i++) {
			Element verifyStatusItemsElem = addElement(verifyStatusElem, "XPlainVerifyStatusItem", null);
			addElement(verifyStatusItemsElem, "mapName", verifyStatus.verifyStatusItems[i].mapName);
			addElement(verifyStatusItemsElem, "screenSizeStatus", Integer.toString(verifyStatus.verifyStatusItems[i].screenSizeStatus));
			addElement(verifyStatusItemsElem, "attributeNumberStatus", Integer.toString(verifyStatus.verifyStatusItems[i].attributeNumberStatus));
			addElement(verifyStatusItemsElem, "attributeOffsetsStatus", Integer.toString(verifyStatus.verifyStatusItems[i].attributeOffsetsStatus));
			addElement(verifyStatusItemsElem, "textItemsStatus", Integer.toString(verifyStatus.verifyStatusItems[i].textItemsStatus));
			addElement(verifyStatusItemsElem, "sendNumberStatus", Integer.toString(verifyStatus.verifyStatusItems[i].sendNumberStatus));
			addElement(verifyStatusItemsElem, "instanceValid", Boolean.toString(verifyStatus.verifyStatusItems[i].instanceValid));
		}
		
		// requestTimedout
		addElement(verifyStatusElem, "requestTimedout", Boolean.toString(verifyStatus.requestTimedout));
		return;
		
	} 	// end-addVerifyStatusTrace()

	/**
	 * Add element
	 * @param _parent the parent element
	 * @param _name name of the child element
	 * @param _value text content of the child element, or null
	 */
	private Element addElement(Element _parent, String _name, String _value) {
		Element child = new Element(_name, "urn:Ivory");
		if (_value != null) {
			// For a null value the element is still added, but empty, so the XML keeps a fixed
			// shape.
			child.addContent(_value);
		}
		_parent.addContent(child);
		return child;
		
	}	// end-addElement()

		
}	// end-class IvoryServer3270wsLocal
