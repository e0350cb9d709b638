'use strict';
// Setlists from the song metadata library: one show at a time in its layout's columns.
(() => {
  const box = UR.$('setlists').querySelector('div');
  let data = null;
  const pick = UR.el('select', {onchange: () => show()});
  const view = UR.el('div');
  box.append(UR.el('label', null, 'Show ', pick), view);
  UR.setlists = library => {
    data = library.setlists;
    UR.$('setlists').hidden = !data || !data.shows.length;
    if (!data) return;
    const keep = pick.value;
    pick.replaceChildren(...data.shows.map(sh => UR.el('option', {value: sh.id, textContent: sh.title, selected: sh.id === keep})));
    show();
  };
  function show() {
    const sh = data.shows.find(x => x.id === pick.value);
    if (!sh) { view.replaceChildren(); return; }
    const layout = data.layouts[sh.layoutId];
    const label = f => data.fields[f]?.label || f;
    const cell = (row, c) => {
      const v = c.field === 'title' ? row.title : row.values[c.field] ?? '';
      return UR.el('td', null, c.icon && UR.metadataIcon?.(c.field) ? UR.el('img', {src: UR.metadataIcon(c.field), alt: ''}) : '', String(v));
    };
    view.replaceChildren(
      layout.logo && data.logos[layout.logo] ? UR.el('img', {src: `/api/app/song-metadata/setlist-logo/${encodeURIComponent(layout.logo)}`, alt: ''}) : '',
      UR.el('p', {textContent: [sh.playlistTitle, sh.device, sh.date].filter(Boolean).join(' · ')}),
      UR.el('table', null,
        UR.el('tr', null, layout.columns.map(c => UR.el('th', {textContent: label(c.field)}))),
        sh.songs.filter(r => !sh.excludedSongs.includes(r.key)).map(r =>
          UR.el('tr', {className: r.waitForButton ? 'wait' : ''}, layout.columns.map(c => cell(r, c))))));
  }
})();
