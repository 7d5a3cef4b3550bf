/*
 * Shiro realm that authenticates a username and password token through acctAuthenticate,
 * restricted to the group names configured in the admin server arguments. It reaches the admin
 * server through ActiveMQManagementPlugin.get(), so that plugin must have been initialized first.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.common.log.ProLog;
import com.galletro.common.util.acctAuthenticate;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Subject security realm for authenticating sessions.
 */
public class AuthenticationRealm extends AuthenticatingRealm {

    /**
     * Constructs Realm.
     */
    public AuthenticationRealm() {
    }

    /**
     * Constructs Realm with caching.
     * 
     * @param cacheManager
     */
    public AuthenticationRealm(CacheManager cacheManager) {
        // The default SimpleCredentialsMatcher compares the token credentials for equality with
        // those returned by doGetAuthenticationInfo.
        super(cacheManager, new SimpleCredentialsMatcher());
    }

    /**
     * Constructs Realm with CredentialsMatcher.
     * 
     * @param matcher
     */
    public AuthenticationRealm(CredentialsMatcher matcher) {
        super(null, matcher);
    }

    /**
     * Constructs Realm with caching and CredentialsMatcher.
     * 
     * @param cacheManager
     * @param matcher
     */
    public AuthenticationRealm(CacheManager cacheManager, CredentialsMatcher matcher) {
        super(cacheManager, matcher);
    }

    @Override
    public String getName() {
       return "AuthenticationRealm";
    }

    @Override
    public boolean supports(AuthenticationToken token) {
    	// Accepts every authentication token type
        return true;
    }

	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken tokenAuthnUserPwd) throws AuthenticationException {

		boolean bUserValid = false;		
		// Any Throwable is logged and leaves bUserValid false, which ends in the
		// AuthenticationException below. This includes a null plugin instance or credentials that
		// are not a char array.
		try {			
			acctAuthenticate ua = new acctAuthenticate();
			AdminServer as = (AdminServer) ActiveMQManagementPlugin.get().getAdminServer();
			String cValidGroupNames = as.m_args.getGroups();
			// When the admin server is configured not to audit successful authentication, the
			// validator is told the same.
			if (as.m_args.isNoAuditSuccAuth()) {
				ua.setNoAuditSuccAuth();
			}
			String user = (String)tokenAuthnUserPwd.getPrincipal();
			String password = new String((char[])tokenAuthnUserPwd.getCredentials());
			bUserValid = ua.validate(user, password, cValidGroupNames);
		} catch (Throwable th) {
			// Any failure leaves the user unauthenticated.
			ProLog.logX(th);
		}

		if (!bUserValid) {
			ProLog.logd("AdminServer", 5, "System authentication failed!!!");
			throw new AuthenticationException("System authentication failed!!!");
		} else {
			ProLog.logd("AdminServer", 5, "System authentication passed.");
		}

		// Returns the token's own principal and credentials, so the matcher set on this realm
		// compares the token with itself and the validate call above is the actual check.
		return new SimpleAuthenticationInfo(tokenAuthnUserPwd.getPrincipal(),
				tokenAuthnUserPwd.getCredentials(), getName());
	}

    @Override
    public void onLogout(PrincipalCollection principals) {        
    } 
}
