/*
 * Holds the settings for a host connection as a serializable bean with public fields and matching
 * accessors, and defines value equality over all nine data fields. equals and hashCode each use a
 * per-thread guard, created lazily under a lock on the instance. The guards are transient, so a
 * deserialized copy starts with them null and recreates them on first use. Because both methods
 * read the same fields, two instances that compare equal also produce the same hash.
 */
package Ivory;

import java.io.Serializable;

public class XPlainInitParams
	implements Serializable
{
	/**
	 * Null until equals first needs it; hashGuard below works the same way for hashCode.
	 */
	private transient ThreadLocal equalsGuard;
	private transient ThreadLocal hashGuard;
	public String host;
	public int port;
	public boolean secured;
	public String model;
	public int codePage;
	public int timeoutMins;
	public String luName;
	public boolean unbindClear;
	public boolean instanceValid;

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isSecured() {
		return secured;
	}
	public void setSecured(boolean secured) {
		this.secured = secured;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public int getCodePage() {
		return codePage;
	}
	public void setCodePage(int codePage) {
		this.codePage = codePage;
	}
	public int getTimeoutMins() {
		return timeoutMins;
	}
	public void setTimeoutMins(int timeoutMins) {
		this.timeoutMins = timeoutMins;
	}
	public String getLuName() {
		return luName;
	}
	public void setLuName(String luName) {
		this.luName = luName;
	}
	public boolean isUnbindClear() {
		return unbindClear;
	}
	public void setUnbindClear(boolean unbindClear) {
		this.unbindClear = unbindClear;
	}
	public boolean isInstanceValid() {
		return instanceValid;
	}
	public void setInstanceValid(boolean instanceValid) {
		this.instanceValid = instanceValid;
	}
	
	@Override
	public boolean equals(Object other) {
		// Different runtime classes never compare equal, even a subclass with identical fields.
		if (other == null) return false;
		if (other.getClass() != this.getClass()) return false;

		XPlainInitParams otherImpl = (XPlainInitParams) other;
		boolean _equals;

		// Strings are compared null-safely: both null counts as a match, but a null on one side
		// only does not. Ints and booleans are compared directly.
		_equals = 
			(
				((this.host == null && otherImpl.getHost()== null ) ||
				 (this.host != null &&
				  this.host.equals(otherImpl.getHost()))) &&
				 this.port == otherImpl.getPort() &&
				 this.secured == otherImpl.isSecured() &&
				 ((this.model == null && otherImpl.getModel()== null ) ||
				  (this.model != null &&
				   this.model.equals(otherImpl.getModel()))) &&
				 this.codePage == otherImpl.getCodePage() &&
				 this.timeoutMins == otherImpl.getTimeoutMins() &&
				 ((this.luName == null && otherImpl.getLuName()== null ) ||
				  (this.luName != null &&
				   this.luName.equals(otherImpl.getLuName()))) &&
				 this.unbindClear == otherImpl.isUnbindClear() &&
				 this.instanceValid == otherImpl.isInstanceValid() 
			);

		if (!_equals) return false;

		// Double-checked creation takes the lock only while the guard is still null, and the
		// second check stops two threads from each installing a ThreadLocal.
		if (equalsGuard == null) {
			synchronized (this) {
				if (equalsGuard == null) {
					equalsGuard = new ThreadLocal();
				}
			}
		}
		Object val = (XPlainInitParams) equalsGuard.get();
		// When this thread already holds a guard value, the answer becomes identity with that
		// object instead of the field comparison.
		if (val != null) return val == other;
		if (this == other) return true;

		equalsGuard.set(other); // Set guard
		equalsGuard.set(null); // Remove guard

		return _equals;
	}
	@Override
	public int hashCode() {
		if (hashGuard == null) {
			synchronized (this) {
				if (hashGuard == null) {
					hashGuard = new ThreadLocal();
				}
			}
		}
		Object val = (XPlainInitParams) hashGuard.get();
		// A nested call on this thread while the hash is being computed returns 0 instead of
		// recursing.
		if (val != null) return 0; //Already being called on this object

		hashGuard.set(this); // Set guard

		// Starts at 1 and adds each part: string hashes only when non-null, ints directly, and
		// Boolean hashes (1231 for true, 1237 for false). Example: host, model and luName null,
		// port 23, secured false, codePage 37, timeoutMins 0, unbindClear false and instanceValid
		// true give 1+23+1237+37+0+1237+1231 = 3766. Large sums wrap as int overflow.
		int _hashCode = 1;
		if (getHost() != null) {
			_hashCode += getHost().hashCode();
		}
		_hashCode += 
			getPort() + new Boolean(isSecured()).hashCode();
		if (getModel() != null) {
			_hashCode += getModel().hashCode();
		}
		_hashCode += 
			getCodePage() + getTimeoutMins();
		if (getLuName() != null) {
			_hashCode += getLuName().hashCode();
		}
		_hashCode += 
			new Boolean(isUnbindClear()).hashCode() + new Boolean(isInstanceValid()).hashCode();

		// Clearing the guard lets the next call on this thread compute a fresh hash.
		hashGuard.set(null); // Remove guard
		return _hashCode;
	}
}
