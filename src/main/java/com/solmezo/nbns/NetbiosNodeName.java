/*
 * An immutable record of one registered name: the NetbiosName, its node type, whether it is a
 * group name, and the raw flags value as given. toString tags the name as group or unique,
 * followed by the node type.
 */
package com.solmezo.nbns;

public class NetbiosNodeName {
	public NetbiosNodeName(
			NetbiosName name,
			NetbiosNodeType type,
			boolean isGroup,
			int nbFlags
	) {
		this.name = name;
		this.nodeType = type;
		this.isGroup = isGroup;
		this.nbFlags = nbFlags;
	}

	public NetbiosName getName() {
		return name;
	}

	public int getNbFlags() {
		return nbFlags;
	}

	public NetbiosNodeType getNodeType() {
		return nodeType;
	}

	public boolean isGroup() {
		return isGroup;
	}

	private final NetbiosName name;
	private final NetbiosNodeType nodeType;
	private final boolean isGroup;
	private final int nbFlags;

	@Override
	public String toString() {
		return name.toString() + (isGroup? " (group)": " (unique)") + ' ' + nodeType.toString();
	}

}
