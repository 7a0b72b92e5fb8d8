package talletix;

import java.io.Serializable;

/**
 * This class represents an entity in a given
 * cryptographic system.
 */
public class Entity implements Serializable {
	/** The name of the entity. */
	String name;

	static final long serialVersionUID = 2863071845464623355L;

	/**
	 * Tests for equality.
	 * @param e Entity to compare with.
	 * @return <tt>true</tt> if <tt>e</tt> represents this entity; <tt>false</tt> otherwise.
	 */
	public boolean equals(Entity e) {
		// Equal when the names are equal. This entity's name must be non-null; a null argument
		// gives false.
		if (e == null)
			return false;
		return (name.equals(e.getName()));
	}

	/**
	 * Tests for equality.
	 * @param obj Object to compare with.
	 * @return <tt>true</tt> if <tt>obj</tt> represents this entity; <tt>false</tt> otherwise.
	 */
	public boolean equals(Object obj) {
		// Any other type, including null, gives false.
		if (obj instanceof Entity)
			return equals((Entity)obj);
		else
			return false;
	}

	/**
	 * Gets a hash code consistent with {@link #equals(Object)}.
	 * @return The hash code of this entity.
	 */
	public int hashCode() {
		// Matches equals, which compares names only; a null name hashes to 0.
		return (name == null) ? 0 : name.hashCode();
	}

	/**
	 * Gets the name of this entity.
	 * @return The name of this entity.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of this entity.
	 * @param name The new name of this entity.
	 */
	public void setName(String name) {
		this.name = name;
	}
}
