// Stand-in for the administration server that hosts the plug-in: its licence check contract.
package com.galletro.chimera.adminserver;

import java.util.Vector;

public interface IAdminLicenseCheck {
	boolean adminLicenseCheck(String cAdminROLE, Vector vGroupList);
}
