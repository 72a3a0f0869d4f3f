/*
 * Decides whether a pull gesture may turn into a reload. The swipe layout asks canChildScrollUp,
 * where true blocks the pull. A gesture starts with unknown safety until the page reports through
 * gestureSafetyEvaluated, and refresh reloads only for a gesture explicitly reported as allowed,
 * consuming it. Gesture end and navigation reset the state, which is guarded by this object's
 * monitor because callers may run on different threads.
 */
package app.tornedex.mobile;

/**
 * A child-scroll gate that treats an outstanding gesture as not-refreshable
 * until its page-provided safety result arrives.
 */
final class PullToRefreshCoordinator {

    interface Page {
        boolean canScrollUp();

        void reload();
    }

    interface Indicator {
        void stop();
    }

    private final Page page;
    private final Indicator indicator;

    private boolean gestureActive;
    private boolean gestureSafetyKnown;
    private boolean gestureAllowed;

    PullToRefreshCoordinator(Page page, Indicator indicator) {
        this.page = page;
        this.indicator = indicator;
    }

    synchronized void gestureStarted() {
        gestureActive = true;
        gestureSafetyKnown = false;
        gestureAllowed = false;
    }

    /**
     * A report arriving while no gesture is active is dropped.
     */
    synchronized void gestureSafetyEvaluated(boolean allowed) {
        if (!gestureActive) return;
        gestureSafetyKnown = true;
        gestureAllowed = allowed;
    }

    synchronized void gestureEnded() {
        gestureActive = false;
        gestureSafetyKnown = false;
        gestureAllowed = false;
    }

    synchronized void navigationStarted() {
        gestureEnded();
    }

    /**
     * The page's own scroll check runs outside the lock. With no active gesture the pull is
     * blocked, and a pending gesture may start pulling but refresh still needs an allowed report.
     * Once the result is known, the answer is the inverse of allowed.
     */
    boolean canChildScrollUp() {
        if (page.canScrollUp()) return true;

        synchronized (this) {
            if (!gestureActive) return true;
            if (!gestureSafetyKnown) return false;
            return !gestureAllowed;
        }
    }

    void refresh() {
        // The scroll position is checked again because the page may have moved since the pull
        // began; any failure just stops the spinner.
        if (page.canScrollUp() || !consumeAllowedGesture()) {
            indicator.stop();
            return;
        }
        page.reload();
    }

    void navigationSettled() {
        indicator.stop();
    }

    /**
     * The gesture state is reset whether or not it was allowed, so one gesture can trigger at most
     * one reload.
     */
    private synchronized boolean consumeAllowedGesture() {
        boolean allowed = gestureActive && gestureSafetyKnown && gestureAllowed;
        gestureEnded();
        return allowed;
    }
}
