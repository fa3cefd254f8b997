/*
 * Hook that receives each deploy's context before its helm command is built.
 */
package ca.talberia.ck8s.helm;

public interface ChartInstallationInterceptor {
    void apply(ChartInstallationContext context);
}
