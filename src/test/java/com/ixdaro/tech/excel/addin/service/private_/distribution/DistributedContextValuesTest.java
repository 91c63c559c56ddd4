/*
 * Tests the context-value metadata service against an in-process sales cluster, where the query
 * cube Sales draws on the data cubes Sales_EU and Sales_AM. Each test logs in as user, sets that
 * user's time limit directly on the context-value managers of the data cubes, and asks the service
 * for the descriptions for Sales. When the data cubes agree, their answers are merged: final
 * members are united and the shared current value is kept. When only one was changed, the service
 * fails with a ServiceDependencyException caused by an IllegalArgumentException.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.dist.SalesCluster;
import com.ixdaro.example.engine.QueriesTimeLimit;
import com.ixdaro.example.engine.cluster.DataCube;
import com.ixdaro.example.engine.cluster.LoopbackCluster;
import com.ixdaro.tech.core.api.exceptions.service.ServiceDependencyException;
import com.ixdaro.tech.excel.addin.service.internal.service.ContextValueMetadataService;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class DistributedContextValuesTest {

	/**
	 * A new cluster is created for each test instance, so under JUnit's default per-method
	 * lifecycle each test starts with fresh context values.
	 */
	private final LoopbackCluster cluster = SalesCluster.create();
	private final ContextValueMetadataService service =
			ContextValueMetadataService.create(cluster.getManager(), cluster.getQueryContextValueManager());

	@BeforeEach
	void login() {
		// Authenticates as user on the test thread before each test, so values set and read belong
		// to the same user.
		SecurityContextHolder.getContext().setAuthentication(
				UsernamePasswordAuthenticationToken.authenticated("user", null, List.of()));
	}

	@AfterEach
	void logout() {
		// Clears the thread's authentication so it does not carry into later tests on the same
		// thread.
		SecurityContextHolder.clearContext();
	}

	/** Sets the user's time limit on the data cube. */
	private void setTimeLimit(final String dataCube, final int seconds) {
		((DataCube) cluster.getManager().getActivePivot(dataCube)).getMessenger().getContextValueManager()
				.setContextValue(dataCube, new QueriesTimeLimit(seconds));
	}

	@Test
	void mergesTheDataCubesAnswers() {
		// Both data cubes get 30, so they agree and the merged current value is 30 rather than the
		// default 60.
		setTimeLimit("Sales_EU", 30);
		setTimeLimit("Sales_AM", 30);

		final Map<String, ContextValueDescription> descriptions = service.getContextValues("Sales").stream()
				.collect(Collectors.toMap(ContextValueDescription::getContextValueKey, Function.identity()));

		assertThat(descriptions).containsOnlyKeys("comparingParameter", "finalMember", "queriesTimeLimit");
		// Sales_EU's France and Germany are joined with Sales_AM's USA and Canada, in any order.
		assertThat(descriptions.get("finalMember").getAvailableValuesIfDiscrete())
				.containsExactlyInAnyOrder("France", "Germany", "USA", "Canada");
		final ContextValueDescription timeLimit = descriptions.get("queriesTimeLimit");
		assertThat(timeLimit.getCurrentValue()).isEqualTo("30");
		assertThat(timeLimit.getDescription()).isEqualTo("The longest time a query may run, in seconds");
		assertThat(timeLimit.getCategory()).isEqualTo("Queries");
	}

	@Test
	void refusesDataCubesThatDisagreeOnACurrentValue() {
		// Only Sales_EU changes. It reports 30 while Sales_AM keeps its default, so the merge
		// meets two different current values.
		setTimeLimit("Sales_EU", 30);

		assertThatThrownBy(() -> service.getContextValues("Sales"))
				.isInstanceOf(ServiceDependencyException.class)
				.hasRootCauseInstanceOf(IllegalArgumentException.class);
	}
}
