/*
 * A hook with one method, execute, taking and returning nothing.
 */
package unnamed;

public interface LoginActionListener {
	void execute();
}
