/*
 * Carries one request or reply between client and service: identity strings, connection and trace
 * flags, an aid key, and nested init, verify, screen and cursor objects. Public fields and bean
 * accessors hold the same state, and the helper, serializer and deserializer map the accessor
 * names to XML elements. equals and hashCode cover every field. They use per-instance, per-thread
 * markers so that a cycle of nested objects pointing back to this one ends instead of recursing
 * forever.
 */
package Ivory;

import java.io.Serializable;

/**
 * XPlain Container class used in Webservices.
 *
 * <pre>
 * Serialization helpers in the Ivory package:
 * XPlainContainer_Deser.java
 * XPlainContainer_Helper.java
 * XPlainContainer_Ser.java
 * </pre>
 *
 */

public class XPlainContainer implements Serializable {

	public String syncID = null;
	public String requestURI = null;
	public String clientID = null;
	public boolean connected = false;
	public XPlainInitParams  initParams = null;
	public XPlainVerify  verifyParams = null;
	public XPlainVerifyStatus  verifyStatus = null;
	public XPlainScreen screen = null;
	public XPlainPosition cursorPosition = null;
	public String aidKey = null;
	public String traceData = null;
	public boolean traceEnabled = false;

	// Per-thread guards against endless recursion in equals() and hashCode()
	private transient ThreadLocal __equalsCalc;
	/**
	 * Both markers are transient, so they are not serialised; after deserialisation they are null
	 * and are created again on first use.
	 */
	private transient ThreadLocal __hashCodeCalc;

	public XPlainContainer() {}

	public String getSyncID() {
		return syncID;
	}

	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public XPlainInitParams getInitParams() {
		return initParams;
	}

	public void setInitParams(XPlainInitParams initParams) {
		this.initParams = initParams;
	}

	public XPlainVerify getVerifyParams() {
		return verifyParams;
	}

	public void setVerifyParams(XPlainVerify verifyParams) {
		this.verifyParams = verifyParams;
	}

	public XPlainVerifyStatus getVerifyStatus() {
		return verifyStatus;
	}

	public void setVerifyStatus(XPlainVerifyStatus verifyStatus) {
		this.verifyStatus = verifyStatus;
	}

	public XPlainScreen getScreen() {
		return screen;
	}

	public void setScreen(XPlainScreen screen) {
		this.screen = screen;
	}

	public XPlainPosition getCursorPosition() {
		return cursorPosition;
	}

	public void setCursorPosition(XPlainPosition cursorPosition) {
		this.cursorPosition = cursorPosition;
	}

	public String getAidKey() {
		return aidKey;
	}

	public void setAidKey(String aidKey) {
		this.aidKey = aidKey;
	}

	public String getTraceData() {
		return traceData;
	}

	public void setTraceData(String traceData) {
		this.traceData = traceData;
	}

	public boolean isTraceEnabled() {
		return traceEnabled;
	}

