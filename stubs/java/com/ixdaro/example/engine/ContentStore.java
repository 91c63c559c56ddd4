// Example host's cube engine (stand-in for the host's content service): calculated members, named sets, KPIs.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMdxElementDescription;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.ElementsWithPermissions;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.ForbiddenAccessException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MDX elements users save on each cube, in memory, each with its owners (who may change it) and
 * readers. Null owners or readers stand for the current user, or keep those of the element replaced.
 */
public final class ContentStore implements IConfigurationService, IActivePivotContentService {

	/** A named set ({@code kind} "set") or a KPI ({@code kind} "kpi"). */
	public record NamedElement(String kind, String getUniqueName, String expression) implements IMdxElementDescription {}

	/** The calculated members declared in a cube, as a context holds them (none unless set). */
	public record MdxContext(List<ICalculatedMemberDescription> getCalculatedMembers) implements IMdxContext {
		@Override
		public Class<? extends IContextValue> getContextInterface() {
			return IMdxContext.class;
		}
	}

	private record Entry(IMdxElementDescription description, Collection<String> owners, Collection<String> readers)
			implements IDescriptionWithPermissions<IMdxElementDescription> {
		@Override
		public IMdxElementDescription getDescription() {
			return description;
		}
	}

	/** Elements by cube, then kind, then unique name. */
	private final Map<String, Map<String, Map<String, Entry>>> elements = new ConcurrentHashMap<>();

	private static String kind(final IMdxElementDescription description) {
		return description instanceof NamedElement named ? named.kind() : "member";
	}

	private Map<String, Entry> elements(final String cubeName, final String kind) {
		return elements.computeIfAbsent(cubeName, c -> new ConcurrentHashMap<>())
				.computeIfAbsent(kind, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	private static boolean isAmong(final Collection<String> principals) {
		return principals.stream().anyMatch(UserContexts.currentPrincipals()::contains);
	}

	private static boolean canRead(final Entry entry) {
		return isAmong(entry.owners()) || isAmong(entry.readers());
	}

	@Override
	public void createCalculatedMember(final String cubeName, final ICalculatedMemberDescription description,
			final Collection<String> owners, final Collection<String> readers) {
		if (elements(cubeName, "member").containsKey(description.getUniqueName())) {
			throw new BadArgumentException("The calculated member " + description.getUniqueName() + " already exists.");
		}
		putMdxElement(cubeName, description, owners, readers);
	}

	@Override
	public void putMdxElement(final String cubeName, final IMdxElementDescription description,
			final Collection<String> owners, final Collection<String> readers) {
		final Map<String, Entry> store = elements(cubeName, kind(description));
		final Entry existing = store.get(description.getUniqueName());
		if (existing != null && !isAmong(existing.owners())) {
			throw new ForbiddenAccessException("Only an owner may change " + description.getUniqueName() + ".");
		}
		final Set<String> user = Set.of(UserContexts.currentUser());
		store.put(description.getUniqueName(), new Entry(description,
				List.copyOf(owners != null ? owners : existing != null ? existing.owners() : user),
				List.copyOf(readers != null ? readers : existing != null ? existing.readers() : user)));
	}

	@Override
	public void removeCalculatedMember(final String cubeName, final String uniqueName) {
		final Entry existing = elements(cubeName, "member").get(uniqueName);
		if (existing == null) {
			throw new NotFoundException("No calculated member " + uniqueName + " in the cube " + cubeName + ".");
		}
		if (!isAmong(existing.owners())) {
			throw new ForbiddenAccessException("Only an owner may remove " + uniqueName + ".");
		}
		elements(cubeName, "member").remove(uniqueName);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public IDescriptionWithPermissions<ICalculatedMemberDescription> getCalculatedMember(
			final String cubeName, final String uniqueName) {
		final Entry entry = elements(cubeName, "member").get(uniqueName);
		if (entry == null) {
			return null;
		}
		if (!canRead(entry)) {
			throw new ForbiddenAccessException("The calculated member " + uniqueName + " is not shared with you.");
		}
		return (IDescriptionWithPermissions) entry;
	}

	/** The readable elements of this kind ("member", "set" or "kpi"), by unique name. */
	Map<String, IMdxElementDescription> readable(final String cubeName, final String kind) {
		final Map<String, IMdxElementDescription> readable = new LinkedHashMap<>();
		synchronized (elements(cubeName, kind)) {
			elements(cubeName, kind).forEach((name, entry) -> {
				if (canRead(entry)) {
					readable.put(name, entry.description());
				}
			});
		}
		return readable;
	}

	private ElementsWithPermissions withPermissions(final String cubeName, final String kind) {
		final Map<String, ElementsWithPermissions.Permissions> permissions = new LinkedHashMap<>();
		readable(cubeName, kind).keySet().forEach(name -> {
			final Entry entry = elements(cubeName, kind).get(name);
			permissions.put(name, new ElementsWithPermissions.Permissions(entry.owners(), entry.readers()));
		});
		return new ElementsWithPermissions(permissions);
	}

	@Override
	public ElementsWithPermissions getCalculatedMembers(final String cubeName) {
		return withPermissions(cubeName, "member");
	}

	@Override
	public ElementsWithPermissions getNamedSets(final String cubeName) {
		return withPermissions(cubeName, "set");
	}

	@Override
	public ElementsWithPermissions getKpis(final String cubeName) {
		return withPermissions(cubeName, "kpi");
	}
}
