'use strict';
// The release notes; on the host of a development build they can be edited. A save names the
// revision the edit started from.
(() => {
  let revision = null;
  const show = r => {
    revision = r.revision;
    UR.$('notes').textContent = r.notes;
    UR.$('text').value = r.notes;
    UR.$('editor').hidden = !r.editable;
  };
  fetch('/api/release-notes', {cache: 'no-store'}).then(r => r.json()).then(r => r.error ? UR.notify(r.error) : show(r),
    () => UR.notify('The release notes are unavailable.'));
  UR.$('save').onclick = async () => {
    const r = await UR.post('/api/release-notes', {revision, notes: UR.$('text').value});
    if (r) { show(r); UR.notify('Saved.', true); }
  };
})();
