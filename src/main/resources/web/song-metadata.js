'use strict';
// Song metadata from a uSongManage source: sources, refresh, the current song's properties and
// their view preferences (visibility and order).
(() => {
  const box = UR.$('metadata').querySelector('div');
  const info = UR.el('p'), sources = UR.el('ul'), props = UR.el('ul');
  const enabled = UR.el('input', {type: 'checkbox', onchange: () => prefs({enabled: enabled.checked})});
  let library = null, status = null, updatedAt = null;
  box.append(info, UR.el('label', null, enabled, ' Show song metadata'),
    UR.button('Find sources', listSources), sources, props);
  async function prefs(patch) {
    const p = await UR.post('/api/app/song-metadata/preferences', patch);
    if (p && status) { status.preferences = p; render(); }
  }
  async function listSources() {
    try {
      const list = await UR.get('/api/app/song-metadata/sources');
      sources.replaceChildren(...list.map(src => UR.el('li', null, `${src.name} (${src.address}) `,
        UR.button('Load metadata', async () => {
          const data = await UR.post('/api/app/song-metadata/refresh', {sourceId: src.id});
          if (data) load(data);
        }))));
      if (!list.length) sources.replaceChildren(UR.el('li', {textContent: 'No source found.'}));
    } catch (e) { UR.notify(e.message); }
  }
  // fresh: the library a refresh has just answered with, so it is not fetched again.
  async function load(fresh) {
    try {
      status = await UR.get('/api/app/song-metadata/status');
      if (fresh || !library || status.updatedAt !== updatedAt) {
        library = fresh || await UR.get('/api/app/song-metadata');
        updatedAt = fresh ? fresh.updatedAt : status.updatedAt;
        UR.setlists?.(library);
      }
      render();
    } catch (e) { info.textContent = e.message; }
  }
  function render() {
    const p = status.preferences, s = UR.status;
    enabled.checked = p.enabled;
    info.textContent = status.sourceName ? `${status.sourceName} (${status.sourceOnline ? 'online' : 'offline'})`
      + (status.updatedAt ? `, updated ${status.updatedAt}` : '') + (status.refreshing ? ', refreshing…' : '')
      : 'No metadata source chosen.';
    const songs = library.songs.filter(x => s && x.title === s.title);
    const name = s?.devices?.find(d => d.id === s.deviceId)?.name;
    const song = songs.find(x => x.device === name) || songs[0];
    props.hidden = !p.enabled;
    if (!song) { props.replaceChildren(); return; }
    const order = p.order.filter(id => song.properties.some(x => x.id === id));
    const list = [...song.properties].sort((a, b) => rank(order, a.id) - rank(order, b.id));
    props.replaceChildren(...list.map((x, i) => {
      const mode = p.display[x.id] || 'details';
      const pick = UR.el('select', {onchange: () => prefs({display: {[x.id]: pick.value}})},
        ['details', 'current', 'icon', 'hidden'].map(v => UR.el('option', {value: v, textContent: v, selected: v === mode})));
      return UR.el('li', {className: mode},
        mode === 'icon' && UR.metadataIcon(x.id) ? UR.el('img', {src: UR.metadataIcon(x.id), alt: x.label}) : '',
        `${x.label}: ${x.value} `, pick,
        i ? UR.button('↑', () => { const ids = list.map(y => y.id); ids.splice(i - 1, 0, ids.splice(i, 1)[0]); prefs({order: ids}); }) : '');
    }));
  }
  UR.metadataIcon = id => library?.icons?.[id] ? `/api/app/song-metadata/icon/${encodeURIComponent(id)}` : null;
  const rank = (order, id) => order.includes(id) ? order.indexOf(id) : order.length;
  let title;
  UR.onStatus(s => { if (s.title !== title && library) { title = s.title; render(); } });
  load();
  setInterval(load, 5000);
})();
