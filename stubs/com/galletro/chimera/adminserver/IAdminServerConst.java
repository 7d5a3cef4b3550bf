// Stand-in for the administration server that hosts the plug-in: its shared constants.
package com.galletro.chimera.adminserver;

public interface IAdminServerConst {
	/** AES key (16 bytes) with which both sides encrypt the Shiro security token. */
	byte[] shiroPassPhrase = {
		0x41, 0x64, 0x6d, 0x53, 0x72, 0x76, 0x2d, 0x53, 0x68, 0x69, 0x72, 0x6f, 0x2d, 0x4b, 0x65, 0x79 };
}
