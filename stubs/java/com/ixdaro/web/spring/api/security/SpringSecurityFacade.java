// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.security;

import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/** The security facade over Spring Security's context of the current thread. */
public class SpringSecurityFacade implements ISecurityFacade {

	/** Whether {@code authentication} is Spring Security's anonymous user. */
	public static boolean isAnonymous(final Authentication authentication) {
		return authentication instanceof AnonymousAuthenticationToken;
	}

	@Override
	public ISecurityDetails snapshotSecurityDetails() {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return null;
		}
		final Set<String> authorities = new LinkedHashSet<>();
		for (final GrantedAuthority authority : authentication.getAuthorities()) {
			authorities.add(authority.getAuthority());
		}
		return new SecurityDetails(authentication.getName(), Set.copyOf(authorities), isAnonymous(authentication), authentication);
	}

	@Override
	public void setSecurityDetails(final ISecurityDetails details) {
		if (details == null) {
			clearSecurityDetails();
			return;
		}
		final Authentication authentication =
				details instanceof SecurityDetails snapshot
						? snapshot.authentication()
						: UsernamePasswordAuthenticationToken.authenticated(
								details.getUserName(),
								null,
								AuthorityUtils.createAuthorityList(details.getGrantedAuthorities().toArray(String[]::new)));
		final SecurityContext context = SecurityContextHolder.createEmptyContext();
		context.setAuthentication(authentication);
		SecurityContextHolder.setContext(context);
	}

	@Override
	public void clearSecurityDetails() {
		SecurityContextHolder.clearContext();
	}

	private record SecurityDetails(String userName, Set<String> grantedAuthorities, boolean anonymous, Authentication authentication)
			implements ISecurityDetails {

		@Override
		public String getUserName() {
			return userName;
		}

		@Override
		public Set<String> getGrantedAuthorities() {
			return grantedAuthorities;
		}

		@Override
		public boolean isAnonymous() {
			return anonymous;
		}
	}
}
