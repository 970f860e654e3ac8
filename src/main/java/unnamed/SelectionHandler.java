/*
 * A hook with one method, onSelected, taking and returning nothing.
 */
package unnamed;

public interface SelectionHandler {
	void onSelected();
}
