'use strict';
// License status and activation of a pasted or imported key.
(() => {
  const show = l => UR.$('license').replaceChildren(...Object.entries(l).flatMap(([k, v]) =>
    [UR.el('dt', {textContent: k}), UR.el('dd', {textContent: typeof v === 'object' ? JSON.stringify(v) : String(v)})]));
  const load = () => UR.get('/api/license').then(show, e => UR.notify(e.message));
  UR.$('file').onchange = async e => { UR.$('key').value = (await e.target.files[0]?.text() ?? '').trim(); };
  UR.$('activate').onclick = async () => {
    const r = await UR.post('/api/license/activate', {licenseKey: UR.$('key').value.trim()});
    if (r) UR.notify(r.message || 'License activated.', true);
    load();
  };
  load();
})();
