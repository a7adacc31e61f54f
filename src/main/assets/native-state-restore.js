/* Evaluated in the workspace page after an update, with the saved object in place of the
   placeholder: writes back only the entries the page lacks now and overwrites none. */
((saved) => {
  let restored = 0;
  for (const key of Object.keys(saved)) if (window.localStorage.getItem(key) === null) { window.localStorage.setItem(key, String(saved[key])); restored++; }
  return JSON.stringify({ restored: restored });
})(SNAPSHOT)
