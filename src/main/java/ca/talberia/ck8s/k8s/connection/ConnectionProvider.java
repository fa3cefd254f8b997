/*
 * Runs a caller-supplied action against connection addresses and collects each result.
 */
package ca.talberia.ck8s.k8s.connection;

import java.util.List;
import java.util.function.Function;

public interface ConnectionProvider
{
    <R> List<R> performConnectionAction(Function<ConnectionAddress, R> connectionAction);
}
