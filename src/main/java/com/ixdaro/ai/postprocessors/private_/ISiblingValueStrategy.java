package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableConsumer;

import java.util.Optional;
import java.util.function.IntConsumer;

interface ISiblingValueStrategy {

  /**
   * Return a prefetcher to retrieve sibling values.
   *
   * @return prefetcher to retrieve sibling values
   */
  IPrefetcher<?> createSiblingPrefetcher();

  /**
   * Read from the state of the strategy the sibling information from the prefetched values. Any
   * operation necessary for computing the return values must be conducted.
   *
   * @param retriever to read prefetched sibling values
   */
  void compute(IAdvancedAggregatesRetriever retriever);

  /**
   * Retrieve the aggregation for the sibling values. This must only be called after a call to
   * {@code strategy.compute()}.
   *
   * @return the aggregation for the sibling value
   */
  Optional<IGenericAggregation> getOutputAggregation();

  /**
   * Return a value writer for zero.
   *
   * @param aggregatesRetriever to access the cursor used
   * @param zero value
   * @param siblingValueType underlying type of sibling value
   * @return the writer
   */
  static IntConsumer createZeroWriter(
      final IAdvancedAggregatesRetriever aggregatesRetriever,
      final Object zero,
      final int siblingValueType) {
    final SerializableConsumer<IWritableCell> constantValueWriter;
    try {
      // A failure here means zero does not match siblingValueType. It is rethrown unchecked, so
      // this factory declares no checked exception.
      constantValueWriter = PostProcessorUtils.createConstantValueWriter(zero, siblingValueType);
    } catch (PostProcessorInitializationException e) {
      throw new IllegalStateException("The zero is boxed to match the type by construction", e);
    }
    // One cursor is created here and shared by every call of the returned writer, which moves it
    // before each write.
    final IArrayCursor cursor = aggregatesRetriever.createArrayCursor();

    // The position is a row of the retriever's result. The writer stores the constant zero into
    // that row.
    return position -> {
      cursor.moveToPosition(position);
      constantValueWriter.accept(cursor);
    };
  }
}
