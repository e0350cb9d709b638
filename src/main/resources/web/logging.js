'use strict';
// Logging: the recent log (read after a cursor), level and log file settings, the log export
// and the diagnostics export.
(() => {
  const box = UR.$('logging').querySelector('div');
  const view = UR.el('details', null, UR.el('summary', {textContent: 'Log'}));
  const log = UR.el('pre', {className: 'log'}), form = UR.el('p');
  let cursor = 0;
  const level = UR.el('select', null, ['TRACE', 'DEBUG', 'INFO', 'WARN', 'ERROR'].map(v => UR.el('option', {value: v, textContent: v})));
  const file = UR.el('input', {type: 'checkbox'});
  const size = UR.el('input', {type: 'number', min: 1, step: 1});
  const kept = UR.el('input', {type: 'number', min: 1, step: 1});
  form.append(UR.el('label', null, 'Level ', level), UR.el('label', null, ' ', file, ' Log file'),
    UR.el('label', null, ' max bytes ', size), UR.el('label', null, ' files kept ', kept),
    UR.button('Apply', async () => {
      const r = await UR.post('/api/logging/settings', {level: level.value, fileEnabled: file.checked,
        maxFileBytes: Number(size.value), retainedFiles: Number(kept.value)});
      if (r) show(r);
    }));
  view.append(form, UR.el('p', {className: 'output'}), log);
  box.append(view, UR.el('p', null,
    UR.button('Export log', () => UR.download('GET', '/api/logging/export', undefined, 'uremote-log.txt')),
    UR.button('Export diagnostics', () => UR.download('POST', '/api/logging/diagnostics',
      {browser: navigator.userAgent.slice(0, 1024)}, 'uremote-diagnostics.zip'))));
  const line = e => [e.time, e.level, e.logger, e.message, e.throwable].filter(x => x !== undefined && x !== null && x !== '').join(' ');
  function show(r) {
    level.value = r.level;
    file.checked = r.fileEnabled;
    size.value = r.maxFileBytes;
    kept.value = r.retainedFiles;
    view.querySelector('.output').textContent = r.output ? `Output: ${r.output}` : '';
  }
  async function poll(first) {
    if (!view.open) return;
    try {
      const r = await UR.get(`/api/logging/status?after=${cursor}`);
      if (first) show(r);
      if (r.oldest > cursor + 1 && cursor) log.append('…\n');
      for (const e of r.entries || []) log.append(line(e) + '\n');
      cursor = r.cursor;
      while (log.childNodes.length > 1000) log.firstChild.remove();
    } catch (e) { log.append(e.message + '\n'); }
  }
  view.ontoggle = () => poll(true);
  setInterval(poll, 2000);
})();
