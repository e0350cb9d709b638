'use strict';
// Update notice from the status (appUpdate), and the development preview in debug builds.
(() => {
  const box = UR.$('update'), cache = {};
  UR.onStatus(s => {
    const u = s.appUpdate;
    if (!UR.changed(cache, 'u', u)) return;
    box.hidden = !u.updateAvailable && !u.preview;
    box.replaceChildren(UR.el('span', {textContent: u.updateAvailable
      ? `Update available: ${u.latestVersion} (you have ${u.currentVersion}). ${u.message} `
      : `${u.state}: ${u.message}`}),
      u.downloadUrl && u.updateAvailable ? UR.el('a', {href: u.downloadUrl, target: '_blank', rel: 'noopener', textContent: 'Download'}) : '');
  });
  UR.session().then(s => {
    if (!s.debugUi) return;
    const pick = UR.el('select', {onchange: async () => {
      const u = await UR.post('/api/development/update-preview', {scenario: pick.value});
      if (u) UR.notify(`Update preview: ${u.state}`, true);
    }}, ['OFF', 'BETA_UPDATE', 'RC_UPDATE', 'RELEASE_UPDATE', 'BETA_CURRENT', 'RC_CURRENT', 'RELEASE_CURRENT']
      .map(v => UR.el('option', {value: v, textContent: v})));
    UR.$('devtools').append(UR.el('label', null, 'Update preview ', pick));
  }, () => {});
})();
