// Injected by PullToRefreshSafetyBridge after every page load, followed by a startSession call
// with a fresh session. On each touch start it reports to DarklaRefreshSafetyV2, for the current
// session, whether a pull there is safe: the page and every scrollable element under the finger
// are at their top. A second injection into the same document changes nothing but the session.
(function () {
  if (window.__tornedexAndroidRefreshSafetyV2) return;
  var session = null;

  function atTop(target) {
    var page = document.scrollingElement || document.documentElement;
    if (window.scrollY > 0 || (page && page.scrollTop > 0)) return false;
    for (var node = target; node && node.nodeType === 1; node = node.parentElement) {
      if (node.scrollTop > 0) return false;
    }
    return true;
  }

  window.__tornedexAndroidRefreshSafetyV2 = {
    startSession: function (id) {
      session = id;
    }
  };

  document.addEventListener('touchstart', function (event) {
    var bridge = window.DarklaRefreshSafetyV2;
    if (session === null || !bridge) return;
    bridge.reportGesture(session, atTop(event.target));
  }, { capture: true, passive: true });
})();
