/*
 * Adds pull-to-refresh to the app's WebView by wrapping it in a SwipeRefreshLayout and leaving
 * each decision to a PullToRefreshCoordinator. attach builds the wrapper and a coordinator that
 * reads the WebView's scroll position, reloads it and stops the spinner. The controller routes the
 * layout's scroll-up check, refresh and gesture start and end into the coordinator. The owner
 * forwards navigation start and settle events, which also reach a PullToRefreshSafetyBridge. close
 * detaches the listeners and stops the spinner.
 */
package app.tornedex.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class TornedexPullToRefreshController implements AutoCloseable {
    private final SwipeRefreshLayout layout;
    private final PullToRefreshCoordinator coordinator;
    private final PullToRefreshSafetyBridge safetyBridge;

    static TornedexPullToRefreshController attach(Context context, WebView webView) {
        SwipeRefreshLayout layout = wrapWebView(context, webView);
        // Null means the WebView could not be wrapped, and the caller gets no controller.
        if (layout == null) return null;

        // The second argument stops the spinner, so the coordinator decides when a refresh has
        // ended.
        PullToRefreshCoordinator coordinator = new PullToRefreshCoordinator(
            new PullToRefreshCoordinator.Page() {
                @Override
                public boolean canScrollUp() {
                    // An argument of -1 asks whether the page can still scroll toward its top.
                    // While it can, a pull scrolls the page instead of refreshing.
                    return webView.canScrollVertically(-1);
                }

                @Override
                public void reload() {
                    webView.reload();
                }
            },
            () -> layout.setRefreshing(false)
        );
        return new TornedexPullToRefreshController(layout, webView, coordinator);
    }

    private static SwipeRefreshLayout wrapWebView(Context context, WebView webView) {
        if (context == null || webView == null) return null;
        ViewParent parent = webView.getParent();
        // An existing SwipeRefreshLayout parent is reused, so attaching twice does not nest
        // wrappers. A plain SwipeRefreshLayout gets no gesture listeners below.
        if (parent instanceof SwipeRefreshLayout) return (SwipeRefreshLayout) parent;
        if (!(parent instanceof ViewGroup)) return null;

        ViewGroup oldParent = (ViewGroup) parent;
        int index = oldParent.indexOfChild(webView);
        // Returns null when the parent does not list the WebView as a child.
        if (index < 0) return null;

        ViewGroup.LayoutParams oldLayout = webView.getLayoutParams();
        GestureAwareSwipeRefreshLayout refreshLayout = new GestureAwareSwipeRefreshLayout(context);
        // The wrapper takes the WebView's slot. The WebView is removed at its index and added to
        // the wrapper at full size, and the wrapper goes back at that index with the WebView's old
        // layout params, so sibling order and sizing stay the same.
        oldParent.removeViewAt(index);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        oldParent.addView(refreshLayout, index, oldLayout);
        return refreshLayout;
    }

    private TornedexPullToRefreshController(
        SwipeRefreshLayout layout,
        WebView webView,
        PullToRefreshCoordinator coordinator
    ) {
        this.layout = layout;
        this.coordinator = coordinator;
        this.safetyBridge = new PullToRefreshSafetyBridge(webView, coordinator);
        layout.setColorSchemeResources(R.color.tornedex_primary);
        layout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // The layout's scroll-up check is answered by the coordinator rather than by the child
        // view.
        layout.setOnChildScrollUpCallback((parent, child) -> coordinator.canChildScrollUp());
        layout.setOnRefreshListener(coordinator::refresh);
        if (layout instanceof GestureAwareSwipeRefreshLayout) {
            GestureAwareSwipeRefreshLayout gestureLayout =
                (GestureAwareSwipeRefreshLayout) layout;
            gestureLayout.setGestureStartedListener(coordinator::gestureStarted);
            gestureLayout.setGestureEndedListener(coordinator::gestureEnded);
        }
    }

    void onNavigationStarted() {
        safetyBridge.navigationStarted();
    }

    void onNavigationSettled() {
        safetyBridge.documentReady();
        coordinator.navigationSettled();
    }

    @Override
    public void close() {
        // Listeners are removed and the spinner is stopped, but the wrapper stays in the view
        // tree.
        layout.setOnRefreshListener(null);
        layout.setOnChildScrollUpCallback(null);
        if (layout instanceof GestureAwareSwipeRefreshLayout) {
            GestureAwareSwipeRefreshLayout gestureLayout =
                (GestureAwareSwipeRefreshLayout) layout;
            gestureLayout.setGestureStartedListener(null);
            gestureLayout.setGestureEndedListener(null);
        }
        layout.setRefreshing(false);
        safetyBridge.close();
    }

    private static final class GestureAwareSwipeRefreshLayout extends SwipeRefreshLayout {
        /**
         * Listeners default to no-ops, so dispatchTouchEvent never needs a null check.
         */
        private Runnable gestureStarted = () -> {};
        private Runnable gestureEnded = () -> {};

        GestureAwareSwipeRefreshLayout(Context context) {
            super(context);
        }

        GestureAwareSwipeRefreshLayout(Context context, android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        void setGestureStartedListener(Runnable listener) {
            gestureStarted = listener == null ? () -> {} : listener;
        }

        void setGestureEndedListener(Runnable listener) {
            gestureEnded = listener == null ? () -> {} : listener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Runs before super, so the coordinator knows a gesture began before the layout
                // decides whether to intercept it.
                gestureStarted.run();
            }
            boolean handled = super.dispatchTouchEvent(event);
            int action = event.getActionMasked();
            // Up and cancel are reported after super, so the gesture ends only once the layout has
            // handled its final event. A pull that set the spinner going calls refresh only when
            // its animation ends, so that gesture stays for refresh to consume.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !isRefreshing()) {
                gestureEnded.run();
            }
            return handled;
        }
    }
}
