'use strict';
// License state in the header, with a link to the license page when licensing is on.
(() => {
  const box = UR.$('license-status'), cache = {};
  const show = l => {
    if (!l || !UR.changed(cache, 'l', l)) return;
    box.hidden = !l.enabled;
    box.replaceChildren(UR.el('a', {href: '/license', textContent: `License: ${l.status}`}),
      l.allowed ? '' : ' – control needs a license key.');
  };
  UR.session().then(s => show(s.license), () => {});
  UR.onStatus(s => show(s.license));
})();
