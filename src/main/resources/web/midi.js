'use strict';
// MIDI control: the input, on/off, one mapping per transport action (typed in or learned from
// the next message), import and export of the configuration.
(() => {
  const {$, el, button} = UR;
  let last = '';
  const act = async (op, body) => { const r = await UR.post(`/api/midi/${op}`, body); if (r) show(r); };
  $('refresh').onclick = () => act('refresh');
  $('input').onchange = () => act('input', {inputId: $('input').value});
  $('enabled').onchange = () => act('enabled', {enabled: $('enabled').checked});
  $('export').onclick = () => UR.download('GET', '/api/midi/export', undefined, 'uremote-midi.json');
  $('import').onchange = async () => {
    try { await act('import', JSON.parse(await $('import').files[0].text())); } catch (e) { UR.notify(e.message); }
    $('import').value = '';
  };
  function show(m) {
    const text = JSON.stringify(m);
    if (text === last) return;
    if (!m.available) { $('midi-state').textContent = m.error || 'MIDI is unavailable.'; return; }
    $('input').replaceChildren(el('option', {value: '', textContent: '(none)'}),
      ...m.inputs.map(i => el('option', {value: i.id, textContent: i.name, selected: i.id === m.inputId})));
    $('enabled').checked = m.enabled;
    const msg = m.lastMessage;
    $('midi-state').textContent = [m.inputError, m.inputId && !m.inputOpen ? 'Input closed.' : '',
      m.learning ? `Learning ${m.learning}: send a MIDI message…` : '',
      msg ? `Last message: ${msg.type} ch ${msg.channel} #${msg.number} value ${msg.value}` : '', m.lastResult].filter(Boolean).join(' · ');
    // Rows being edited are kept; the next poll renders them once the focus has left.
    if ($('mappings').contains(document.activeElement)) return;
    last = text;
    $('mappings').replaceChildren(...m.actions.map(action => {
      const map = m.mappings.find(x => x.action === action) || {type: 'note', channel: 1, number: 0, value: -1};
      const type = el('select', null, m.types.map(t => el('option', {value: t, textContent: t, selected: t === map.type})));
      const num = (v, min, max) => el('input', {type: 'number', value: v, min, max, step: 1});
      const ch = num(map.channel, 1, 16), no = num(map.number, 0, 127), val = num(map.value, -1, 127);
      return el('tr', null, el('th', {textContent: action + (m.mappings.includes(map) ? '' : ' (not mapped)')}),
        el('td', null, type), el('td', null, ch), el('td', null, no), el('td', null, val), el('td', null,
          button('Save', () => act('mapping', {action, type: type.value, channel: Number(ch.value), number: Number(no.value), value: Number(val.value)})),
          m.learning === action ? button('Cancel', () => act('cancel')) : button('Learn', () => act('learn', {action})),
          button('Clear', () => act('clear', {action}))));
    }));
  }
  const poll = () => fetch('/api/midi/status', {cache: 'no-store'}).then(r => r.json()).then(show, () => {});
  poll();
  setInterval(poll, 1000);
})();
