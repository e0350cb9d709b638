'use strict';
// About: version, platform, release channel and diagnostic information.
(async () => {
  const box = UR.$('about');
  try {
    const a = await UR.get('/api/about');
    box.append(UR.el('p', null, `uRemote ${a.version} · ${a.channel} · ${a.platform}`),
      UR.el('pre', {textContent: a.diagnosticInfo}),
      UR.el('a', {href: '/release-notes', textContent: 'Release notes'}));
  } catch (e) { box.append(UR.el('p', {textContent: e.message})); }
})();
