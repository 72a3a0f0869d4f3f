/*
 * Plain JUnit tests of the pull-to-refresh coordinator, built with a fake page whose scroll state
 * and reload count the test controls and a stop callback that counts calls. A true answer from
 * canChildScrollUp blocks the pull. The first test expects a pull to be allowed only after
 * gestureStarted, with a safe report for that gesture and the page at its top.
 */
package app.tornedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PullToRefreshCoordinatorTest {
    /**
     * Returned by canScrollUp; true stands for a page scrolled away from its top.
     */
    private boolean scrolled;
    private int reloads;
    private int stops;
    private final PullToRefreshCoordinator coordinator = new PullToRefreshCoordinator(
            new PullToRefreshCoordinator.Page() {
                @Override
                public boolean canScrollUp() {
                    return scrolled;
                }

                @Override
                public void reload() {
                    reloads++;
                }
            },
            () -> stops++);

    @Test
    public void pullIsGatedByTheGestureAndItsReport() {
        // Before any gesture starts, a safe report alone does not open the pull.
        assertTrue(coordinator.canChildScrollUp());
        coordinator.gestureSafetyEvaluated(true);
        assertTrue(coordinator.canChildScrollUp());
        coordinator.gestureStarted();
        assertFalse(coordinator.canChildScrollUp());
        coordinator.gestureSafetyEvaluated(false);
        assertTrue(coordinator.canChildScrollUp());
        coordinator.gestureSafetyEvaluated(true);
        assertFalse(coordinator.canChildScrollUp());
        scrolled = true;
        assertTrue(coordinator.canChildScrollUp());
    }

    @Test
    public void refreshReloadsOnceForAnAllowedGestureOnly() {
        // Two refreshes for one allowed gesture give a single reload and a single stop.
        coordinator.gestureStarted();
        coordinator.gestureSafetyEvaluated(true);
        coordinator.refresh();
        coordinator.refresh();
        assertEquals(1, reloads);
        assertEquals(1, stops);

        // Three refused cases follow, each ending in a stop: no report, a navigation started after
        // the report, and a page scrolled down.
        coordinator.gestureStarted();
        coordinator.refresh();
        coordinator.gestureStarted();
        coordinator.gestureSafetyEvaluated(true);
        coordinator.navigationStarted();
        coordinator.refresh();
        coordinator.gestureStarted();
        coordinator.gestureSafetyEvaluated(true);
        scrolled = true;
        coordinator.refresh();
        assertEquals(1, reloads);
        assertEquals(4, stops);
        // Settling the navigation stops the spinner once more, taking the count from 4 to 5.
        coordinator.navigationSettled();
        assertEquals(5, stops);
    }
}
