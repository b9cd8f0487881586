package net.welsarel.mc.watchfox.api;

/**
 * Identifies a block by type and metadata.
 *
 */
public final class SimpleBlock {
	/**
	 * Identifies a block by its numeric type ID together with its data value.
	 */
	public final int type;
	/**
	 * The data value, which together with type names the block.
	 */
	public final byte metadata;
	
	/**
	 * Both values are stored as given; neither is range-checked.
	 */
	public SimpleBlock(int type, byte metadata) {
		this.type = type;
		this.metadata = metadata;
	}
}
