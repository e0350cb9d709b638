'use strict';
// The routes of the remote: "/" shows the remote itself, "/mixer" and "/midi" frame their
// embedded pages.
(() => {
  const frames = {'/mixer': '/embedded/mixer', '/mixer.html': '/embedded/mixer',
    '/midi': '/embedded/midi', '/midi.html': '/embedded/midi'};
  const target = frames[location.pathname];
  const frame = UR.$('frame');
  UR.$('remote').hidden = !!target;
  frame.hidden = !target;
  if (target) frame.src = target;
  for (const a of document.querySelectorAll('#nav a')) {
    if (a.getAttribute('href') === (target ? location.pathname.replace('.html', '') : '/')) a.className = 'current';
  }
})();
