'use strict';
// Level meters: 24 channels in dBFS from the status and the separate meter messages.
(() => {
  const box = UR.$('meters');
  const note = UR.el('p', {textContent: 'Meters unavailable.'});
  const bars = [];
  for (let i = 0; i < 24; i++) {
    const m = UR.el('meter', {min: -60, max: 0, low: -18, high: -6, optimum: -30, value: -60});
    bars.push(m);
    box.append(UR.el('label', {className: 'meter'}, String(i + 1), m));
  }
  box.append(note);
  UR.onMeters(meters => {
    note.hidden = meters.available;
    meters.dbfs.forEach((db, i) => {
      bars[i].value = db === null ? -60 : Math.max(-60, db);
      bars[i].parentElement.classList.toggle('idle', db === null);
    });
  });
  UR.onStatus(s => {
    box.parentElement.hidden = !s.connected || s.deviceProfile.capabilities.meters === 'UNSUPPORTED';
  });
})();
