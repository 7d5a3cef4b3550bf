// Stand-in for the administration server that hosts the plug-in: its OS account check. A sign-in
// stand-in: it accepts only the one account that the settings fathom.account.user, .password and
// .group give, when that group is one of the valid groups; it refuses everything else.
package com.galletro.common.util;

import com.galletro.common.log.ProLog;

import java.util.Arrays;

public class acctAuthenticate {
	private boolean noAuditSuccAuth;

	public void setNoAuditSuccAuth() {
		noAuditSuccAuth = true;
	}

	public boolean validate(String user, String password, String validGroups) {
		String accountUser = System.getProperty("fathom.account.user");
		String accountPassword = System.getProperty("fathom.account.password");
		String accountGroup = System.getProperty("fathom.account.group");
		if (accountUser == null || accountPassword == null || accountGroup == null || validGroups == null) {
			return false;
		}
		boolean valid = accountUser.equals(user) && accountPassword.equals(password)
				&& Arrays.asList(validGroups.split("\\s*,\\s*")).contains(accountGroup);
		if (valid && !noAuditSuccAuth) {
			ProLog.logd("AdminServer", 2, "User %s authenticated.", new Object[]{user});
		}
		return valid;
	}
}
