'use strict';
// Loop playback (uTrack24): IN and OUT in whole seconds of the current song; 0 and 0 turn it off.
(() => {
  const box = UR.$('loop'), info = UR.el('span');
  const input = () => UR.el('input', {type: 'number', min: 0, step: 1, value: 0});
  const start = input(), end = input();
  const send = (a, b) => {
    const s = UR.status;
    UR.post('/api/loop', {startSeconds: a, endSeconds: b, title: s.title, deviceId: s.deviceId,
      connectionId: s.connectionId});
  };
  box.append(UR.el('h2', {textContent: 'Loop'}), info, UR.el('div', null,
    UR.el('label', null, 'IN ', start), UR.button('IN = now', () => { start.value = UR.clockSeconds(); }),
    UR.el('label', null, ' OUT ', end), UR.button('OUT = now', () => { end.value = UR.clockSeconds(); }),
    UR.button('Set loop', () => send(Number(start.value), Number(end.value))),
    UR.button('Loop off', () => send(0, 0))));
  const cache = {};
  UR.onStatus(s => {
    box.hidden = !s.connected || !s.loop.supported;
    if (!UR.changed(cache, 'loop', s.loop)) return;
    const l = s.loop;
    info.textContent = !l.known ? 'Loop state unknown.' : l.enabled
      ? `Loop ${UR.time(l.startSeconds)} – ${UR.time(l.endSeconds)}` + (l.playbackInLoop ? ' (playing in loop)' : '')
      : 'Loop off.';
    if (l.enabled) { start.value = l.startSeconds; end.value = l.endSeconds; }
  });
})();
