/*
 * Tests a MessageSender registered through CommunicationRegistration on SalesCluster. Each data
 * cube answers a TotalRequest with the grand total of the requested measure. The output processor
 * turns the answers into sorted per-cube lines plus their sum. The test sends once with
 * distribution running, once after stopping it, where the result must fail, and once after
 * restarting, where both data cubes must answer again. Registration has to happen on the manager
 * before the query cube's messenger is used.
 */
package com.ixdaro.activepivot.dist.impl.avinternal.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.dist.SalesCluster;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Answer;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.CubeIdentifier;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Request;
import com.ixdaro.activepivot.dist.impl.internal.distribution.impl.DistributionUtil;
import com.ixdaro.activepivot.dist.querynode.internal.cube.IInternalMultiVersionDistributedActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class MessageSenderTest {

	record TotalRequest(String measure) implements Request {}

	record TotalAnswer(String idInCluster, double total) implements Answer {}

	/**
	 * byCube holds one sorted line per answering cube, so equality does not depend on the order
	 * the answers arrive in.
	 */
	record Totals(List<String> byCube, double total) implements ProcessedOutput {}

	@Test
	void sendsToEveryDataCubeAcrossStopAndStart() throws Exception {
		final IActivePivotManager manager = SalesCluster.create().getManager();
		// The handler runs once per data cube and looks the cube up by pivot id on the same
		// manager, since the loopback cluster keeps all cubes in one manager. The output processor
		// sorts the lines and sums the totals: 945 + 1210 = 2155.
		final MessageSender<TotalRequest, Totals> sender = CommunicationRegistration.startRegistering(TotalRequest.class)
				.onMessageReceived((TotalRequest request, CubeIdentifier cube) ->
						new TotalAnswer(cube.getIdInCluster(), total(manager.getActivePivot(cube.getPivotId()).getHead(), request.measure())))
				.processOutput((TotalRequest request, List<Pair<CubeIdentifier, TotalAnswer>> answers) -> new Totals(
						answers.stream().map(a -> a.getKey().getPivotId() + "=" + a.getValue().total() + " " + a.getValue().idInCluster()).sorted().toList(),
						answers.stream().mapToDouble(a -> a.getValue().total()).sum()))
				.register(manager);
		final IDistributedMessenger messenger =
				((IInternalMultiVersionDistributedActivePivot) manager.getActivePivot("Sales")).getMessenger();

		// Waits until the messenger sees three members. The last argument bounds the wait, and
		// exceeding it throws TimeoutException.
		DistributionUtil.awaitMembers(3, messenger, 5);
		// Sales (sales.csv): Europe 520 + 690, America 470 + 475.
		assertThat(sender.sendMessage(new TotalRequest("Sales"), "Sales").get()).isEqualTo(new Totals(List.of(
				"Sales_AM=945.0 Sales_AM@loopback://sales/Sales_AM", "Sales_EU=1210.0 Sales_EU@loopback://sales/Sales_EU"), 2155.0));

		// Once distribution is stopped the messenger reports STOPPED, and a send is expected to
		// fail with ExecutionException.
		DistributionUtil.stopDistribution(manager);
		assertThat(messenger.getStatus()).isEqualTo(IAgent.State.STOPPED);
		assertThatThrownBy(() -> sender.sendMessage(new TotalRequest("Sales"), "Sales").get())
				.isInstanceOf(ExecutionException.class);

		// After the restart the members have to be awaited again before a send. Only the number of
		// answering cubes is checked here, not the Quantity values.
		DistributionUtil.startDistribution(manager);
		DistributionUtil.awaitMembers(3, messenger, 5);
		assertThat(sender.sendMessage(new TotalRequest("Quantity"), "Sales").get().byCube()).hasSize(2);
		// A fourth member never appears within the bound, which shows the restart did not add a
		// member.
		assertThatThrownBy(() -> DistributionUtil.awaitMembers(4, messenger, 1)).isInstanceOf(TimeoutException.class);
	}

	/**
	 * Queries the cube at the location built from an empty member map and reads that one cell of
	 * the measure. QueryException is checked, so it is rethrown unchecked for use inside the
	 * handler lambda.
	 */
	private static double total(final IActivePivotVersion cube, final String measure) {
		try {
			return ((Number) cube.execute(GetAggregatesQuery.builder()
					.locations(List.of(cube.getLocationConverter().convert(Map.of(), true)))
					.measureSelections(List.of(measure)).build()).getCellValue(0, measure)).doubleValue();
		} catch (final QueryException e) {
			throw new IllegalStateException(e);
		}
	}
}
