'use strict';
// The mixer: mute, solo, pan and fader per active channel, reading the mixer from the device,
// and saving it to the song with the signature of the values shown.
(() => {
  const {$, el, post} = UR;
  let s = null;
  const rows = new Map();
  const update = (channelIndex, key, value) => post('/api/mixer/update',
    {deviceId: s.deviceId, title: s.title, recording: s.mixer.recording, channelIndex, key, value});
  $('mixer-snapshot').onclick = () => post('/api/mixer/snapshot', {deviceId: s.deviceId});
  $('mixer-save').onclick = async () => {
    // The server saves only if this equals [solo, mute, panRaw, faderRaw] of every channel now.
    const signature = JSON.stringify(s.mixer.channels.map(c => [c.solo, c.mute, c.panRaw, c.faderRaw]));
    if (await post('/api/mixer/save', {deviceId: s.deviceId, title: s.title, mixerSignature: signature})) UR.notify('Mixer saved to the song.', true);
  };
  function row(c) {
    const i = c.index, r = {
      mute: el('input', {type: 'checkbox', onchange: () => update(i, 'mute', r.mute.checked)}),
      solo: el('input', {type: 'checkbox', onchange: () => update(i, 'solo', r.solo.checked)}),
      pan: el('input', {type: 'range', min: -1, max: 1, step: 0.01, onchange: () => update(i, 'pan', Number(r.pan.value))}),
      fader: el('input', {type: 'range', min: -90, max: 10, step: 0.1, onchange: () => update(i, 'faderDb', Number(r.fader.value))}),
      db: el('span')
    };
    r.tr = el('tr', null, el('th', {textContent: String(i + 1)}), el('td', null, el('label', null, r.mute, ' M')),
      el('td', null, el('label', null, r.solo, ' S')), el('td', null, r.pan), el('td', null, r.fader, r.db));
    $('channels').append(r.tr);
    rows.set(i, r);
    return r;
  }
  const cache = {};
  UR.onStatus(status => {
    s = status;
    const m = s.mixer;
    if (!UR.changed(cache, 'm', [m, s.connected, s.title])) return;
    $('mixer-state').textContent = !s.connected ? 'Not connected.' : !m.available ? 'Mixer unavailable.'
      : `${s.title || 'No song'} · ${m.activeChannelCount ?? '?'} active channels` + (m.complete ? '' : ' · waiting for the device');
    $('mixer-save').disabled = !m.available || !m.complete || m.recording || !s.title;
    $('mixer-snapshot').disabled = !s.connected;
    for (const c of m.channels) {
      const r = rows.get(c.index) || row(c);
      r.tr.className = c.active ? '' : 'inactive';
      for (const [key, input, value] of [['mute', r.mute, c.mute], ['solo', r.solo, c.solo], ['pan', r.pan, c.pan], ['faderDb', r.fader, c.faderDb]]) {
        input.disabled = !c.active || value === null;
        if (document.activeElement === input || value === null) continue;
        if (input.type === 'checkbox') input.checked = value; else input.value = value;
      }
      r.db.textContent = c.faderDb === null ? '' : ` ${c.faderDb} dB`;
    }
    for (const [i, r] of rows) if (!m.channels.some(c => c.index === i)) { r.tr.remove(); rows.delete(i); }
  });
  UR.watch();
})();
