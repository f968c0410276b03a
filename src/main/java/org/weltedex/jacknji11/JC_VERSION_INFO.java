package org.weltedex.jacknji11;

public class JC_VERSION_INFO {
	public byte Major; //!< major version number of the library
	public byte Minor; //!< minor version number of the library
	public byte Release; //!< release number of the library
}
