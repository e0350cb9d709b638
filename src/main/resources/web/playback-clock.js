'use strict';
// The playback clock: elapsed and remaining time. While playing it runs on from the last
// position sample, using positionAgeMillis (the sample's age when the status was sent).
(() => {
  let base = null;
  const elapsed = UR.$('elapsed'), remaining = UR.$('remaining'), duration = UR.$('duration');
  const ran = s => base && s.transport === 'PLAYING' ? Math.floor((performance.now() - base) / 1000) : 0;
  function draw() {
    const s = UR.status;
    if (!s || !s.connected) {
      elapsed.textContent = remaining.textContent = duration.textContent = '--:--';
      return;
    }
    const run = ran(s);
    const at = Math.min(s.elapsedSeconds + run, Math.max(s.durationSeconds, s.elapsedSeconds));
    elapsed.textContent = UR.time(s.recording ? s.recordingElapsedSeconds : at);
    remaining.textContent = s.recording ? '' : '-' + UR.time(Math.max(0, s.remainingSeconds - run));
    duration.textContent = s.recording ? '' : UR.time(s.durationSeconds);
  }
  UR.clockSeconds = () => {
    const s = UR.status;
    return s ? s.elapsedSeconds + ran(s) : 0;
  };
  UR.onStatus(s => {
    // The sample was taken positionAgeMillis before this message: the clock counts from there.
    base = s.positionAgeMillis === undefined ? null : performance.now() - s.positionAgeMillis;
    draw();
  });
  setInterval(draw, 250);
})();
