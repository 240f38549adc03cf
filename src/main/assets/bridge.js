// Page side of the native bridge: XooxBridge.async(name, id, arg) is answered by
// window.__xooxResolve(id, ok, value), which settles the promise of that id.
(function () {
  var pending = {};
  var nextId = 1;
  window.xooxAsync = function (name, arg) {
    return new Promise(function (resolve, reject) {
      var id = nextId++;
      pending[id] = { resolve: resolve, reject: reject };
      XooxBridge.async(name, id, typeof arg === 'string' ? arg : JSON.stringify(arg || {}));
    });
  };
  window.__xooxResolve = function (id, ok, value) {
    var p = pending[id];
    if (!p) return;
    delete pending[id];
    if (ok) p.resolve(value); else p.reject(new Error(value));
  };
})();