	public void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
	}

	/**
	 * Compares the strings and flags first, since they are cheap and cannot recurse, then the five
	 * nested objects; a null on both sides counts as a match.
	 */
	public boolean equals(java.lang.Object obj) {
		if (obj == null) return false;
		if (obj.getClass() != getClass()) return false;

		XPlainContainer testObj = (XPlainContainer) obj;

		boolean identMatch = true;

		identMatch = identMatch &&
			((this.syncID==null && testObj.getSyncID() == null) ||
			(this.syncID != null && this.syncID.equals(testObj.getSyncID())));
		identMatch = identMatch &&
			((this.requestURI==null && testObj.getRequestURI() == null) ||
			(this.requestURI != null && this.requestURI.equals(testObj.getRequestURI())));
		identMatch = identMatch &&
			((this.clientID==null && testObj.getClientID() == null) ||
			(this.clientID != null && this.clientID.equals(testObj.getClientID())));
		identMatch = identMatch &&
			this.connected == testObj.isConnected();
		
		identMatch = identMatch &&
			((this.aidKey==null && testObj.getAidKey() == null) ||
			(this.aidKey != null && this.aidKey.equals(testObj.getAidKey())));
		identMatch = identMatch &&
			((this.traceData==null && testObj.getTraceData() == null) ||
			(this.traceData != null && this.traceData.equals(testObj.getTraceData())));
		
		identMatch = identMatch &&
			this.traceEnabled == testObj.isTraceEnabled();
			
		if (!identMatch) return false;

		// Created on first use; the second null check inside the lock keeps a thread that waited
		// from replacing a marker another thread has just made.
		if (__equalsCalc == null) {
			synchronized (this) {
				if (__equalsCalc == null) {
					__equalsCalc = new ThreadLocal();
				}
			}
		}

		// A stored object means this thread is already comparing this instance further up the
		// stack and has reached it again through a cycle. The answer is then whether the same
		// partner came back, rather than a fresh comparison.
		XPlainContainer calcObj = (XPlainContainer) __equalsCalc.get();
		if (calcObj != null) {
			return (calcObj == obj);
		}

		if (this == obj) return true;

		// The partner is recorded before the nested equals calls and cleared afterwards, so only
		// this thread's own re-entry sees it.
		__equalsCalc.set(obj);

		boolean _equals;
		_equals =
			((this.initParams==null && testObj.getInitParams() == null) ||
			(this.initParams != null && this.initParams.equals(testObj.getInitParams()))) &&
			((this.verifyParams==null && testObj.getVerifyParams() == null) ||
			(this.verifyParams != null && this.verifyParams.equals(testObj.getVerifyParams()))) &&
			((this.verifyStatus==null && testObj.getVerifyStatus() == null) ||
			(this.verifyStatus != null && this.verifyStatus.equals(testObj.getVerifyStatus()))) &&
			((this.screen==null && testObj.getScreen() == null) ||
			(this.screen != null && this.screen.equals(testObj.getScreen()))) &&
			((this.cursorPosition==null && testObj.getCursorPosition() == null) ||
			(this.cursorPosition != null && this.cursorPosition.equals(testObj.getCursorPosition())));

		__equalsCalc.set(null);

		return _equals;
	}

	public int hashCode() {
		if (__hashCodeCalc == null) {
			synchronized (this) {
				if (__hashCodeCalc == null) {
					__hashCodeCalc = new ThreadLocal();
				}
			}
		}
		// A set marker means this hashCode is already running on this thread, so a cycle
		// contributes 0 instead of recursing.
		if ((XPlainContainer) __hashCodeCalc.get() != null) {
			return 0;
		}
		__hashCodeCalc.set(this);
		// Sum of the field hashes starting from 1; a null adds nothing, true adds 1231 and false
		// adds 1237 (the Boolean hash values). With all references null and both flags false the
		// result is 1 + 1237 + 1237 = 2475. The sum wraps on int overflow and ignores field order.
		int _hashCode = 1;

		if (getSyncID() != null)
			_hashCode += getSyncID().hashCode();

		if (getRequestURI() != null)
			_hashCode += getRequestURI().hashCode();

		if (getClientID() != null)
			_hashCode += getClientID().hashCode();

		_hashCode += (new Boolean( isConnected() )).hashCode();

		if (getInitParams() != null)
			_hashCode += getInitParams().hashCode();

		if (getVerifyParams() != null)
			_hashCode += getVerifyParams().hashCode();

		if (getVerifyStatus() != null)
			_hashCode += getVerifyStatus().hashCode();

		if (getScreen() != null)
			_hashCode += getScreen().hashCode();

		if (getCursorPosition() != null)
			_hashCode += getCursorPosition().hashCode();

		if (getAidKey() != null)
			_hashCode += getAidKey().hashCode();

		if (getTraceData() != null)
			_hashCode += getTraceData().hashCode();

		_hashCode += (new Boolean( isTraceEnabled() )).hashCode();

		__hashCodeCalc.set(null);

		return _hashCode;
	}

}
